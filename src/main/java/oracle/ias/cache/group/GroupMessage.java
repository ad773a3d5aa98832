package oracle.ias.cache.group;

/**
 * What a <code>MessageQueue</code> receives. type 0: messageInfo is the user
 * <code>Packet</code>, 1: a <code>ViewChange</code>, 2: a <code>FailureDetected</code>.
 */
public class GroupMessage
{
    public int    type;
    public Object messageInfo;

    public GroupMessage(int type, Object messageInfo)
    {
        this.type        = type;
        this.messageInfo = messageInfo;
    }

    public String toString()
    {
        return new String("type=" + type + " messageInfo=" + messageInfo);
    }
}
