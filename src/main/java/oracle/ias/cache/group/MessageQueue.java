package oracle.ias.cache.group;

/**
 * A queue registered for a group; it receives every <code>GroupMessage</code>
 * delivered to that group.
 */
public interface MessageQueue
{
    void enqueue(Object obj);
}
