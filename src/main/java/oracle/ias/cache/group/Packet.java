package oracle.ias.cache.group;

import java.io.Serializable;
import java.util.Vector;

/**
  The packet class used for sending.
*/
public class Packet implements Serializable {
  /**
    Requests the coordinator info from the node listener.
  */
  public static final int REQ_COORDINATOR = 1;
  /**
    Coordinator info reply from the node listener.
  */
  public static final int COORDINATOR = 2;
  /**
    Registers a new member with the coordinator.
  */
  public static final int REGISTER = 3;
  /**
    New view, notifies members of who is in the group and their position in the
    list.
  */
  public static final int NEW_VIEW = 4;
  /**
    Indicates a member is ready.
  */
  public static final int READY = 5;
  /**
    Opens a connection.
  */
  public static final int OPEN_CONNECTION = 6;
  /**
    Failure event has occured (dead node detected).
  */
  public static final int FAILURE_DETECTED = 7;
  /**
    Used in failure recovery, a surviving member is nominated to be the next
    coordinator.
  */
  public static final int NEW_COORDINATOR = 8;
  /**
    Tells a member to become the node listener.
  */
  public static final int BECOME_NODELISTENER = 9;
  /**
    Query to see if a member is still alive.
  */
  public static final int PING = 10;
  /**
    Reply to a ping.
  */
  public static final int PING_ACK = 11;
  /**
    Packet to be forwarded (Reliable Broadcast Protocol).
  */
  public static final int FORWARD = 13;
  /**
    Packet to be delivered (Reliable Broadcast Protocol).
  */
  public static final int DELIVER = 14;
  /**
    Flush (Reliable Broadcast Protocol).
  */
  public static final int FLUSH = 15;
  /**
    Flush Over (Reliable Broadcast Protocol).
  */
  public static final int FLUSHOVER = 16;
  /**
    User message (Reliable Broadcast Protocol).
  */
  public static final int USER_MSG = 17;
  /**
    Terminate current connection.
  */
  public static final int TERM = 20;
  /**
    Acknowledgement packet.
  */
  public static final int ACK = 21;
  /**
    Kill node instance.
  */
  public static final int KILL = 22;

  /**
    Initial packet attribute flag.
  */
  public static final int NORMAL = 0;
  /**
    Atomic packet attribute. This flag is indicated by setting the least
    significant bit (bit 0) of the packet attribute field.
  */
  public static final int ATOMIC = 1;
  /**
    Total order packet. This flag is indicated by setting the second lowest
    bit (bit 1) of the packet attribute field.
  */
  public static final int TOTAL = 2;

  int type;
  int attribute;
  int vid;
  int receiverIndex;
  int receiverPosition;
  int senderIndex;
  long serialNumber;
  boolean fromMyself;

  long gSequenceNumber;
  Vector receiveVector;
  Vector unDeliverableMsgList;
  long receivedTONumber;

  Address source;
  Serializable destination;
  Serializable message;
  boolean nodecast;
  long size;
  public static final long HEADER_SIZE = 128L;

  static byte[] c_lock = new byte[0];
  static long counter = 0L;
  static byte[] to_lock = new byte[0];
  static long to_counter = 0L;
  static byte[] seq_lock = new byte[0];
  static long sequencer = -1L;

  /**
    Class constructor.
    @param dst Destination address or alias to send the packet to.
    @param msg Message to send.
    @exception GroupException Exception while creating the Packet.
  */
  public Packet(Object dst, Serializable msg) throws GroupException {
    this(NORMAL, dst, msg);
  }

  /**
    Class constructor.
    @param attr Attribute for the packet. Should be ATOMIC or NORMAL.
    @param dst Destination address or alias to send the packet to.
    @param msg Message to send.
    @exception GroupException Exception while creating the Packet.
   */
  public Packet(int attr, Object dst, Serializable msg) throws GroupException {
    this(Packet.USER_MSG, attr, Transport.ssep.addr, (Serializable)dst, msg);
  }

  Packet(int t, int attr, Address src, Serializable dst, Serializable msg) throws GroupException{
    if (t==Packet.USER_MSG && (! (dst instanceof Address) && ! (dst instanceof String))) {
      throw new GroupException(GroupCommunication.EXP_GRP_INVALIDADDR);
    }
    this.destination = dst;
    this.type = t;
    this.attribute = attr;
    if ((this.attribute & Packet.ATOMIC)!=0) {
      synchronized(c_lock) {
        ++counter;
        this.serialNumber = counter;
      }
    }
    else if ((this.attribute & Packet.TOTAL)!=0) {
      synchronized(to_lock) {
        --to_counter;
        this.serialNumber = to_counter;
      }
    }
    else {
      this.serialNumber = 0L;
    }
    this.source = src;
    this.message = msg;
    this.vid = -1;
    this.senderIndex = -1;
    this.receiverIndex = -1;
    this.fromMyself = false;

    this.gSequenceNumber = -1L;
    this.receiveVector=null;
    this.unDeliverableMsgList=null;
    this.receivedTONumber=-1;
    this.nodecast = false;
    this.size = HEADER_SIZE;
  }

  /**
    Gets the packet's attribute.
    @return the packet's attribute.
  */
  public int getAttributes() {
    return this.attribute;
  }

  /**
    Gets the source address of this packet (the address of the sender).
    @return the source address of this packet.
  */
  public Object getSourceAddress() {
    return this.source;
  }

  /**
    Gets the destination of the packet.
    @return the destination address of the packet.
  */
  public Object getDestinationAddress() {
    return this.destination;
  }

  /**
    Gets original message sent by the sender. The receiver must cast the
    object appropriately.
    @return the original message.
  */
  public Serializable getMessage() {
    return this.message;
  }

  /**
    Returns true if the packet is from the current member and is being looped
    back.
    @return true if the packet is from the current member.
  */
  public boolean isFromMyself() {
    return this.fromMyself;
  }

  /**
    Gets an identifier associated with the current view.
    @return the view Id.
  */
  public int getVid() {
    return this.vid;
  }

  /**
    Gets the receiver index.
    @return the receiver index (position within this view).
  */
  public int getReceiverIndex() {
    return this.receiverIndex;
  }

  /**
    Sets the sender index.
    @param senderIndex sender index (position within this view).
  */
  public void setSenderIndex(int senderIndex) {
    this.senderIndex = senderIndex;
  }

  /**
    Gets the sender index.
    @return the sender index (position within this view).
  */
  public int getSenderIndex(){
    return this.senderIndex;
  }

  /**
    Gets the sender position.
    @return the sender position.
  */
  public int getSenderPosition(){
    return this.source.getPosition();
  }

  /**
    Gets the receiver position.
    @return the receiver position.
  */
  public int getReceiverPosition(){
    return this.receiverPosition;
  }

  /**
    Query to check if this is an atomic delivery packet.
    @return true if this is an atomic delivery packet.
  */
  public boolean isAtomic() {
    return (this.attribute & Packet.ATOMIC)!=0;
  }

  /**
    Query to check if this is a total order delivery packet.
    @return true if this is a total order delivery packet.
  */
  public boolean isTotal() {
    return (this.attribute & Packet.TOTAL)!=0;
  }

  long getSerialNumber() {
    return this.serialNumber;
  }

  static long getSequencer() {
    synchronized(seq_lock) {
      return sequencer;
    }
  }

  static void setSequencer(long seq) {
    synchronized(seq_lock) {
      sequencer = seq;
    }
  }

  static long incSequencer() {
    synchronized(seq_lock) {
      return ++sequencer;
    }
  }

  void setSequenceNumber(long seq) {
    this.gSequenceNumber=seq;
  }

  long getSequenceNumber() {
    return this.gSequenceNumber;
  }

  void setUnDeliverableMsgList(Vector l) {
    if(l!= null) {
      unDeliverableMsgList = l;
    }
  }

  Vector getUnDeliverableMsgList() {
    return unDeliverableMsgList;
  }

  synchronized void setReceiveVector(Vector l) {
    receiveVector = l;
  }

  synchronized void setReceiveArray(long[] l) {
    if(l== null) {
    	receiveVector = null;
    	return;
    }
    receiveVector = new Vector();
    if(l!= null) {
      for(int i=0; i<l.length;i++) {
        receiveVector.addElement(new Long(l[i]));
      }
    }
  }

  synchronized Vector getReceiveVector() {
    return receiveVector;
  }

  /**
    Get the receive array.
    @return The receive array or null if it has no been set.
  */
  public synchronized long[] getReceiveArray() {
    if(receiveVector == null) return null;
    long[] retL = new long[receiveVector.size()];

    for(int i=0; i<receiveVector.size();i++) {
    	retL[i] = ((Long)receiveVector.elementAt(i)).longValue();
    }
    return retL;
  }

  long getReceivedTONumber() {
    return this.receivedTONumber;
  }

  void setReceivedTONumber(long no) {
    this.receivedTONumber = no;
  }

  /**
    Prints a description of this packet.
    @return the description of this packet.
  */
  public String toString() {
    return new String("type="+type+" attr="+attribute+" source="+source+" destination="+destination+" message="+message+" vid="+vid+" receiver-index="+receiverIndex+" sender-index="+senderIndex+" fromMyself="+fromMyself+" serialNumber="+serialNumber+" gSequenceNumber="+gSequenceNumber);
  }

  /**
    Dumps a description of this packet in the group's log file.
  */
  public synchronized void dump() {
    try{
      GroupCommunication.log("\nPacket="+this.toString());
      if(this.receiveVector != null) {
        GroupCommunication.log("ReceiveVector="+this.receiveVector);
      }
      else {
        GroupCommunication.log("Packet.ReceiveVector is null.");
      }
      if(this.unDeliverableMsgList != null) {
        GroupCommunication.log("unDeliverableMsgList="+this.unDeliverableMsgList);
      }
      else {
        GroupCommunication.log("Packet.unDeliverableMsgList is null.");
      }
      GroupCommunication.log("receivedTONumber="+this.receivedTONumber);
      GroupCommunication.log("\n");
    }catch(Exception e){}
  }

  void setNodeCast(boolean nc) {
    nodecast = nc;
  }

  boolean getNodeCast() {
    return nodecast;
  }

  void setSize(long size) {
    this.size = size + HEADER_SIZE;
  }

  long getSize() {
    if(this.size <= HEADER_SIZE) {
      this.size = 2*HEADER_SIZE;
    }
    return this.size;
  }

  protected Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  public boolean equals(Object obj) {
    if(obj == null) return false;
    Packet p = (Packet)obj;
   	if(this.serialNumber == p.serialNumber &&
   	   this.gSequenceNumber == p.gSequenceNumber &&
   	   this.source.equals(p.source)) return true;
   	return false;
  }

  public int compareTo(Object obj) {
    Packet msg = (Packet)obj;
    if(this.serialNumber == msg.serialNumber &&
   	   this.gSequenceNumber == msg.gSequenceNumber &&
   	   this.source.equals(msg.source)) return 0;
    if(this.gSequenceNumber > msg.gSequenceNumber) return 1;
    return -1; // smaller
  }

  public void clear() {
    receiveVector= null;
    unDeliverableMsgList = null;
    source = null;
    destination = null;
    message = null;
  }
}
