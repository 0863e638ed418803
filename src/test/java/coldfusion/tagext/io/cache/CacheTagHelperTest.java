/*
 * Tests CacheTagHelper's object cache and CacheTag's template cache. Each test runs under a fresh
 * FusionContext with its own application name, and the previous context is restored afterwards.
 * The object cache part covers ids that are trimmed, hit counts, expiry, deleting by list and
 * named regions. The template part drives CacheTag with Spring mock pages: a body is cached per
 * URL, a flush by URL pattern clears it, and a pooled tag instance must not store one page's body
 * under another page's key.
 */
package coldfusion.tagext.io.cache;

import static org.junit.Assert.*;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.ApplicationException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockBodyContent;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

public class CacheTagHelperTest {

    /**
     * Context that was current before the test. tearDown puts it back so later tests are
     * unaffected.
     */
    FusionContext old;

    @Before
    public void setUp() {
        // The nanoTime suffix gives each test its own application name. getObjectCacheMetadata is
        // looked up by that name.
        FusionContext fc = new FusionContext(null, null, null);
        fc.setApplicationName("app" + System.nanoTime());
        old = FusionContext.setCurrent(fc);
    }

    @After
    public void tearDown() {
        FusionContext.setCurrent(old);
    }

    @Test
    public void objectCachePutGetMetadataAndIds() {
        // " a " is stored as "a", so the two gets by "a" both hit and the hit count reads 2.
        CacheTagHelper.addToObjectCache(" a ", "one", null, 0, 0);
        CacheTagHelper.addToObjectCache("b", "two", null, 0, 0);
        assertEquals("one", CacheTagHelper.getFromCache("a", "OBJECT", "get", null));
        assertEquals("one", CacheTagHelper.getFromCache("a", "OBJECT", "get", null));
        assertEquals(2L, CacheTagHelper.getCacheMetadata("a", null).get("HITCOUNT"));
        // The id order is not fixed, so the list is sorted in place before comparing.
        assertEquals(Arrays.asList("a", "b"), sorted(CacheTagHelper.getAllCacheIds("OBJECT", null)));
        Map meta = (Map) CacheTagHelper.getObjectCacheMetadata(FusionContext.getCurrent().getApplicationName()).get(0);
        assertEquals(2, meta.get("NUMBER"));
        try {
            // An id that is blank once trimmed is refused.
            CacheTagHelper.addToObjectCache(" ", "x", null, 0, 0);
            fail();
        } catch (ApplicationException expected) {
        }
        try {
            // Metadata lookup with the "PAGE" type is refused for this id.
            CacheTagHelper.getCacheMetadata("a", null, "PAGE");
            fail();
        } catch (ApplicationException expected) {
        }
    }

    static List sorted(List list) {
        java.util.Collections.sort(list);
        return list;
    }

    @Test
    public void timeSpanAndIdleTimeExpireEntries() throws Exception {
        // The fourth argument gives "span" one second to live and the fifth gives "idle" one
        // second of idle time. Zeros on "kept" set neither. The 2.1 s sleep passes both limits
        // with margin.
        CacheTagHelper.addToObjectCache("span", "v", null, 1, 0);
        CacheTagHelper.addToObjectCache("idle", "v", null, 0, 1);
        CacheTagHelper.addToObjectCache("kept", "v", null, 0, 0);
        Thread.sleep(2100);
        assertNull(CacheTagHelper.getFromCache("span", "OBJECT", "get", null));
        assertNull(CacheTagHelper.getFromCache("idle", "OBJECT", "get", null));
        assertEquals("v", CacheTagHelper.getFromCache("kept", "OBJECT", "get", null));
    }

    @Test
    public void deletesAListOfIdsAndReportsUnknownOnes() {
        CacheTagHelper.addToObjectCache("a", "1", null, 0, 0);
        CacheTagHelper.addToObjectCache("b", "2", null, 0, 0);
        // The comma-separated list with a space removes both ids. With the flag false an unknown
        // id is ignored; with it true the exception names the id.
        CacheTagHelper.deleteFromObjectCache("a, b", true, "CACHEREMOVE", null);
        assertTrue(CacheTagHelper.getAllCacheIds("OBJECT", null).isEmpty());
        CacheTagHelper.deleteFromObjectCache("zz", false, "CACHEREMOVE", null);
        try {
            CacheTagHelper.deleteFromObjectCache("zz", true, "CACHEREMOVE", null);
            fail();
        } catch (ApplicationException e) {
            assertTrue(e.getMessage().contains("zz"));
        }
    }

    @Test
    public void propertiesSessionAndWhiteSpace() {
        Map prop = new HashMap();
        prop.put("OBJECTTYPE", "OBJECT");
        prop.put("TIMETOLIVESECONDS", "120");
        // The string "120" is stored for the OBJECT type and read back as the long 120. TEMPLATE
        // keeps 0.
        CacheTagHelper.setCacheProperties(prop);
        Map objectProps = (Map) CacheTagHelper.getCacheProperties("object").get(0);
        assertEquals(120L, objectProps.get("TIMETOLIVESECONDS"));
        assertEquals(0L, ((Map) CacheTagHelper.getCacheProperties("TEMPLATE").get(0)).get("TIMETOLIVESECONDS"));
        try {
            // The type name is matched regardless of case ("object"), but surrounding spaces are
            // not trimmed here, so " object " is refused.
            CacheTagHelper.getCacheProperties(" object ");
            fail();
        } catch (ApplicationException expected) {
        }
        // Storing in region "shared" creates an ehcache Cache that getCacheSession returns with
        // the entry in it, separate from the "object" cache.
        CacheTagHelper.addToObjectCache("a", "1", "shared", 0, 0);
        net.sf.ehcache.Cache shared = (net.sf.ehcache.Cache) CacheTagHelper.getCacheSession("shared", true);
        assertEquals("1", shared.get("a").getObjectValue());
        assertNotSame(shared, CacheTagHelper.getCacheSession("object", false));
        // Worked example: in "a\n\n\tb c\nd", the run "\n\n\t" becomes a single "\r", while the
        // lone "\n" and the space are kept.
        assertEquals("a\rb c\nd", CacheTagHelper.stripWhiteSpaces("a\n\n\tb c\nd"));
    }

    static CacheTag tag(MockPageContext page, String action) {
        CacheTag tag = new CacheTag();
        tag.setPageContext(page);
        tag.setAction(action);
        return tag;
    }

    static String runTemplate(MockPageContext page, String body) throws Exception {
        return runTemplate(tag(page, "cache"), page, body);
    }

    /**
     * The body is supplied only when doStartTag asks for buffering, so on a cache hit the body
     * text passed in is never used. Flushing the writer puts the tag's output into the mock
     * response before it is read.
     */
    static String runTemplate(CacheTag tag, MockPageContext page, String body) throws Exception {
        tag.setPageContext(page);
        if (tag.doStartTag() == BodyTag.EVAL_BODY_BUFFERED) {
            tag.setBodyContent(new MockBodyContent(body, page.getOut()));
        }
        assertEquals(Tag.EVAL_PAGE, tag.doEndTag());
        page.getOut().flush();
        return ((MockHttpServletResponse) page.getResponse()).getContentAsString();
    }

    @Test
    public void templateCacheRunsTheBodyOnceAndFlushesByExpireURL() throws Exception {
        MockServletContext servlet = new MockServletContext();
        MockHttpServletRequest request = new MockHttpServletRequest(servlet, "GET", "/shop/list.cfm");
        request.setQueryString("page=1");
        // The second request has the same path and query, so it gets the stored "first" instead of
        // rendering "second". The metadata then shows one hit.
        assertEquals("first", runTemplate(new MockPageContext(servlet, request, new MockHttpServletResponse()), "first"));
        assertEquals("first", runTemplate(new MockPageContext(servlet, request, new MockHttpServletResponse()), "second"));
        Map meta = CacheTagHelper.getTemplateCacheMetadata(tag(new MockPageContext(servlet, request, new MockHttpServletResponse()), "cache"));
        assertEquals(1L, meta.get("HITCOUNT"));

        // A flush that names both an expire URL and an id is refused.
        CacheTag both = tag(new MockPageContext(servlet, request), "flush");
        both.setExpireURL("*list*");
        both.setId("x");
        try {
            both.doStartTag();
            fail();
        } catch (ApplicationException expected) {
        }
        // The pattern "*list*" matches /shop/list.cfm, so the next request renders its new body
        // "third".
        CacheTag flush = tag(new MockPageContext(servlet, request), "flush");
        flush.setExpireURL("*list*");
        flush.doStartTag();
        assertEquals("third", runTemplate(new MockPageContext(servlet, request, new MockHttpServletResponse()), "third"));
    }

    @Test
    public void aReusedHandlerStoresOnlyTheBodyItEvaluated() throws Exception {
        MockServletContext servlet = new MockServletContext();
        MockHttpServletRequest y = new MockHttpServletRequest(servlet, "GET", "/y.cfm");
        runTemplate(new MockPageContext(servlet, y, new MockHttpServletResponse()), "Y");
        // The same tag instance serves /x.cfm and then /y.cfm. Both it and a fresh tag must return
        // the "Y" stored first, so the reused handler did not store "X" under the key for /y.cfm.
        CacheTag pooled = new CacheTag();
        runTemplate(pooled, new MockPageContext(servlet, new MockHttpServletRequest(servlet, "GET", "/x.cfm"), new MockHttpServletResponse()), "X");
        assertEquals("Y", runTemplate(pooled, new MockPageContext(servlet, y, new MockHttpServletResponse()), "unused"));
        assertEquals("Y", runTemplate(new MockPageContext(servlet, y, new MockHttpServletResponse()), "unused"));
    }
}
