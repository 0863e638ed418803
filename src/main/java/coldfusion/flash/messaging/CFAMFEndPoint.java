/*
 * Wraps the Flex AMF endpoint so that each AMF request runs inside a ColdFusion context. When the
 * endpoint is initialized, it registers ColdFusionPropertyProxy for several ColdFusion types and
 * turns the "coldfusion" configuration block into a map of Boolean flags. For each request,
 * service builds a RemotingContext from that map and makes it current, sets up a FusionContext,
 * and hands the request to the base endpoint. release then closes ORM sessions, clears the SQL
 * proxy, finalizes the symbol table, restores the previous FusionContext and removes the
 * RemotingContext. The serializer and deserializer names select ColdFusion-specific AMF message
 * classes.
 */
package coldfusion.flash.messaging;

import coldfusion.cfc.CFCBeanProxy;
import coldfusion.filter.FusionContext;
import coldfusion.flash.messaging.io.ColdFusionPropertyProxy;
import coldfusion.flash.messaging.io.RemotingContext;
import coldfusion.orm.ORMUtils;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateProxy;
import coldfusion.sql.DataSrcImpl;
import coldfusion.util.CaseInsensitiveMap;
import coldfusion.util.RuntimeWrapper;

import flex.messaging.config.ConfigMap;
import flex.messaging.endpoints.AMFEndpoint;
import flex.messaging.io.PropertyProxyRegistry;
import flex.messaging.io.amf.ASObject;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Custom amf end-point for ColdFusion
 * It takes care of setting up ColdFusion context, symbol table etc
 */

public class CFAMFEndPoint extends AMFEndpoint 
{
   public CFAMFEndPoint(boolean enableManagement) {
        super(enableManagement);
    }
    
    /**
     * Delegates with management disabled.
     */
    public CFAMFEndPoint() {
        this( false);
    }

    /**
     * The proxies are registered and cfProperties is filled before the base class initializes;
     * service reads cfProperties on every request, so it must be set here.
     */
    public void initialize(String id, ConfigMap properties)
    {
        CFAMFEndPoint.registerPropertyProxies();
        cfProperties = readCFProperties(properties);
        super.initialize(id,properties);
    }


   /**
    * Each of the five types gets its own ColdFusionPropertyProxy instance; the method is static,
    * so it can be called without an endpoint instance.
    */
   public static void registerPropertyProxies()
    {
        PropertyProxyRegistry.getRegistry().register(ASObject.class, new ColdFusionPropertyProxy());
        PropertyProxyRegistry.getRegistry().register(TemplateProxy.class, new ColdFusionPropertyProxy());
        PropertyProxyRegistry.getRegistry().register(Struct.class, new ColdFusionPropertyProxy());
        PropertyProxyRegistry.getRegistry().register(CFCBeanProxy.class, new ColdFusionPropertyProxy());
        PropertyProxyRegistry.getRegistry().register(CaseInsensitiveMap.class, new ColdFusionPropertyProxy());
    }


    public static final String COLDFUSION = "coldfusion";
    public static final String ACCESS ="access";
    public static final String REMOTEACCESS ="RemoteAccess";
    public static final String PROPERTY_CASE ="property-case";
    public static final String USE_MAPPINGS ="use-mappings";
    public static final String METHOD_ACCESS_LEVEL ="method-access-level";
    public static final String METHOD_ACCESS_LEVEL_REMOTE ="remote";
    public static final String METHOD_ACCESS_LEVEL_PUBLIC ="public";
    public static final boolean USE_MAPPINGS_DEFAULT = true;
    public static final boolean METHOD_ACCESS_DEFAULT = true;
    public static final String USE_GETSET ="use-accessors";
    public static final String USE_STRUCTS ="use-structs";
    public static final String FORCE_CFC_LOWERCASE ="force-cfc-lowercase";
    public static final String FORCE_QUERY_LOWERCASE ="force-query-lowercase";
    public static final String FORCE_STRUCT_LOWERCASE ="force-struct-lowercase";
    public static final String SERIALIZE_ARRAY_TO_ARRAYCOLLECTION ="serialize-array-to-arraycollection";

    /**
     * Keys are the constant names above and values are Booleans; a key appears only when its
     * setting is present in the configuration.
     */
    private Map cfProperties;

    /**
     * Returns an empty map when there is no "coldfusion" block, so every RemotingContext default
     * stays in force. Values go through Boolean.valueOf, so "TRUE" gives true while "yes" or "1"
     * give false.
     */
    public static Map readCFProperties(ConfigMap properties)
    {
        ConfigMap cfProperties = properties.getPropertyAsMap(COLDFUSION,null);
        Map mProperties = new HashMap();
        if(cfProperties != null) {
            ConfigMap accessProperties = cfProperties.getPropertyAsMap(ACCESS,null);

            if(accessProperties != null){
                String useMappings = accessProperties.getProperty(USE_MAPPINGS);
                if(useMappings != null) mProperties.put(USE_MAPPINGS, Boolean.valueOf(useMappings));
                String accessLevel = accessProperties.getPropertyAsString(METHOD_ACCESS_LEVEL,null);
                // REMOTEACCESS is only ever stored as FALSE. For example, "Public" stores false,
                // while "remote" or any other value stores nothing and leaves the context default
                // unchanged.
                if(accessLevel!= null && accessLevel.equalsIgnoreCase(METHOD_ACCESS_LEVEL_PUBLIC)) mProperties.put(REMOTEACCESS, Boolean.FALSE);
            }

            ConfigMap caseProp = cfProperties.getPropertyAsMap(PROPERTY_CASE,null);
            if(caseProp != null)
            {
                String value = caseProp.getProperty(FORCE_CFC_LOWERCASE);
                if(value != null) mProperties.put(FORCE_CFC_LOWERCASE, Boolean.valueOf(value));

                value = caseProp.getProperty(FORCE_QUERY_LOWERCASE);
                if(value != null) mProperties.put(FORCE_QUERY_LOWERCASE, Boolean.valueOf(value));

                value = caseProp.getProperty(FORCE_STRUCT_LOWERCASE);
                if(value != null) mProperties.put(FORCE_STRUCT_LOWERCASE, Boolean.valueOf(value));
            }

            // These three settings sit directly in the coldfusion block, not in a nested map like
            // access or property-case.
            String accessorsValue = cfProperties.getProperty(USE_GETSET);
            String structsValue = cfProperties.getProperty(USE_STRUCTS);
            
            String arrayCollectionValue = cfProperties.getProperty(SERIALIZE_ARRAY_TO_ARRAYCOLLECTION);

            if(accessorsValue != null) mProperties.put(USE_GETSET, Boolean.valueOf(accessorsValue));
            if(structsValue != null) mProperties.put(USE_STRUCTS, Boolean.valueOf(structsValue));
            if(arrayCollectionValue != null) mProperties.put(SERIALIZE_ARRAY_TO_ARRAYCOLLECTION, Boolean.valueOf(arrayCollectionValue));

        }
        return mProperties;

    }

    /**
     * Only keys present in the map override the fresh context's defaults; the casts rely on the
     * Boolean values that readCFProperties stores. With a null map, every setting is skipped, but
     * the context is still flagged and made current.
     */
    public static void initializeRemotingContext(Map cfProperties, RemotingContext rContext)
    {
            // Set the context params
        if(cfProperties != null) {
            if(cfProperties.get(USE_MAPPINGS) != null) rContext.setUseMappings((Boolean) cfProperties.get(USE_MAPPINGS));
            if(cfProperties.get(REMOTEACCESS) != null) rContext.setRemoteAccess((Boolean) cfProperties.get(REMOTEACCESS));
            if(cfProperties.get(FORCE_CFC_LOWERCASE) != null)    rContext.setLcaseCFC((Boolean) cfProperties.get(FORCE_CFC_LOWERCASE));
            if(cfProperties.get(FORCE_QUERY_LOWERCASE) != null)  rContext.setLcaseQUERY((Boolean) cfProperties.get(FORCE_QUERY_LOWERCASE));
            if(cfProperties.get(FORCE_STRUCT_LOWERCASE) != null) rContext.setLcaseSTRUCT((Boolean) cfProperties.get(FORCE_STRUCT_LOWERCASE));
            if(cfProperties.get(USE_GETSET) != null) rContext.setUseGetSetMethods((Boolean) cfProperties.get(USE_GETSET));
            if(cfProperties.get(USE_STRUCTS) != null) rContext.setUseStructs((Boolean) cfProperties.get(USE_STRUCTS));
            if(cfProperties.get(SERIALIZE_ARRAY_TO_ARRAYCOLLECTION) != null) rContext.setCfArraysToLists((Boolean) cfProperties.get(SERIALIZE_ARRAY_TO_ARRAYCOLLECTION));
        }
        //set this flag, so that the endpoint doesn't recursively call the filter to set up stuff
        rContext.setCallthroughCFSpecificEndPoint(true);
        // Makes rContext the current remoting context; release removes it again.
        RemotingContext.setCurrent(rContext);

    }


    /**
     * fusionContext may be null when setup failed. The previous context is restored only after the
     * ORM, SQL and symbol-table cleanup has run against the request's context.
     */
    public static  void release(FusionContext fusionContext, FusionContext oldFusionContext){
        ORMUtils.closeAllSessions();
        DataSrcImpl.clearSqlProxy();
        ColdFusionPropertyProxy.finalizeSymbolTableAndPageContextForRequest(fusionContext);
        FusionContext.setCurrent(oldFusionContext);
        RemotingContext.removeCurrent();
    }


    // overridden to set up the ColdFusion context around the processing.
    public void service(HttpServletRequest req, HttpServletResponse res)
    {
        // A new RemotingContext is built for every request, so configuration flags never carry
        // over from one request to another.
        RemotingContext rContext = new RemotingContext();
        initializeRemotingContext(cfProperties,rContext);

        // Kept so that release can put back whatever context was current before this request.
        FusionContext oldFusionContext = FusionContext.getCurrent();
        FusionContext fusionContext = null;

        try
        {
            // NeoException is rethrown unchanged. Any other Throwable is wrapped, because service
            // declares no checked exceptions. Either way the contexts are released first.
            fusionContext = ColdFusionPropertyProxy.setUpFusionContext("", rContext.isUseMappings(), rContext.isRemoteAccess());
        }
        catch(NeoException nex)
        {
            // fusionContext is still null here because the assignment did not complete.
            release(fusionContext, oldFusionContext);
            throw nex;
        }
        catch(Throwable ex)
        {
            release(fusionContext, oldFusionContext);
            throw new RuntimeWrapper(ex);
        }

        try
        {
            // The base endpoint processes the AMF messages while both contexts are current; the
            // finally block releases them even if processing throws.
            super.service(req, res);

        }
        finally
        {
            release(fusionContext, oldFusionContext);
        }
    }
    /**
     * Together with the two serializer overrides below, this supplies ColdFusion-specific AMF
     * message classes by name.
     */
    protected String getDeserializerClassName() {
    
    	return "coldfusion.flash.messaging.io.amf.CFAMFMessageDeserializer";
    }
    
    protected String getSerializerClassName() {
    	return "coldfusion.flash.messaging.io.amf.CFAMFMessageSerializer";
    }
    /**
     * Returns the same serializer as getSerializerClassName.
     */
    protected String getSerializerJava15ClassName() {
    	return "coldfusion.flash.messaging.io.amf.CFAMFMessageSerializer";
    }
}
