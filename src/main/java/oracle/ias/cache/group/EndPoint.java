/*
 * Holds one connection to a peer node: its Address, the socket with its object streams, and the
 * Receiver thread that reads them. close stops that Receiver, then closes the input stream, the
 * output stream and the socket, ignoring any exception; finalize calls close.
 */
package oracle.ias.cache.group;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

public class EndPoint
{
    Address            addr;
    Socket             s;
    ObjectInputStream  ois;
    ObjectOutputStream oos;
    Receiver           handler;
    byte[]             lock;
    long               counter;

    EndPoint(Address addr, Socket s, ObjectInputStream ois, ObjectOutputStream oos)
    {
        this.addr    = addr;
        this.s       = s;
        this.ois     = ois;
        this.oos     = oos;
        this.lock    = new byte[0];
        this.counter = 0;
    }

    public String toString()
    {
        return new String("address =" + addr + " socket =" + s );
    }

    public void close()
    {
        try
        {
            // The constructor never sets handler, so it stays null until a Receiver is attached;
            // close still works on an endpoint that never started reading.
            if (handler != null) handler.stopit(); // stop the receiver thread
            ois.close();
            oos.close();
            s.close();
        }
        catch (Exception e) {}
    };

    public void finalize()
    {
        close();
    }

    void dump()
    {
        GroupCommunication.log("--- EndPoint Dump ---");
        GroupCommunication.log(toString());
        GroupCommunication.log(" Receiver=" + handler + ", isAlive=" + handler.isAlive());
    }


} // end class Endpoint...
