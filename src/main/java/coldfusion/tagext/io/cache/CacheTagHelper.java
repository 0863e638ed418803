package coldfusion.tagext.io.cache;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.CachedBufferedOutputStream;
import coldfusion.runtime.StringFunc;
import coldfusion.tagext.io.cache.ehcache.EHcachePageInfo;
import coldfusion.tagext.io.cache.ehcache.GenericResponseWrapper;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.tagext.BodyContent;

import net.sf.ehcache.constructs.web.ResponseHeadersNotModifiableException;
import net.sf.ehcache.constructs.web.ResponseUtil;

/**
 * Static helpers that build CacheTO lookups against the one cache returned by GenericCacheFactory,
 * covering both the template cache (cfcache pages) and the object cache (CACHEPUT and related
 * functions).
 */
public class CacheTagHelper implements CachingConstants{

    /** 
     * Checks if the template being requested is in CFCACHE cache
     * @param tag CacheTag/For LocalCache from cfcache tag
     * @return false if found in cache else true so that it further continues processing the page for template
     */
    static boolean checkFromTemplateCache(CacheTag tag){        
        boolean evaluate = true ;
        GenericCache templateCache=GenericCacheFactory.getCache();
        CacheTO cacheTO = new CacheTO();
        cacheTO.setAppname(tag.getAppName());
        cacheTO.setObjecttype("TEMPLATE");
        cacheTO.setId(tag.getKey());
        cacheTO.setKey(tag.getCacheKey());
        // The template entry is keyed by application name, the "TEMPLATE" type, the tag key and
        // the cache key, so the same template can be stored once per cache key.
        Object cacheval=templateCache.get(cacheTO) ;
        if(cacheval != null ){
            try {
                // A String entry is page text written to the page writer; an EHcachePageInfo entry
                // is a full response, replayed with its status, headers and body.
                if(cacheval instanceof String) {
                    tag.getPageWriter().write((String)cacheval);
                } else if(cacheval instanceof EHcachePageInfo) {
                    writeResponse(tag.getRequest(), tag.getResponse(), (EHcachePageInfo) cacheval);
                    //discard anything written to the output before the cfcache tag
                    tag.getOut().clear();

                }
            } catch (IOException e) {
                // Anything already written before the failure stays in the output, and the page is
                // still evaluated in full.
                return true; //go ahead with the page compilation
            }
            evaluate = false ;  //don't evaluate the page

        }
        return evaluate ;
    }
        

    /**
     * Actually write the cached info to the response.
     */
    private static void writeResponse(
       HttpServletRequest request,
       HttpServletResponse response,
       EHcachePageInfo pageInfo)
       throws IOException, ResponseHeadersNotModifiableException {

      // Status, content type and headers must be set before the body is written, because once body
      // bytes commit the response, header changes are no longer applied.
      setStatus(response, pageInfo);
      setContentType(response, pageInfo);
      setHeaders(pageInfo, response);
      writeContent(request, response, pageInfo);
    }

    /**
     * Checks whether the client accepts gzip encoding.
     *
     * @return true if the request accepts gzip encoding, false otherwise.
     */
    private static boolean acceptsGzipEncoding(HttpServletRequest request) {
      return acceptsEncoding(request, "gzip");
    }

    /**
     * Checks if the HTTP request accepts an encoding.
     */
    private static boolean acceptsEncoding(HttpServletRequest request, String name) {
      return headerContains(request, "Accept-Encoding", name);
    }

    /**
     * Checks if a HTTP request header contains the given string.
     */
    private static boolean headerContains(HttpServletRequest request, String header, String value) {

      Enumeration accepted = request.getHeaders(header);
      while (accepted.hasMoreElements()) {
        String headerValue = (String) accepted.nextElement();
        if (headerValue.indexOf(value) != -1) {
          return true;
        }
      }
      return false;
    }

    private static void setStatus(HttpServletResponse response, EHcachePageInfo pageInfo) {
      response.setStatus(pageInfo.getStatusCode());
    }

    private static void setHeaders(EHcachePageInfo pageInfo, HttpServletResponse response) {
      for (Iterator iterator = pageInfo.getHeaders().iterator(); iterator.hasNext();) {
        // Each header is a two-element {name, value} array; addHeader keeps every value when a
        // name repeats.
        String[] header = (String[]) iterator.next();
        response.addHeader(header[0], header[1]);
      }
    }
    
    private static void setContentType(HttpServletResponse response, EHcachePageInfo pageInfo) {
      response.setContentType(pageInfo.getContentType());
    }

    private static void writeContent(HttpServletRequest request,
                              HttpServletResponse response,
                              EHcachePageInfo pageInfo)
            throws IOException, ResponseHeadersNotModifiableException {
      // The body is stored uncompressed and is sent as is, with Content-Length set to its exact
      // size.
      byte[] bytes = pageInfo.getUngzippedBody();
      // When ResponseUtil says this status must carry no body, an empty array is sent and
      // Content-Length becomes 0.
      boolean shouldBodyBeZero = ResponseUtil.shouldBodyBeZero(request, pageInfo.getStatusCode());
      if (shouldBodyBeZero) {
        bytes = new byte[0];
      }
      response.setContentLength(bytes.length);
      // This branch assumes a GenericResponseWrapper always hands out a
      // CachedBufferedOutputStream; any other stream type fails the cast.
      if(response instanceof GenericResponseWrapper){
          ((CachedBufferedOutputStream)response.getOutputStream()).writeThrough(bytes); 
      }else{
          response.getOutputStream().write(bytes);          
      }   
     }
    
	  
     /**
      * Causes the content captured by the simple tag to be added to cfcache cache
      * @param tag CacheTag
      */
      static void addToTemplateCache(CacheTag tag){
        BodyContent theBody = tag.getBodyContent();
        String body=null;
          // With no body content, or a null string, nothing is cached and nothing is printed.
          if(theBody != null && (body=theBody.getString()) != null ){	
              try{
               GenericCache templateCache=GenericCacheFactory.getCache();
              //Stripwhitespace
               if(tag.getStripWhiteSpace()){
                  // Whitespace is stripped before the put, so the cached copy and the printed copy
                  // are the same text.
                  body=stripWhiteSpaces(body);
               }
               CacheTO transferObj = new CacheTO(tag, "TEMPLATE", body);
               templateCache.put(transferObj);
          
             }catch(Exception e){
               //caching failed; the body is still written below
             }finally{//flush either way
              // Printing sits in finally so the page still gets its output when caching throws; an
              // IOException here is dropped.
              try {
                tag.getOut().print(body);
              } catch (IOException e) {
              }                
             }
          }
	  }
	  
    /**
     * This function adds an object to the cache.
     * @param id Id of the object to cache
     * @param timeSpan Time span of the object
     * @param idleTime Idle time of the object.
     */
     public static void addToObjectCache(
           String id, Object value, String key
           , long timeSpan, long idleTime) {
       // The function name is used only in error messages.
       addToObjectCacheIntr(id, value, key, timeSpan, idleTime, "CACHEPUT function");
     }
     
     private static void addToObjectCacheIntr(String id, Object value, String key
             , long timeSpan, long idleTime, String funcName) {
       // Null or blank ids are rejected; the stored id is the trimmed value.
       id = validateID(id, funcName);
       FusionContext fc = FusionContext.getCurrent();
       GenericCache templateCache=GenericCacheFactory.getCache();
       CacheTO transferObj = new CacheTO(
             fc.getApplicationName(), "OBJECT"
             , id, value, timeSpan, idleTime, key, false, null);
       templateCache.put(transferObj);
     }
     
    /**
     * This function adds an object to the cache. Used by CFCACHE tag
     * @param tag CacheTag
     */
      public static void addToObjectCache(CacheTag tag){
         addToObjectCacheIntr(
               tag.getCacheid(), tag.getValue(), tag.getCacheKey()
               , tag.getTimespanForCache(), tag.getIdleTime()
               , "CFCACHE tag");
      }
           
    public static Object getFromCache(String id, String objectType, String funcName, String key){
    	 id = validateID(id, funcName);
    	 FusionContext fc = FusionContext.getCurrent();
         GenericCache objCache=GenericCacheFactory.getCache();
         CacheTO cacheTO = new CacheTO();
         cacheTO.setAppname(fc.getApplicationName());
         cacheTO.setObjecttype(objectType);
         cacheTO.setId(id);
         cacheTO.setKey(key);
         return objCache.get(cacheTO);
    }
    
    public static Map getCacheMetadata(String id, String key){
    	return getCacheMetadata(id, key, "OBJECT");
    }
    
    public static Map getCacheMetadata(String id, String key, String objType){
		// A null type stays null and is passed through as is; otherwise " template " becomes
		// "TEMPLATE" before the check.
		objType = objType == null ? objType : objType.trim().toUpperCase();
		// check if the given objecttype is known
		if ( objType != null 
				&& !"OBJECT".equalsIgnoreCase( objType ) 
				&& !"TEMPLATE".equalsIgnoreCase(objType) )
		{
			CacheExceptions.throwInvalidAttributeException("OBJECTTYPE", objType, "CACHEGETMETADATA function");
		}
		id = validateID(id, "CACHEGETMETADATA function");
		FusionContext fc = FusionContext.getCurrent();
        GenericCache templateCache=GenericCacheFactory.getCache();
        CacheTO cacheTO = new CacheTO();
        cacheTO.setAppname(fc.getApplicationName());
        cacheTO.setObjecttype(objType);
        cacheTO.setId(id);
        cacheTO.setKey(key);
        return templateCache.getMetadata(cacheTO);
    }
    
    public static Object getCacheSession(String objType, boolean isKey){
    	GenericCache cache = GenericCacheFactory.getCache();
    	// When isKey is true, objType is used as the key, with no type check and no application
    	// name.
    	if ( isKey == false ) {
    		// A null type is passed on unchanged for the current application.
    		if ( objType != null ) {
    			objType = objType.trim().toUpperCase();
    			if( !"OBJECT".equalsIgnoreCase( objType ) 
    					&& !"TEMPLATE".equalsIgnoreCase( objType ) )
    			{
    				CacheExceptions.throwInvalidAttributeException("OBJECTTYPE", objType, "CACHEGETSESSION function");
    			}
    		}
    		FusionContext fc = FusionContext.getCurrent();
    		return cache.getCache(fc.getApplicationName(), objType, null);
    	} else {
    		return cache.getCache(null, null, objType);
    	}
    }
    /** 
     * Returns metadata of the files that are cached in template cache for this particular application
     * @param tag CacheTag
     * @return Map containing metadata
     */
    public static Map getTemplateCacheMetadata(CacheTag tag){
        GenericCache templateCache=GenericCacheFactory.getCache();
        // No value is given; this CacheTO is only used to locate template metadata.
        CacheTO cacheTO = new CacheTO(tag, "TEMPLATE", null);
        return templateCache.getMetadata(cacheTO);
    }
    
    /**
     * Returns ids of the objects of the given type that are cached for this particular application
     */
    public static List getAllCacheIds(String objectType, String key){
    	FusionContext fc = FusionContext.getCurrent();
        GenericCache objCache=GenericCacheFactory.getCache();
        
        CacheTO cacheTO = new CacheTO();
        cacheTO.setKey(key);
        cacheTO.setAppname(fc.getApplicationName());
        cacheTO.setObjecttype(objectType);
        return objCache.getAllCacheIds(cacheTO);
    }
    
    public static String stripWhiteSpaces(String body){
        // A run of two or more CR, LF or tab characters collapses to one "\r", for example
        // "a\n\n\tb" becomes "a\rb". A single newline and all spaces are left as they are.
        body=StringFunc.REReplace(body,"[\n\r\t]{2,}","\r","ALL",true) ;
        return body;
    }
    
    /** 
     * Removes the items from the template or object cache
     * @param tag Flush tag
     */
    static void deleteFromCache(CacheTag tag){
    	// Setting both expireURL and id is an error; otherwise an id means an object flush and no
    	// id means a template flush.
    	if (tag.getExpireURL() != null &&  tag.getCacheid()!=null ){
			//throw exception	exurl and id defined
    		CacheExceptions.throwExpireUrlIdDefinedException("FLUSH");
		}
    	if(tag.getCacheid()!=null){
    		// means object cache
    		deleteFromObjectCache(tag.getCacheid(), tag.isThrowOnError(), null, tag.getCacheKey());
    	}else{
    		// its template cache    		
    		deleteFromTemplateCache(tag);
    	}
    	
    }
    
    /**
     * Deletes template from the cache
     * @param tag calling cacheTag
     */
    private static void deleteFromTemplateCache(CacheTag tag){
		CacheTO cacheTO = new CacheTO();
		cacheTO.setAppname(tag.getAppName());
	    cacheTO.setObjecttype("TEMPLATE");
	    cacheTO.setId(tag.getExpireURL());
	    cacheTO.setKey(tag.getCacheKey());
	    // Inexact match: the expire URL is handed to remove as a non-exact id, unlike object
	    // removal, which matches exactly.
	    cacheTO.setExact(false);
		GenericCache templateCache=GenericCacheFactory.getCache();
		templateCache.remove(cacheTO);		
	}
    
    public static void deleteFromObjectCache(
          String id, boolean throwError, String funcName, String key)
    {
		GenericCache objCache=GenericCacheFactory.getCache();
		String failedIDs = "";
		if (id != null) {
			// The id is a comma-separated list and each entry is trimmed. With "a, ,b", "a" is
			// removed before the blank entry throws when throwError is set; without throwError,
			// blank entries are skipped.
			String IDs[] = id.split(",");
			for (int i = 0; i < IDs.length; i++) {
				if (IDs[i] != null && !IDs[i].trim().equals("")) {
					CacheTO cacheTO = new CacheTO();
					cacheTO.setKey(key);
					cacheTO.setAppname(FusionContext.getCurrent().getApplicationName());
					cacheTO.setObjecttype("OBJECT");
					cacheTO.setId(IDs[i].trim());
					cacheTO.setExact(true);			
					if( !objCache.remove(cacheTO) ) {
						failedIDs += ("".equals(failedIDs) ? "" : ",") + cacheTO.id;
					}
				} else if (throwError) {
					CacheExceptions.throwInvalidAttributeException("ID", id, funcName);
				}
			}
			// Removal failures are only reported after every id has been tried, and only when
			// throwError is set.
			if (throwError && !"".equals(failedIDs)) 
				CacheExceptions.throwNotRemovedIDException(failedIDs);
		} else {
			// A null id sends a single exact remove with a null id and no key, for the current
			// application's object cache.
			CacheTO cacheTO = new CacheTO();
			cacheTO.setAppname(FusionContext.getCurrent().getApplicationName());
			cacheTO.setObjecttype("OBJECT");
			cacheTO.setId(null);
			cacheTO.setExact(true);
			objCache.remove(cacheTO);
		}
	}
    
    private static String validateID(String id, String functionName) {
		if( id == null || id.trim().equals("") )
		{
			CacheExceptions.throwInvalidAttributeException("ID", id, functionName);
		}
		return id.trim();
	}
    
	/** 
     * Returns metadata for object cache
     * 
     * @return List containing metadata
     */
	public static List getObjectCacheMetadata(String applicationName){
		GenericCache templateCache = GenericCacheFactory.getCache();
        return templateCache.getObjectCacheMetadata(applicationName);
	}
	
    /** 
     * Returns metadata for template cache
     * 
     * @return List containing metadata
     */
	public static List getTemplateCacheMetadata(String applicationName){
		GenericCache templateCache = GenericCacheFactory.getCache();
        return templateCache.getTemplateCacheMetadata(applicationName);
	}
	
	/**
	 * Sets the given cache properties to the cache
	 */
	public static void setCacheProperties(Map prop){
		GenericCache templateCache = GenericCacheFactory.getCache();
        templateCache.setCacheProperties(prop);
	}
	
	/**
	 * Gets the various properties of the Cache object
	 */
	public static List getCacheProperties( String objectType ){
		// The type is upper-cased but not trimmed here, so " object " is rejected.
		objectType = objectType!=null ? objectType.toUpperCase() : objectType;
		if ( objectType != null 
				&& !"OBJECT".equalsIgnoreCase( objectType ) 
				&& !"TEMPLATE".equalsIgnoreCase(objectType) )
		{
			CacheExceptions.throwInvalidAttributeException("OBJECTTYPE", objectType, "CACHEGETPROPERTIES function");
		}
		GenericCache templateCache = GenericCacheFactory.getCache();
		return templateCache.getCacheProperties(objectType);
	}
}
