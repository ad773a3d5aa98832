/*
 * Answers coordinator lookups from nodes joining the group. The thread accepts one connection at a
 * time on the endpoint's server socket and reads a single filtered packet. For a REQ_COORDINATOR
 * request it writes back a COORDINATOR packet addressed to the requester's source, carrying
 * FailureDetector's current coordinator. Each socket is closed after its one exchange, whatever
 * the outcome.
 */
package oracle.ias.cache.group;

import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.SocketException;

/**
  A thread to listen for new nodes joining the group.
*/

class NodeListener extends Thread implements ServerSocketHandler {
  /** Anyone may connect here, so only a coordinator request (a packet and its source address) is read. */
  static final ObjectInputFilter FILTER = ObjectInputFilter.Config.createFilter(
    "maxdepth=10;maxrefs=100;maxarray=65536;"
    + "oracle.ias.cache.group.Packet;oracle.ias.cache.group.Address;"
    + "java.net.InetAddress;java.net.Inet4Address;java.net.Inet6Address;!*");
  /**
   * Checked only at the top of each loop pass, so clearing it takes effect only after a pending
   * accept returns or throws.
   */
  boolean run;
  ServerSocketEndPoint ssep;

  /**
    Class constructor.
    @param ssep ServerSocketEndPoint to listen to.
  */
  public NodeListener(ServerSocketEndPoint ssep) {
    this.run = true;
    this.ssep = ssep;
    this.setName("Node Listener");
    this.setDaemon(true);
  }
  public void run() {
    ObjectOutputStream oos;
    while(run==true) {
      Packet pkt = null;
      Socket s = null;
      try {
        if (ssep.ss != null) {
          s = ssep.ss.accept();
          // The output stream is created first because its constructor writes the stream header,
          // which the peer's ObjectInputStream constructor blocks waiting for.
          oos = new ObjectOutputStream(s.getOutputStream());
          ObjectInputStream ois = new ObjectInputStream(s.getInputStream());
          // The filter must be set before readObject. A class outside the allow-list makes the
          // read throw, and that is caught by the generic exception handler below.
          ois.setObjectInputFilter(FILTER);
          pkt = (Packet)ois.readObject();
          if (pkt.type==Packet.REQ_COORDINATOR) {
            oos.writeObject(new Packet(Packet.COORDINATOR, Packet.NORMAL, Transport.getLocalAddress(), pkt.source, FailureDetector.getCoordinator()));
            oos.flush();
          }
          else if(GroupCommunication.shouldLog(GroupCommunication.ERROR)){
            GroupCommunication.log("Invalid Packet Type!");
          }
        }
      }catch(SocketException e) {
        if(GroupCommunication.shouldLog(GroupCommunication.INFO)){
          GroupCommunication.log("Got socket exception.", e);
        }
      }catch(Exception e) {
        if(GroupCommunication.shouldLog(GroupCommunication.ERROR)){
          GroupCommunication.log("NodeListener exception.", e);
        }
      }finally {
     	if(s != null) {
     	  try{
     		s.close();
     	    s = null;
     	  }catch(Exception e) {}
     	}
      }
    }
  }
  public void stopit() {
    this.run = false;
  }

}
