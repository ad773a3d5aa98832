package oracle.ias.cache;

/**
 * The loader of a pool's group: each load is a new member made by the
 * pool's factory.
 */
class PoolLoader extends CacheLoader
{
    private PoolMgr poolMgr;

    PoolLoader(PoolMgr poolMgr)
    {
        this.poolMgr = poolMgr;
    }

    public Object load(Object cparam, Object arg) throws CacheException
    {
        return poolMgr.factory.createInstance();
    }
}
