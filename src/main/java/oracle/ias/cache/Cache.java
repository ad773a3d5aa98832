package oracle.ias.cache;

import java.util.Enumeration;

/**
 * The <code>Cache</code> interface gives access to the Oracle Cache. This class
 * initiates the cache and/or sets the cache properties that govern the 
 * behavior of the cache.
 */
public class Cache
{
  public static void open() throws CacheException
    {
        // Uses the properties file name OCS4J.properties; open(String) takes any other name.
        CacheInternal.open("OCS4J.properties");
    }
    /**
     * Initializes the Cache Object from the given properties file. Creates and initializes 
     * Cache services. After the cache in initiated the cache can be used by the application.
     */
    public static void open(String propfn) throws CacheException
    {
        // Not wrapped, so a CacheException from CacheInternal.open reaches the caller unchanged.
        CacheInternal.open(propfn);
    }

    /**
     * Initializes a Cache Client with an object having Cache Object attributes. 
     * 
     * @param attrs refer to the definition of CacheAttributes.
     */
    public static void init(CacheAttributes attrs) throws CacheException
    {
        // Any exception from init, unchecked ones included, reaches the caller as the
        // CacheException built by exceptionHandler.
        try
        {
            CacheInternal.init(attrs);
        }
        catch (Exception e)
        {
            throw exceptionHandler("Cache.init", e);
        }
    }

    /**
     * Closes the Cache Objects. 
     */
    public static void close()
    {
        CacheInternal.close();
    }


    /**
     * Provides the current attributes of the Cache.
     *
     * @return an object of class CacheAttributes describing the current Cache attributes.  
     */
    public static CacheAttributes getAttributes() throws CacheNotAvailableException
    {
        return(CacheInternal.getAttributes());
    }


    /**
     * Returns the approximate number of objects in the cache.
     *
     * @return the number of Cache Objects.
     */
    public static int getObjectCount() throws CacheNotAvailableException 
    {
         return(CacheInternal.getObjectCount());
    }
    
  
    /**
     * Returns the accumulated size of the in-memory cache in bytes.
     *
     * @return the number of Bytes of the cache.
     */
    public static long getCacheSize() throws CacheNotAvailableException 
    {
         return(CacheInternal.getCacheSize());
    }
        
  
    /**
     * Returns the accumulated size of the disk cache in bytes on the node 
     * on which this method is called.
     *
     * @return the number of Bytes of the cache.
     */
    public static long getLocalDiskCacheSize() throws CacheNotAvailableException 
    {
         return (CacheInternal.getLocalDiskCacheSize());
    }
    
  
    /**
     * Returns the accumulated size of the distributed disk cache in bytes.
     *
     * @return the number of Bytes of the cache.
     */
    public static long getDistributedDiskCacheSize() throws CacheNotAvailableException 
    {
         return (CacheInternal.getDistributedDiskCacheSize());
    }
        

    /**
     * Resets the cache parameters to the values provided as 
     * arguments to this method.
     *
     * @param newAttributes an instance of CacheAttributes
     */
    public static void resetAttributes(CacheAttributes newAttributes)  throws CacheNotAvailableException 
    {
        // Unlike invalidate and destroy, this call is not wrapped, so its exception reaches the
        // caller as thrown.
        CacheInternal.resetAttributes(newAttributes);
    }


    /**
     * Invalidates the objects of the cache.
     */
    public static void invalidate() throws CacheException
    {
        try {
            CacheInternal.globalInvalidate(true);
        } catch (Exception e) {
            throw exceptionHandler("Cache.invalidate", e);
        }
    }


    /**
     * Invalidates and destroys the objects of the cache.
     */
    public static void destroy() throws CacheException
    {
        try
        {
        	CacheInternal.globalDestroy(true);
        }
        catch (Exception e)
        {
            throw exceptionHandler("Cache.destroy", e);
        }
    }


    public static String getVersion()
    {
        return CacheInternal.getVersion();
    }
    

    public static void dump()
    {
        CacheInternal.dump();
    }
    
    public static boolean isReady() 
    {
        return CacheInternal.isReady();
    }
    
    public static boolean isDistributed()
    {
        return CacheInternal.isDistributed();
    }

    /**
     * Returns an Enumeration of CacheObjects from the cache.
     * @return an Enumeration of CacheObject 
     */
    public static Enumeration listCacheObjects()
    {
        return CacheInternal.listCacheObjects();
    }

    /**
     * Returns an Enumeration of CacheObjects from the cache which 
     * has keys starting with prefix.
     * @param prefix the key prefix
     * @return an Enumeration of CacheObject 
     */
    public static Enumeration listCacheObjects(String prefix)
    {
        return CacheInternal.listCacheObjects(prefix);
    }      
    
    public static void setLogSeverity(int severity)
    {
        CacheInternal.setSeverity(severity);
    }
    
    public static int getCacheId()
    {
        // Read directly from the CacheInternal field at the time of the call, with no check that
        // the cache is open.
        return CacheInternal.cacheId;
    }

    /**
     * Returns the Cache address.
     * @return String the Cache address
     */
    public static String getCacheAddress()
    {
        return CacheInternal.cacheAddress;
    }

    public static CacheLogger getCacheLogger()
    {
        return CacheInternal.logger;
    }
    
    /**
     * Returns rather than throws, so callers can write throw exceptionHandler(...). The message is
     * EXP_EXCEPTIONIN followed by the name of the calling method.
     */
    private static CacheException exceptionHandler(String where, Exception ex)
    {
        String mesg = CacheInternal.EXP_EXCEPTIONIN + " " + where;
        return CacheInternal.exceptionHandler(mesg, ex);
    }
}
