package oracle.ias.cache.group;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Transport {

  /**number of attempts to connect to coordinator*/
  public static int DEFAULT_COORD_ATTEMPTS = 6;

  public static  int CLEAN_INTERVAL = 1048576;

  /**the address list*/
  static Vector addrList = new Vector();

  /**the end point list: (Address) addr -> (EndPoint) ep*/
  static   Hashtable endPointList = new Hashtable();

  /**Identify the server socket end point of this agent*/
  static ServerSocketEndPoint ssep;

  /**the node listener thread*/
  static ServerSocketEndPoint nlistener=null;

  /**used for receiving packet.*/
  static Hashtable receivingQList = new Hashtable();

  static InetAddress localHost = null;

  static final String TGNAME = new String("ReceiverThreadGroup");

  static ThreadGroup tg = new ThreadGroup(TGNAME);

  static boolean initializing = true;

  static boolean terminated = false;

  static AsyncQueue asQ = null;
  static Sender sender = null;

  static void dump(){
    GroupCommunication.log("--- Start dumping Transport Layer---");
    if(asQ != null)
      asQ.dump();
    if(nlistener!=null)
      nlistener.dump();
    if(ssep != null)
      ssep.dump();
    if(endPointList != null) {
      for(Enumeration e=endPointList.elements();e.hasMoreElements();){
        EndPoint ep = (EndPoint)e.nextElement();
        ep.dump();
      }
    }
    GroupCommunication.log("--- End dumping Transport Layer---");
  }

  public static void init(Vector addresses, boolean asCoord)
  throws GroupException, InterruptedException {
	  init(addresses, asCoord, null);
  }
  
  public static void init(Vector addresses, boolean asCoord, Serializable userData)
  throws GroupException, InterruptedException {
    boolean connected = false;
    int retry = 0;

    // Initialization
    initializing = true;
    terminated = false;
    try {
      localHost = InetAddress.getLocalHost();
    } catch(Exception e) {
      throw new GroupException(GroupCommunication.EXP_GRP_NOLOCALHOST + e.toString());
    }

    if (sender==null) {
      asQ = new AsyncQueue();
      sender = new Sender(asQ);
      sender.start();
    }

    // (1) initialize Server Socket
    ssinit(0, userData);

    // IMPORTANT NOTICE: assume when a process starts, the list of addresses it receives are all correct
    // if the new address clashes with one in the list, take another one before releasing the first
    if(addresses.contains(ssep.addr)) {
      ServerSocketEndPoint oldSsep = ssep;
      ssinit(0, userData);
      oldSsep.close();
    }

    // (2) if this agent is Coordinator then
    if(asCoord){
      // initialize node listener process and initialize the group
      nlinit(addresses);

      //update Failure Detector's coordinator value to be 'myself'
      FailureDetector.setCoordinator(ssep.addr);
      ssep.addr.setPosition(0);
      ssep.addr.setUid(0);
      ssep.addr.setTimeStamp(System.currentTimeMillis());
      //initialize the view
      GroupManager.initView(null);
    }  else {
      // connect to the coordinator
      // get coordinator info from other agent in addresses
      for(Enumeration e= addresses.elements();e.hasMoreElements() && !connected;) {
        connected = connect((Address)e.nextElement());
      }
      // if fail to connect then be a coordinator
      if(!connected) {
        try{
          // start the node listener
          nlinit(addresses);
          //update FD's coordinator value to be 'myself'
          FailureDetector.setCoordinator(ssep.addr);
          ssep.addr.setPosition(0);
          ssep.addr.setUid(0);
          ssep.addr.setTimeStamp(System.currentTimeMillis());
          //initial view info
          GroupManager.initView(null);
        }catch(Exception e1) {
          for(Enumeration e= addresses.elements();e.hasMoreElements() && !connected;) {
            connected = connect((Address)e.nextElement());
          }
          // neither a coordinator nor a coordinator of our own: no view, so init fails
          if(!connected)
            throw new GroupException(GroupCommunication.EXP_GRP_BASE + e1.toString(), e1);
        }
      }
      // if successfully connected to coordinator then join the group
      // potential race condition here
      // if only one process to connect to another node, and the target is not running,
      // then we may go there by mistake.
      // Now, I will check it, if another agent of this host is already in the view, then don't call nlinit()
      if(connected) {
        boolean found = false;
        GroupManager.getCurrentViewInfoRWLock(GroupManager.SYSTEM_GROUP).acquireReadLock();
        Vector members =  GroupManager.getCurrentViewInfo(GroupManager.SYSTEM_GROUP).getView().getMembers();
        GroupManager.getCurrentViewInfoRWLock(GroupManager.SYSTEM_GROUP).releaseReadLock();
        for(Enumeration e = members.elements();e.hasMoreElements();) {
          Address adr = (Address)e.nextElement();
          if (!isMyself(adr) && adr.ip.equals(localHost)) {
            found = true;
            break;
          }
        }
        if (found==false)
          nlinit(addresses);
      }
    }

    // Start ServerSocketReceiver thread
    ssep.handler = new ServerSocketReceiver(ssep);
    ssep.handler.start();
    initializing = false;
  }

  /**synchronously initializes the ServerSocket using port and userData*/
  static void ssinit(int port, Serializable userData) throws GroupException {
    try {
      ServerSocket ss = new ServerSocket(port);
      Address addr = new Address(InetAddress.getLocalHost(), ss.getLocalPort(), userData);
      ssep = new ServerSocketEndPoint(addr, ss);
      addrList.addElement(addr);
    } catch(BindException e) {
      throw new GroupException(GroupCommunication.EXP_GRP_PORTINUSE);
    } catch(Exception e) {
      if(GroupCommunication.shouldLog(GroupCommunication.FATAL)) {
        GroupCommunication.log("Transport initialization failed.",e);
      }
      throw new GroupException(GroupCommunication.EXP_GRP_SOCKETINITFAIL,e);
    }
  }


  /**initializing the node listener thread, given each agent in addresses, take
     the first one on the local host, then start a node listener
   process on its port
  */
  static void nlinit(Vector addresses) throws GroupException {
    boolean succeeded = false;
    boolean first = false;
    for(Enumeration e=addresses.elements();e.hasMoreElements() && succeeded==false;) {
      Address addr = (Address)e.nextElement();
      try {
        if(addr.ip.equals(localHost)) {
          first = true;
          // try to start a node listener process on addr.
          try {
            nlinit(addr.port);
            succeeded = true;
          } catch (Exception ex) {
            throw new GroupException(GroupCommunication.EXP_GRP_PORTINUSE);
          }
        }
      } catch (GroupException ge) {
        throw ge;
      } catch(Exception ex) {
        throw new GroupException(GroupCommunication.EXP_GRP_BASE +  ex.toString(),ex);
      }
    }
  }

  /**Initializing the node listener process at specified port
  */
  static void nlinit(int port) throws GroupException {
    try{
      ServerSocket ss = new ServerSocket(port);
      Address addr = new Address(InetAddress.getLocalHost(), ss.getLocalPort());
      nlistener = new ServerSocketEndPoint(addr,ss);
      nlistener.handler = new NodeListener(nlistener);
      nlistener.handler.start();
    } catch(BindException e) {
      throw new GroupException(GroupCommunication.EXP_GRP_PORTINUSE);
    } catch(Exception e) {
      if(GroupCommunication.shouldLog(GroupCommunication.FATAL)) {
        GroupCommunication.log("Transport initialization failed.",e);
      }
      throw new GroupException(GroupCommunication.EXP_GRP_SOCKETINITFAIL,e);
    }
  }

  /**given the address vector, find empty spot in the group position list*/
  static  int findEmptySlot(Vector addresses) throws GroupException {
    if (addresses == null)
      throw new GroupException(GroupCommunication.EXP_GRP_INTERNAL + GroupCommunication.EXP_GRP_INVALIDPAR);
    //(1) Set up boolean array with the used entries
    BitSet usedbs = new BitSet();
    for(int i=0;i<addresses.size();i++)
      usedbs.set(((Address)addresses.elementAt(i)).getPosition());

    //(2) find the free entry in the boolean array
    for(int i=0;i<addresses.size();i++)
      if(!usedbs.get(i))
        return i;
    return addresses.size();
  }


  /**Try to connect to one of the group agent in the list*/
  static boolean connect(Address ownerAddr) {
    Socket coordsocket = null;
    ObjectOutputStream oos = null;
    ObjectInputStream  ois = null;
    Socket sock = null;
    boolean connected = false;
    Packet syncPacket = null;
    int retry = 0;
    Vector addrs = getAddrList();

    try{
      // CONNECT TO OWNER AND GET COORD INFO
      // PHASE 1: get Coordinator information from the Owner
      //   a) create a socket connection to the owner
      //   b) create the oos, ois
      //   c) send a Packet of Type CoordInfo
      //   d) get the Address of the Coordinator from the response message
      coordsocket = new Socket(ownerAddr.ip,ownerAddr.port);
      oos = new ObjectOutputStream(coordsocket.getOutputStream());
      ois = new ObjectInputStream(coordsocket.getInputStream());
      //send a packet especially constructed for asking the coordinator
      Packet sendpacket = new Packet(Packet.REQ_COORDINATOR, Packet.NORMAL, ssep.addr, null, null);
      oos.writeObject(sendpacket);
      oos.flush();
      syncPacket=(Packet)ois.readObject();
      if(syncPacket==null)
        throw new GroupException(GroupCommunication.EXP_GRP_INTERNAL + GroupCommunication.EXP_GRP_REPLYISNULL);
      // close this connection.
      try{
        coordsocket.close();
      } catch(Exception e) {
      }


      // PHASE 2: connect to coordinator , send JOIN and get initial viewinfo
      //   a) create connection to Coordinator's address
      //   b) create oos, ois
      //   c) send a Packet with type JOIN to Coordinator
      //   d) get the "View" from the response pkt and setup other addresses accordingly

      Address coord = (Address) syncPacket.message;

      FailureDetector.setCoordinator(coord);

      coordsocket = new Socket(coord.ip,coord.port);
      oos = new ObjectOutputStream(coordsocket.getOutputStream());
      ois = new ObjectInputStream(coordsocket.getInputStream());
      EndPoint ep = new EndPoint(coord,coordsocket,ois,oos);
      endPointList.put(coord,ep);
      sendpacket = new Packet(Packet.REGISTER, Packet.NORMAL, ssep.addr, null, null);
      ep.oos.writeObject(sendpacket);
      ep.oos.flush();
      syncPacket=(Packet)ep.ois.readObject();

      if(syncPacket == null)
        throw new GroupException(GroupCommunication.EXP_GRP_INTERNAL + GroupCommunication.EXP_GRP_REPLYISNULL);

      //update the address list
      Vector members = ((View)syncPacket.message).getMembers();
      addrList.removeAllElements();
      for(int i=0;i<members.size();i++) {
        addrList.addElement(members.elementAt(i));
      }

      //update ssep.addr and update address Guid's uid.
      Address addr = (Address)addrList.lastElement();

      //addr should be equal to ssep.addr when coming here
      if(addr.equals(ssep.addr)) {
        ssep.addr.setPosition(addr.getPosition());
        ssep.addr.setUid(addr.getUid());
        ssep.addr.setTimeStamp(addr.getTimeStamp());
        if(addr.getUid()>Address.getGUid()) {
          Address.setGUid(addr.getUid());
        }
      }
      else
        throw new GroupException(GroupCommunication.EXP_GRP_INTERNAL + GroupCommunication.EXP_GRP_INVALIDPAR);

      // PHASE 3: Connect with all the agents in the view by CiAmAlive protocol
      // and update endpoint accordingly
      if(addrList==null)
        throw new GroupException(GroupCommunication.EXP_GRP_INTERNAL + GroupCommunication.EXP_GRP_INVALIDPAR);

      sendpacket = new Packet(Packet.REGISTER,Packet.NORMAL,ssep.addr,GroupManager.SYSTEM_GROUP,null);

      // send the CiamAlive message to all the agent in the Current View
      // do this and put in HashTable  addr -> ep
      for(Enumeration e = addrList.elements();e.hasMoreElements();) {
        Address nextAddr = (Address) e.nextElement();
        if(isMyself(nextAddr) ||nextAddr.equals(FailureDetector.getCoordinator()))
          continue;
        try{
          coordsocket = null;
          coordsocket = new Socket(nextAddr.ip,nextAddr.port);
          oos = new ObjectOutputStream(coordsocket.getOutputStream());
          ois = new ObjectInputStream(coordsocket.getInputStream());
          ep = new EndPoint(nextAddr,coordsocket,ois,oos);
          oos.writeObject(sendpacket);
          oos.flush();
          Packet replypkt = (Packet)ois.readObject();
          ep.handler = new Receiver(ep);
          ep.handler.start();
          endPointList.put(nextAddr,ep);
        } catch(Exception ex) {
          //DO nothing but close the peer's socket if there is an exception
          // I don't want to throw an exception.
          try{ if(coordsocket != null) coordsocket.close(); } catch(Exception ee) {}
        }
      }// end of for
      //send the end view acknowledgement to the Coordinator
      sendpacket = new Packet(Packet.READY,Packet.NORMAL,ssep.addr,ownerAddr,null);
      ep = (EndPoint)endPointList.get(FailureDetector.getCoordinator());
      ep.oos.writeObject(sendpacket);
      ep.oos.flush();
      //We want to match views here so we do a readObject.
      Packet viewPkt = (Packet)ep.ois.readObject();
      if(viewPkt==null) {
        throw new GroupException(GroupCommunication.EXP_GRP_INTERNAL + GroupCommunication.EXP_GRP_REPLYISNULL);
      }

      //I can't just create a new receiver with the above ep. because the last packet is still in the channel.
      // and it will mess up the receiver...
      //Create a receiver handler for the coordinator

      //the View's members make the address list
      Vector members1 = ((View)viewPkt.message).getMembers();
      addrList.removeAllElements();

      for(int i=0;i<members1.size();i++) {
        addrList.addElement(members1.elementAt(i));
        //I don't need to add into the endpoint here without connecting them
      }

      GroupManager.initView((View)viewPkt.message);
      ep.handler = new Receiver(ep);
      ep.handler.start();
      GroupManager.flush(viewPkt);
      connected = true;
    } catch(Exception e) {
      // this attempt failed: close its connections, drop the end points and coordinator it
      // registered and give the address list back as it was
      try{ coordsocket.close(); } catch(Exception ee) {}
      for(Enumeration en = endPointList.elements();en.hasMoreElements();)
        ((EndPoint)en.nextElement()).close();
      endPointList.clear();
      setAddrList(addrs);
      FailureDetector.setCoordinator(null);
    } // end of trying to connect to a owner process
    return connected;
  }

  /**function to cutoff this transport layer with the rest of agents*/
  public static void term() {
    terminated = true;
    // stop the asynchronous sender
    if (sender!=null) {
      sender.stopit();
      sender = null;
      asQ = null;
    }
    receivingQList.clear();
    if(nlistener!=null)  try{ nlistener.close(); } catch (Exception e){
      if(GroupCommunication.shouldLog(GroupCommunication.ERROR))
        GroupCommunication.log( "Can't close the Node Listener." + e);
    }
    try{
      // shut down message to the system group
      multicast(new Packet(Packet.TERM,Packet.NORMAL,ssep.addr,GroupManager.SYSTEM_GROUP,null), true);
      Thread.currentThread().sleep(600);
    }catch (Exception e) {}

    // close the endpoint list, and try to join them
    for(Enumeration e=endPointList.elements();e.hasMoreElements();){
      try{
        EndPoint ep = (EndPoint)e.nextElement();
        ep.close();
        ep.handler.join(2000);
      }catch (Exception ee) {}
    }

    //close the ServerSocketEndPoint
    try{ ssep.close(); } catch (Exception e) {}

    endPointList.clear();
    addrList.removeAllElements();
    receivingQList.clear();

  }

  public static void send(Packet p) throws GroupException, IOException, InterruptedException  {
    if (terminated)  {
      throw new GroupException(GroupCommunication.EXP_GRP_NOTINITIALIZED);
    }
    if (tg.equals(Thread.currentThread().getThreadGroup()) &&
       ((p.type==Packet.USER_MSG)||(p.type==Packet.PING_ACK)) ) {
      Job j = new Job(0,p);
      asQ.enqueue(j);
    } else {
      syncSend(p);
    }
  }

  /**send packet to destination:  need
   * dest, vid, msgid(?), rcvIndex, sndIndex
   * On the receiving side, needs
   * msgID
   * vid
   * rcvIndex --> senderAddr, senderPosition, i.e. address of the sender
   * sndIndex --> receiverAddr, receiverPosition
   */
  public static void syncSend(Packet p) throws GroupException, IOException,
	InterruptedException
  {
    boolean latestLocked = false;
    EndPoint ep = (EndPoint)endPointList.get((Address)p.destination);
    if(ep == null) {
      throw new GroupException(GroupCommunication.EXP_GRP_NOCONNECTION + p.destination);
    }

    MessageBuffer buf;

    GroupManager.getCurrentViewInfoRWLock(GroupManager.SYSTEM_GROUP).acquireReadLock();
    buf = GroupManager.getCurrentViewInfo(GroupManager.SYSTEM_GROUP).getMessageBuffer();
    GroupManager.getCurrentViewInfoRWLock(GroupManager.SYSTEM_GROUP).releaseReadLock();

    try {
      //  get the view id
      GroupManager.getLatestViewInfoRWLock(GroupManager.SYSTEM_GROUP).acquireReadLock();
      latestLocked = true;

      View vw = GroupManager.getLatestViewInfo(GroupManager.SYSTEM_GROUP).getView();
      p.vid = vw.getVid();
      p.receiverIndex = vw.getMembers().indexOf((Address)p.destination);
      p.receiverPosition = ((Address)p.destination).getPosition();
      p.senderIndex = vw.getMembers().indexOf(getLocalAddress());

      if(buf.updated()) {
        p.setReceiveArray(buf.getReceiveVector());
        p.setReceivedTONumber(buf.getReceivedTONumber());
      }

      synchronized(ep.lock) {
        ep.oos.writeObject(p);
        ep.oos.flush();
        ep.counter += p.getSize();
        if(ep.counter>=CLEAN_INTERVAL) {
          ep.oos.reset();
          ep.counter = 0;
        }
      }
    } finally {
      if (latestLocked==true) {
        GroupManager.getLatestViewInfoRWLock(GroupManager.SYSTEM_GROUP).releaseReadLock();
      }
    }
  }

  public static ReplyInfo sendTotalOrderedMsg(Packet p) throws GroupException, IOException,
	InterruptedException {
    if (terminated)  {
      throw new GroupException(GroupCommunication.EXP_GRP_NOTINITIALIZED);
    }
    if (tg.equals(Thread.currentThread().getThreadGroup())) {
      Job j = new Job(1,p);
      asQ.enqueue(j);
      return null;
    } else {
      return syncSendTotalOrderedMsg(p);
    }
  }

  /**
   * send totally ordered message to the coordinator
   * On the receiving side, needs
   * msgID
   * vid
   * rcvIndex --> senderAddr, senderPosition, i.e. address of the sender
   * sndIndex --> receiverAddr, receiverPosition
   */
  public static ReplyInfo syncSendTotalOrderedMsg(Packet p) throws GroupException, IOException,
	InterruptedException
  {
    boolean latestLocked = false;

    EndPoint ep = (EndPoint)endPointList.get(FailureDetector.getCoordinator());

    if (ep==null) {
      // the coordinator is this agent: multicast directly
      if (isMyself(FailureDetector.getCoordinator()))
        return multicastTotalOrderedMsg(p);
      else
        throw new GroupException(GroupCommunication.EXP_GRP_NOCONNECTION + FailureDetector.getCoordinator());
    }

    MessageBuffer buf;

    //  get the view id
    GroupManager.getCurrentViewInfoRWLock(GroupManager.SYSTEM_GROUP).acquireReadLock();
    buf = GroupManager.getCurrentViewInfo(GroupManager.SYSTEM_GROUP).getMessageBuffer();
    GroupManager.getCurrentViewInfoRWLock(GroupManager.SYSTEM_GROUP).releaseReadLock();
    try {
      GroupManager.getLatestViewInfoRWLock(GroupManager.SYSTEM_GROUP).acquireReadLock();
      latestLocked = true;
      View vw = GroupManager.getLatestViewInfo(GroupManager.SYSTEM_GROUP).getView();
      p.vid = vw.getVid();
      p.receiverIndex = vw.getMembers().indexOf(FailureDetector.getCoordinator());
      p.receiverPosition = FailureDetector.getCoordinator().getPosition();
      p.senderIndex = vw.getMembers().indexOf(getLocalAddress());
      buf.save(p);
      if(buf.updated()) {
        p.setReceiveArray(buf.getReceiveVector());
        p.setReceivedTONumber(buf.getReceivedTONumber());
      }
      synchronized(ep.lock) {
        ep.oos.writeObject(p);
        ep.oos.flush();
        ep.counter += p.getSize();
        if(ep.counter>=CLEAN_INTERVAL) {
          ep.oos.reset();
          ep.counter = 0;
        }
      }
      Vector addrs = vw.getMembers();
      return new ReplyInfo(vw);
    } finally {
      if (latestLocked==true) {
        GroupManager.getLatestViewInfoRWLock(GroupManager.SYSTEM_GROUP).releaseReadLock();
      }
    }
  }

  public static ReplyInfo multicast(Packet p) throws GroupException, IOException,
	InterruptedException {
    return multicast(p, false);
  }

  private static ReplyInfo multicast(Packet p, boolean skipTerminatedCheck) throws GroupException, IOException,
    InterruptedException
  {
    if ((terminated)&&(!skipTerminatedCheck)) {
      throw new GroupException(GroupCommunication.EXP_GRP_NOTINITIALIZED);
    }
    if (tg.equals(Thread.currentThread().getThreadGroup()) &&
      ((p.type==Packet.USER_MSG) || (p.type==Packet.PING) ||(p.type==Packet.TERM)) ) {
      Job j = new Job(2,p);
      asQ.enqueue(j);
      return null;
    } else {
      return syncMulticast(p);
    }
  }

  /**try to send to all the group members (in the packet) [message in view],
   * using the local ehandler array to send */
  public static ReplyInfo syncMulticast(Packet p) throws GroupException, IOException, InterruptedException {
    Object failedAddr = null;
    int index = 0;
    int epIndex = 0;
    ReplyInfo infoToMyself = null;
    boolean latestLocked = false;

    try {
      GroupManager.getLatestViewInfoRWLock(GroupManager.SYSTEM_GROUP).acquireReadLock();
      latestLocked = true;

      ViewInfo vwinfo = GroupManager.getLatestViewInfo((String)p.destination);
      View vw =  vwinfo.getView();

      p.vid = vw.getVid() ; // set this view's id
      p.senderIndex = vw.getMembers().indexOf(getLocalAddress());

      MessageBuffer buf = vwinfo.getMessageBuffer();

      if(buf.updated()) {
        p.setReceiveArray(buf.getReceiveVector());
        p.setReceivedTONumber(buf.getReceivedTONumber());
        buf.setUpdated(false);
      }

      //Vector addrList and Vector epList is not synchronized with each other

      Vector addrList = vw.getMembers();
      Vector epList = vwinfo.getEPList();

      if(addrList == null || epList == null)
        throw new GroupException(GroupCommunication.EXP_GRP_NOGROUPINFO);

      for(int i=0; i< addrList.size() ;i++) {
        p.receiverIndex = i;
        p.receiverPosition = ((Address)addrList.elementAt(i)).getPosition();
        if(!isMyself((Address)addrList.elementAt(i))) {
          if(epIndex >= epList.size()) {
            if(GroupCommunication.shouldLog(GroupCommunication.DEBUG))
              GroupCommunication.log("Warning, no connection to " + addrList.elementAt(i));
            epIndex ++;
            continue;
          }
          EndPoint ep = (EndPoint) epList.elementAt(epIndex);
          if(ep == null || ep.oos == null) {
            epIndex ++;
            continue;
          }
          synchronized(ep.lock) {
            try {
              ep.oos.writeObject(p);
              ep.oos.flush();
              ep.counter += p.getSize();
              if(ep.counter>=CLEAN_INTERVAL) {
                ep.oos.reset();
                ep.counter = 0;
              }
            } catch (Exception s) {
              if(GroupCommunication.shouldLog(GroupCommunication.DEBUG)) {
                GroupCommunication.log("Warning: Can't send msg from " + ssep.addr+ " to " + ep.addr
                  + " :" + s );
              }
            }
          }
          epIndex ++;
        } else {
          //nothing is sent to myself, the caller gets the reply info instead
          infoToMyself = new ReplyInfo(vw);
        }
      } // end of for, send the packet to all the members in the addrList
      return infoToMyself;
    } finally {
      if (latestLocked==true) {
        GroupManager.getLatestViewInfoRWLock(GroupManager.SYSTEM_GROUP).releaseReadLock();
      }
    }
  }

  public static synchronized ReplyInfo multicastTotalOrderedMsg(Packet p) throws GroupException, IOException,
  InterruptedException {
    if (terminated) {
      throw new GroupException(GroupCommunication.EXP_GRP_NOTINITIALIZED);
    }
    p.setSequenceNumber(Packet.incSequencer());
    if (tg.equals(Thread.currentThread().getThreadGroup())) {
      Job j = new Job(3,p);
      asQ.enqueue(j);
      return null;
    } else {
      return syncMulticastTotalOrderedMsg(p);
    }
  }

  /**try to send totally ordered message to all the group members (in the packet) [message in view],
   * using the local ehandler array to send */
  public static synchronized ReplyInfo syncMulticastTotalOrderedMsg(Packet p) throws GroupException, IOException, InterruptedException {
    Object failedAddr = null;
    int index = 0;
    int epIndex = 0;
    ReplyInfo infoToMyself = null;
    ViewInfo vwinfo = null;
    boolean latestLocked = false;

    try {
      View vw;
      MessageBuffer buf;
      Vector addrList;
      Vector epList;
      if (p.getVid()==-1) {
        //before passing up or down we need to tag its view id;
        GroupManager.getLatestViewInfoRWLock(GroupManager.SYSTEM_GROUP).acquireReadLock();
        latestLocked = true;

        vwinfo = GroupManager.getLatestViewInfo((String)p.destination);
        vw =  vwinfo.getView();
        p.vid = vw.getVid() ; // set this view's id
        p.senderIndex = vw.getMembers().indexOf(getLocalAddress());
        p.fromMyself = true;
        buf = vwinfo.getMessageBuffer();
        buf.save(p);
        Receiver.deliver(p,buf);

        if(buf.updated()) {
          p.setReceiveArray(buf.getReceiveVector());
          p.setReceivedTONumber(buf.getReceivedTONumber());
          buf.setUpdated(false);
        }

        addrList = vw.getMembers();
        epList = vwinfo.getEPList();
        if(addrList == null || epList == null)
          throw new GroupException(GroupCommunication.EXP_GRP_NOGROUPINFO);
      } else {
        GroupManager.getLatestViewInfoRWLock(GroupManager.SYSTEM_GROUP).acquireReadLock();
        latestLocked = true;

        vwinfo = GroupManager.getLatestViewInfo(GroupManager.SYSTEM_GROUP);
        vw =  vwinfo.getView();
        buf =  vwinfo.getMessageBuffer();

        //Vector addrList and Vector epList is not synchronized with each other
        // I should iterate over addrList only.
        addrList = vw.getMembers();
        epList = vwinfo.getEPList();
        ViewInfo targetViewInfo = GroupManager.getViewInfo(GroupManager.SYSTEM_GROUP, p.vid);
        if(targetViewInfo != null) {
          MessageBuffer mb = targetViewInfo.getMessageBuffer();
          mb.save(p);
        }

        if(addrList == null || epList == null)
          throw new GroupException(GroupCommunication.EXP_GRP_NOGROUPINFO);
      }
      // events or coords change the order of the addrList, epList has the same content
      // In order to send packets, I should iterate over addrList only.
      for(int i=0; i< addrList.size() ;i++) {
        p.receiverIndex = i;
        p.receiverPosition = ((Address)addrList.elementAt(i)).getPosition();
        if(!isMyself((Address)addrList.elementAt(i))) {
          if(epIndex >= epList.size()) {
            if(GroupCommunication.shouldLog(GroupCommunication.DEBUG))
              GroupCommunication.log("Warning, no connection to " + addrList.elementAt(i));
            epIndex ++;
            continue;
          }
          EndPoint ep = (EndPoint) epList.elementAt(epIndex);
          if(ep == null || ep.oos == null)  {
            epIndex ++;
            continue;
          }
          synchronized(ep.lock) {
            try {
              ep.oos.writeObject(p);
              ep.oos.flush();
              ep.counter += p.getSize();
              if(ep.counter>=CLEAN_INTERVAL) {
                ep.oos.reset();
                ep.counter = 0;
              }
            } catch (Exception s) {
              if(GroupCommunication.shouldLog(GroupCommunication.DEBUG)) {
                GroupCommunication.log("Warning: Can't send msg from " + ssep.addr + " to " + ep.addr
                                       + " :" + s );
              }
            }
          }
          epIndex ++;
        } else {
          //nothing is sent to myself, the caller gets the reply info instead
          infoToMyself = new ReplyInfo(vw);
        }
      } // end of for, send the packet to all the members in the addrList
      return infoToMyself;
    } finally {
      if (latestLocked==true) {
        GroupManager.getLatestViewInfoRWLock(GroupManager.SYSTEM_GROUP).releaseReadLock();
      }
    }
  }

  /**given a queue it will put the queue to the table
   */
  public static void registerReceivingQueue(String id, MessageQueue q) {
    receivingQList.put(id,q);
  }

  public static void deregisterReceivingQueue(String id, MessageQueue q) {
    receivingQList.remove(id);
  }

  static void removeAddress(Address addr) {
    if(addr !=null) {
      addrList.removeElement(addr);
      endPointList.remove(addr);
    }
  }

  static void removeEndPoint(Address addr) {
    if(addr != null){
      endPointList.remove(addr);
    }
  }

  static boolean isMyself(Address addr) {
    return ssep.addr.equals(addr);
  }

  static synchronized void setAddrList(Vector addresses) {
    addrList = new Vector();
    for(int i=0; i < addresses.size() ; i++) {
      addrList.addElement(addresses.elementAt(i));
    }
  }

  /**return a copy of the addrList*/
  static synchronized Vector getAddrList() {
    Vector list = new Vector();
    for(int i=0; i<addrList.size();i++) {
      list.addElement(addrList.elementAt(i));
    }
    return list;
  }

  static Hashtable getEndPointList() {
    return endPointList;
  }

  /**true if every end point in the list is set*/
  static synchronized boolean viewReady(Vector addrList) {
    for(Enumeration e = addrList.elements();e.hasMoreElements();){
      EndPoint ep = (EndPoint) e.nextElement();
      if(ep == null) return false;
    }
    return true;
  }

  static Address getLocalAddress() {
    return ssep.addr;
  }

  static void startNodeListener() throws GroupException {
    if (nlistener!=null) return;
    nlinit(GroupCommunication.dlist);
  }

  /** Check if the address addr is the Node Listener of its host in the View,
   * i.e. no member before it in the View has the same ip*/
  static boolean isNodeListener(View vw, Address addr) {
    boolean retval = true;
    Vector v = vw.getMembers();
    for (int i=0;i<v.size() && !addr.equals(v.elementAt(i)); i++)
      if (addr.ip.equals(((Address)v.elementAt(i)).ip)) {
        retval = false;
        break;
      }
    return retval;
  }

  static boolean isReady() {
    return !initializing;
  }

  static ThreadGroup getRTG() {
    return tg;
  }

  static void resetCleanInterval(int groupSize) {
    if (groupSize<=1) return;
    CLEAN_INTERVAL = Math.round(4096/(groupSize-1))*1024;
  }

  static boolean getTerminated() {
    return terminated;
  }
}
