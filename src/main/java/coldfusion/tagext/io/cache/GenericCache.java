/*
 * Abstract base for the cache backends that the cache helper works through: it declares the
 * lookup, store, removal, metadata and property operations, most of them keyed by a CacheTO. It
 * also holds the string names used as metadata and property keys, and helpers that read typed
 * values from a property map with a fallback default.
 */
package coldfusion.tagext.io.cache;

import coldfusion.util.CFDumpable;

import java.util.List;
import java.util.Map;

public abstract class GenericCache implements CFDumpable {
	
	/**
	 * These names are instance fields, not static, so they are reached through a cache instance.
	 */
	public final String STR_CREATETIME = "CREATEDTIME";
	public final String STR_LASTHIT = "LASTHIT";
	public final String STR_TIMESPAN = "TIMESPAN";
	public final String STR_IDLETIME = "IDLETIME";
	public final String STR_HITCOUNT = "HITCOUNT";
	public final String STR_CACHEHITCOUNT = "CACHE_HITCOUNT";
	public final String STR_CACHEMISSCOUNT = "CACHE_MISSCOUNT";
	public final String STR_SIZE = "SIZE";
	public final String STR_LASTUPDATED = "LASTUPDATED";
	public final String META_APPNAME = "APPLICATIONNAME";
	public final String META_CACHESIZE = "CACHESIZE";
	public final String META_HITRATIO = "HITRATIO";
	public final String META_NUMBER = "NUMBER";
	public final String META_ID = "ID";
	/**
	 * META_SIZE and STR_SIZE share the value "SIZE", as do META_HITCOUNT and STR_HITCOUNT, so both
	 * refer to the same map key.
	 */
	public final String META_SIZE = "SIZE";
	public final String META_HITCOUNT = "HITCOUNT";
	public final String META_OBJECTS = "OBJECTS";
	
	public final String PROP_MAXELEMENTSINMEMORY = "MAXELEMENTSINMEMORY";
	public final String PROP_MAXELEMENTSONDISK = "MAXELEMENTSONDISK";
	public final String PROP_ETERNAL = "ETERNAL";
	public final String PROP_TIMETOIDLESECONDS = "TIMETOIDLESECONDS";
	public final String PROP_TIMETOLIVESECONDS = "TIMETOLIVESECONDS";
	public final String PROP_OVERFLOWTODISK = "OVERFLOWTODISK";
	public final String PROP_DISKPERSISTENT = "DISKPERSISTENT";
	public final String PROP_MEMORYEVICTIONPOLICY = "MEMORYEVICTIONPOLICY";
	public final String PROP_OBJECTTYPE = "OBJECTTYPE";
	public final String PROP_DISKSTORE = "DISKSTORE";
	public final String STR_ALL = "ALL";
	public final String PROP_DISKSPOOLBUFFERSIZE = "DISKSPOOLBUFFERSIZEMB";
	public final String PROP_DISKEXPIRYTHREADINTERVALSECONDS = "DISKEXPIRYTHREADINTERVALSECONDS";
	public final String PROP_CLEARONFLUSH = "CLEARONFLUSH";

	public GenericCache() {		
	}
	
	public abstract void setCacheProperties(Map prop);
	
	public abstract Object createCache(String name, String profileName);
	
	public abstract Object get(CacheTO obj);
	
	public abstract Map getMetadata(CacheTO obj);
	
	public abstract List getObjectCacheMetadata(String appName);
	
	public abstract List getTemplateCacheMetadata(String appName);

	public abstract List getAllCacheIds(CacheTO cacheTO);
	
	/**
	 * Returns false when nothing was removed; the object-cache delete in CacheTagHelper collects
	 * such ids into a comma-separated list.
	 */
	public abstract boolean remove(CacheTO obj);
	
	public abstract void put(CacheTO obj);
	
	public abstract List getCacheProperties(String objectType);

	/**
	 * The helper calls this either with the application name and object type and a null key, or
	 * with only the key.
	 */
	public abstract Object getCache(String name, String objectType, String key);
	
	public String getLabel() {
		return "Cache";
	}
	
	/**
	 * A String is parsed with Integer.parseInt, so "abc" throws instead of falling back. A Double
	 * is truncated (2.9 gives 2), and negatives fall back to the default ("-5" gives
	 * defaultValue).
	 */
	protected int toIntValue(Map map, String name, int defaultValue) {
		int parsedVal = defaultValue;
		Object value = map.get(name);
		boolean error = true;
		if( value != null && value instanceof String )
		{
			parsedVal = Integer.parseInt((String) value);
			error = false;
		} else if( value != null ) {
			if( value instanceof Integer )
			{
				parsedVal = (Integer) value;
			} else if( value instanceof Double )
			{
				parsedVal = (int) ((Double)value).doubleValue();
			} else if( value instanceof Long )
			{
				parsedVal = (int) ((Long) value).longValue();
			}
			// This is also reached for other types such as Float, but parsedVal still holds the
			// default, so the result is the same.
			error = false;
		}
		if( parsedVal < 0 )
		{
			error = true;
		}
		if ( error )
		{
			parsedVal = defaultValue;
		}
		return parsedVal;
	}
	
	/**
	 * "YES" and "1" mean true; other strings go to Boolean.parseBoolean, so "no" or "0" yield
	 * false. Values that are neither String nor Boolean yield the default.
	 */
	protected boolean toBooleanValue(Map map, String name, boolean defaultValue) {
		boolean parsedVal = defaultValue;
		Object value = map.get(name);
		boolean error = true;
		if( value != null && value instanceof String )
		{
			if( "YES".equalsIgnoreCase((String) value) )
				parsedVal = true;
			else if( "1".equalsIgnoreCase((String) value) )
				parsedVal = true;
			else
				parsedVal = Boolean.parseBoolean((String) value);
			error = false;
		} else if( value != null && value instanceof Boolean ) {
			parsedVal = (Boolean) value;
			error = false;
		}
		if ( error )
			parsedVal = defaultValue;
		return parsedVal;
	}

	/**
	 * Only a String value is used; a missing or non-String value returns defaultValue.
	 */
	protected String toStringValue(Map map, String name, String defaultValue) {
		String parsedVal = defaultValue;
		Object value = map.get(name);
		boolean error = true;
		if( value != null && value instanceof String )
		{
			parsedVal = (String) value;				
			error = false;
		}
		if( error )
		{
			parsedVal = defaultValue;
		}
		return parsedVal;
	}
	
}
