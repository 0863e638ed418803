/*
 * Starts a test server with a post size limit of 3, a throttle threshold of 1 and a total throttle
 * memory of 8, and records every message from the "coldfusion.monitor" logger in a shared list. It
 * then sends real HTTP requests to the server. Pages must be served, and missing pages and pages
 * under WEB-INF must get 404. A 4 MiB post must be refused. A 1.5 MiB post must log exactly one
 * monitor message until the threshold is raised to 2 in runtime.properties while the server runs.
 * An AJAX request that carries the encrypted name of a registered application resolves its CFC
 * through that application's mappings.
 */
package coldfusion.filter;

import static org.junit.Assert.*;

import coldfusion.TestRoot;
import coldfusion.TestServer;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.Encryptor;
import coldfusion.tagext.html.ajax.AjaxUtils;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class PageRequestTest {

    /**
     * Messages from every request pile up in this static list, so each measurement clears it first
     * and then counts only what that one post logged.
     */
    static final List<String> monitorLog = new ArrayList<String>();

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start("postsize.limit=3\nthrottle-threshold=1\ntotal-throttle-memory=8\n");
        // The handler is added once for the whole class and never removed, so it keeps collecting
        // for the server's lifetime.
        Logger.getLogger("coldfusion.monitor").addHandler(new Handler() {
            public void publish(LogRecord r) {
                monitorLog.add(r.getMessage());
            }
            public void flush() {
            }
            public void close() {
            }
        });
    }

    @AfterClass
    public static void stop() throws Exception {
        TestServer.web.stop();
    }

    /**
     * Fixed-length streaming sends Content-Length before the body, so the server can refuse an
     * oversized post up front. If the server closes the connection while bytes are still being
     * written, the IOException is swallowed and the caller can still read the response code.
     */
    static HttpURLConnection post(String path, int size) throws Exception {
        HttpURLConnection c = TestServer.open(TestServer.base + path);
        c.setDoOutput(true);
        c.setFixedLengthStreamingMode(size);
        try (OutputStream os = c.getOutputStream()) {
            os.write(new byte[size]);
        } catch (java.io.IOException refusedEarly) {
        }
        return c;
    }

    @Test
    public void pagesAreServedAndMissingOrProtectedPagesAre404() throws Exception {
        HttpURLConnection ok = TestServer.open(TestServer.base + "/index.cfm");
        assertEquals(200, ok.getResponseCode());
        assertTrue(TestServer.body(ok).contains("The server is running."));
        assertEquals(404, TestServer.open(TestServer.base + "/missing.cfm").getResponseCode());
        // The file really exists on disk, so the 404 on the next line comes from the WEB-INF rule
        // and not from a missing page.
        TestRoot.write(new File(TestServer.root, "wwwroot/WEB-INF/secret.cfm"), "secret");
        assertEquals(404, TestServer.open(TestServer.base + "/WEB-INF/secret.cfm").getResponseCode());
        assertEquals(404, TestServer.open(TestServer.base + "/WEB-INF/flex/services-config.xml").getResponseCode());
    }

    @Test
    public void postsOverTheLimitAreRefusedAndLargeOnesThrottled() throws Exception {
        // 4 * 1024 * 1024 = 4,194,304 bytes, above the limit of 3 set at start, so the server must
        // answer 500 and name PostSizeLimitExceededException in the body.
        HttpURLConnection big = post("/index.cfm", 4 * 1024 * 1024);
        assertEquals(500, big.getResponseCode());
        assertTrue(TestServer.body(big).contains("PostSizeLimitExceededException"));

        monitorLog.clear();
        assertEquals(200, post("/index.cfm", 1024).getResponseCode());
        assertTrue(monitorLog.isEmpty());
        // 1536 * 1024 = 1,572,864 bytes, which lies between a threshold of 1 and a threshold of 2.
        // That is why the same post logs once now and not at all after the edit.
        int large = 1536 * 1024;
        assertEquals(200, post("/index.cfm", large).getResponseCode());
        assertEquals(1, monitorLog.size());

        // Raise the threshold in the settings file while the server runs.
        File settings = new File(TestServer.root, "lib/runtime.properties");
        String text = new String(java.nio.file.Files.readAllBytes(settings.toPath()), "UTF-8");
        TestRoot.write(settings, text.replace("throttle-threshold=1", "throttle-threshold=2"));
        // The timestamp is pushed 2 s ahead so it differs from the one seen at start even on a
        // coarse file clock. The 2.5 s sleep gives the running server time to reread the file
        // before the next post.
        settings.setLastModified(System.currentTimeMillis() + 2000);
        Thread.sleep(2500);
        monitorLog.clear();
        assertEquals(200, post("/index.cfm", large).getResponseCode());
        assertTrue(monitorLog.isEmpty());
    }

    @Test
    public void ajaxCfcOfAKnownApplicationResolvesThroughItsMappings() throws Exception {
        File lib = new File(TestServer.root, "cfclib");
        TestRoot.write(new File(lib, "Svc.cfc"), "component");
        ApplicationScope app = new ApplicationScope("shop");
        Map mappings = new HashMap();
        mappings.put("/lib", lib.getPath());
        app.getApplicationSettings().put("mappings", mappings);
        ApplicationScopeTracker.putApplicationScope(app);

        // The application name is encrypted with a 3DES key derived from the AJAX seed. It is
        // URL-encoded because the token travels in the query string.
        String token = Encryptor.encrypt("shop", Encryptor.generate3DesKey(AjaxUtils.APPNAME_SEED), "DESede");
        HttpURLConnection c = TestServer.open(TestServer.base + "/lib/Svc.cfc?" + AjaxUtils.APPNAME_PARAM + "="
                + URLEncoder.encode(token, "UTF-8"));
        assertEquals(200, c.getResponseCode());
        assertEquals("component", TestServer.body(c));
        // Without the token the request names no application, the /lib mapping does not apply and
        // the CFC is not found.
        assertEquals(404, TestServer.open(TestServer.base + "/lib/Svc.cfc").getResponseCode());
    }
}
