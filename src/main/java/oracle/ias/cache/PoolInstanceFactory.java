package oracle.ias.cache;

/**
 * Implemented by the user and handed to <code>CacheAccess.createPool</code>.
 * It makes the members of an object pool.
 */
public interface PoolInstanceFactory
{
    /**
     * Returns a new member of the pool.
     */
    public Object createInstance();
}
