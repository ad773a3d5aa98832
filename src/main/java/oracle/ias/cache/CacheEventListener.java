package oracle.ias.cache;

/**
 * Implemented by the user to be told of events on cache objects, such as
 * OBJECT_INVALIDATED and OBJECT_UPDATED. It is set with
 * <code>Attributes.setCacheEventListener</code>.
 */
public interface CacheEventListener
{
    /**
     * Called for each event of the type the listener was set for.
     */
    public void handleEvent(CacheEvent event);
}
