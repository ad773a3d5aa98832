/*
 * Gives callers access to a pool of cached instances kept as a cache group. createPool builds the
 * group with a PoolMgr and a PoolLoader and preloads the first min objects. getPool opens a
 * PoolAccess bound to a pooled CacheHandle. get and returnToPool borrow and give back an index
 * whose object is loaded through that handle. A PoolAccess keeps its handle until close is called.
 */
package oracle.ias.cache;

public class PoolAccess  {
    private static final String POOL_OBJECT_NAME = "$$POOL_OBJECT";
    private static final String POOL_LOADER_NAME = "$$POOL_LOADER$$";
    private CacheHandle poolHandle = null;
    private String region = null;
    private String name = null;
    private PoolMgr poolMgr = null;
    private int objectIndex = -1;
    
    /**
     * The handle is released on every failure path, so a caller that gets an exception holds no
     * handle. A group that has no PoolMgr is rejected as not a pool.
     */
    private PoolAccess(String region, String name) 
    throws NotAPoolException, CacheException {
    	try {
            if (region == null || name == null)
                throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
            poolHandle = CacheHandleQ.getHandle();
            poolHandle.findGroup(name, region, null);
            poolMgr = poolHandle.getPoolMgr();
        } catch (Exception e) {
            if (poolHandle != null) 
                CacheHandleQ.releaseHandle(poolHandle);
            throw exceptionHandler ("PoolAccess.PoolAccess", e); 
        } 
	if (poolMgr == null) {
            if (poolHandle != null) 
                CacheHandleQ.releaseHandle(poolHandle);
            throw exceptionHandler ("PoolAccess.PoolAccess", 
            new NotAPoolException(CacheInternal.EXP_NOTPOOL+": \""+name+"\""));
        }
        this.region = region;
        this.name = name;
    }
    
    private static CacheException exceptionHandler
        (String msg, Exception ex) { 
        return CacheInternal.exceptionHandler
            (CacheInternal.EXP_EXCEPTIONIN + " " + msg, ex);
    }
    
    /**
     * Uses the default region name from CacheAccess.
     */
    public static PoolAccess getPool(String name) 
    throws NotAPoolException, ObjectNotFoundException, CacheException {
        return getPool 
		(CacheAccess.getDefRegionName(), name);
    }
    
    public static PoolAccess getPool(String region, String name) 
    throws NotAPoolException, ObjectNotFoundException, CacheException {
    	return new PoolAccess(region, name);
    }
    
    /**
     * Releases only the handle; an index held from get is given back only by returnToPool.
     */
    public void close() throws CacheException {
        if (poolHandle != null) 
                CacheHandleQ.releaseHandle(poolHandle);
        poolHandle = null;
   }

    static void createPool(String region, String name, String poolName, 
    	PoolInstanceFactory poolFactory, Attributes attr, int min, int max)
    throws InvalidArgumentException, CacheException {
    	CacheHandle tHndl = null;
        try { 
            // min of 0 is allowed, but max must be at least 1 and not below min; for example min
            // 2, max 1 is rejected.
            if (min < 0 || max < 1 || max < min) 
                throw new InvalidArgumentException
                (CacheInternal.EXP_INVALARG + ": min, max");
            if (region == null || name == null || poolName == null) 
                    throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
            tHndl = CacheHandleQ.getHandle();
            if (attr == null)
                attr = new Attributes();
            // attr is changed in place: it gets the GROUP_TTL_DESTROY flag and a PoolLoader for
            // the new PoolMgr.
            attr.setFlags(Attributes.GROUP_TTL_DESTROY);
            PoolMgr pm = new PoolMgr(poolFactory, attr, min, max);
            attr.setLoader(new PoolLoader(pm)); 
            tHndl.createGroup(poolName, region, null, name, attr);
            tHndl.setPoolMgr(pm);
            // Preloads objects 0 to min-1, named poolName + "$$POOL_OBJECT" + index, e.g.
            // "p$$POOL_OBJECT0" for pool p; get looks them up under the same scheme.
            for (int i = 0; i < min; i++) 
                tHndl.locateObject(poolName + POOL_OBJECT_NAME + i, region, poolName, new Integer(i)); 
        } catch (Exception e) {
            throw PoolAccess.exceptionHandler ("PoolAccess.createPool", e);
        } finally {
        	if (tHndl != null) 
        	    CacheHandleQ.releaseHandle(tHndl);
        }
    } 

    public Object get() throws NoObjectAvailableException, CacheException {
    	// A PoolAccess holds at most one index, so repeated calls to get without returnToPool
    	// locate the same object again. A result of -1 from PoolMgr means every index up to max is
    	// taken.
    	if (objectIndex == -1) {
    	    objectIndex = poolMgr.getIndex();
            if (objectIndex == -1)
            throw exceptionHandler ("PoolAccess.get", 
            new NoObjectAvailableException
                (CacheInternal.EXP_POOLEMPTY + " \"" + name + "\""));
        } 
        Object instance = null;
        try { 
            instance = poolHandle.locateObject
                (name + POOL_OBJECT_NAME + objectIndex, region, name, new Integer(objectIndex));
        } catch (Exception e) {
            throw exceptionHandler ("PoolAccess.get", e);
        }
        return instance;
    }

    public void returnToPool() {
	// nothing to return when no index is held
	if (objectIndex == -1)
	    return;
	// Clearing objectIndex after the release lets the next get take a fresh index.
	poolMgr.releaseIndex(objectIndex);;
	objectIndex = -1;    	
    }
    
   public String toString() {
    	return region + "::" + name + "::" + objectIndex + "::" + poolMgr.toString();
   }
   
}
