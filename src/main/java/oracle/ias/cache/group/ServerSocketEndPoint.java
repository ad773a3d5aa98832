package oracle.ias.cache.group;

import java.net.ServerSocket;

/**
 * A listening end point: its address, its server socket and the thread serving it.
 */
public class ServerSocketEndPoint
{
    Address             addr;
    ServerSocket        ss;
    ServerSocketHandler handler;

    ServerSocketEndPoint(Address addr, ServerSocket ss)
    {
        this.addr    = addr;
        this.ss      = ss;
        this.handler = null;
    }

    public String toString()
    {
        return new String("address =" + addr + " serverSocket =" + ss );
    }

    public void close()
    {
        // stop the handler first, so it quits when accept() fails on the closed socket
        if (handler != null)
            handler.stopit();
        try
        {
            ss.close();
        }
        catch (Exception e) {}
    }

    void dump()
    {
        GroupCommunication.log("--- ServerSocketEndPoint Dump ---");
        GroupCommunication.log(toString());
        GroupCommunication.log(" Handler=" + handler);
    }

} // end class ServerSocketEndPoint...
