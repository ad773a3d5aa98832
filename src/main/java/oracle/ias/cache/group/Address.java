package oracle.ias.cache.group;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

/** Defines a class to represent a node's address.<p>
 *
 *  This class represents the address of a node in a distributed system.<br>
 *  An address consists of an IP address and a port number.<br>
 *
 *  This address can also be associated with a tag. The tag will be ignored
 *  when comparing this address to another address.<br>
 *  For example <code>isAlive</code> will not compare the tag when looking
 *  for an address in the <code>View</code>.
 *
 */
public class Address implements Serializable
{
    InetAddress ip;
    int         port;
    int         position;
    long        uid;
    long        timeStamp = 0;
    Serializable  tag = null;

    static long g_uid = 0;
    static byte[] guid_lock = new byte[0];

    transient int       code = 0;

    /**
     * Creates a new <code>Address</code> instance from an <code>InetAddress</code> and
     * a port number. The position in the view and the uid are set when we join a group.
     */
    public Address(InetAddress ip, int port)
    {
        this.ip       = ip;
        this.port     = port;
        this.position = -1;
    }

    /**
     * Creates a new <code>Address</code> instance from an <code>InetAddress</code>, a port number
     * and a tag. The position in the view and the uid are set when we join a group.
     */
    public Address(InetAddress ip, int port, Serializable tag)
    {
        this.ip       = ip;
        this.port     = port;
        this.tag      = tag;
        this.position = -1;
    }

    /**
     * Creates a new <code>Address</code> instance for a port number using
     * the local IP address. The position in the view and the uid are set
     * when we join a group.
     */
    public Address(int port)
    {
        try
        {
            this.ip   = InetAddress.getLocalHost();

            this.port     = port;
            this.position = -1;
        }
        catch (UnknownHostException e)
        {
            if (GroupCommunication.shouldLog(GroupCommunication.FATAL)) GroupCommunication.log("Can't get local host ", e);
        }
    }

    void setPosition(int pos)
    {
        this.position = pos;
    }

    /**
     * The position of this node in the view.
     */
    public int getPosition()
    {
        return position;
    }

    void setUid(long uid)
    {
        this.uid = uid;
    }

    /**
     * The UID associated to this node address.
     */
    public long getUid()
    {
        return uid;
    }

    /**
     * The timeStamp associated to this node address.
     */
    public long getTimeStamp()
    {
        return timeStamp;
    }

    /**
     * Sets the timeStamp associated to this node address.
     */
    public void setTimeStamp(long timeStamp)
    {
        this.timeStamp = timeStamp;
    }

    /**
     * Gets the tag associated with this address
     *
     * @return The tag associated with this address.
     */
    public Serializable getTag()
    {
        return tag;
    }

    /**
     * Sets the global UID associated to the local node.
     */
    static void setGUid(long uid)
    {
        synchronized (guid_lock)
        {
            g_uid = uid;
        }
    }

    /**
     * The global UID associated to the local node i.e.
     * the last UID affected to a node that joined a group.
     */
    static long getGUid()
    {
        synchronized (guid_lock)
        {
            return g_uid;
        }
    }

    /**
     * Increases the global UID associated to the local node.
     */
    static void incGUid()
    {
        synchronized (guid_lock)
        {
            g_uid++;
        }
    }

    public String toString()
    {
        return new String("IP=" + ip.getHostAddress() + " Port=" + port + " Position=" + position + " Uid=" + uid + " Tag=" + tag);
    }

    public String getString()
    {
        return new String(ip.getHostAddress() + ":" + port);
    }

    public String getIPString()
    {
        return new String(ip.getHostAddress());
    }

    public boolean equals(Object o)
    {
        if (o == null) return false;

        Address addr = (Address)o;

        if (ip.equals(addr.ip) == true && addr.port == port)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public int hashCode()
    {
        if (code == 0) code = ip.hashCode() + port;
        return code;
    }

} // end class Address...
