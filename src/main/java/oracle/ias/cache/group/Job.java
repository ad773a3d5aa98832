package oracle.ias.cache.group;

/**
 * A packet waiting in the <code>AsyncQueue</code>. type 0: send, 1: total ordered send,
 * 2: multicast, 3: total ordered multicast.
 */
class Job
{
    int    type;
    Packet packet;

    Job(int type, Packet packet)
    {
        this.type   = type;
        this.packet = packet;
    }

    public String toString()
    {
        return new String("Job type=" + type + " packet=" + packet);
    }
}
