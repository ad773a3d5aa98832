package oracle.ias.cache.group;

/**
 * Checked exception thrown by the group communication layer.
 */
public class GroupException extends Exception
{
    public GroupException(String s)
    {
        super(s);
    }

    public GroupException(String s, Exception e)
    {
        super(s, e);
    }
}
