package oracle.ias.cache.group;

import java.io.Serializable;

/**
 * A test order sent as a user message: the receiver whose address is target
 * (or every receiver, when target is a String) takes action instead of delivering it.
 */
public class TestCommand implements Serializable
{
    Object target;
    int    action;

    public Object getTarget()
    {
        return target;
    }

    public int getAction()
    {
        return action;
    }
}
