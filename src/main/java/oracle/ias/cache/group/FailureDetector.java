package oracle.ias.cache.group;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 *  This class is in charge of detecting and initiating the handling of node failures in the group.
 * The coordinator removes the failed node from the system group, and the
 * registered message queues are notified of the failure.
 */

public class FailureDetector {

  static byte[]   lock = new byte[0];
  static Address  coordinator;
  static Vector   members;

  static void setCoordinator(Address coord) {
    synchronized (lock) {
      coordinator = coord;
      members = null;
    }
  }

  static Address getCoordinator() {
    synchronized (lock) {
      return coordinator;
    }
  }

  static Address electNewCoordinator() throws GroupException {
    Address coord = null;

    synchronized (lock) {
      // get the first member that is us or has an opened socket connection to us to be the new coordinator
      for (int i=0;  i<members.size(); i++)
        if ((members.elementAt(i) != null) &&
            (Transport.isMyself(coord = (Address)members.elementAt(i)) ||
             Transport.getEndPointList().containsKey(coord))) break;
    }

    if (coord == null) throw new GroupException(GroupCommunication.EXP_GRP_INTERNAL);

    coordinator = coord;

    return (coord);
  }

  static Address electNewNodeListener(Address failed) throws GroupException {

    synchronized (lock) {
      for (int i=0; i<members.size(); i++) {
        Address tmpAddr = (Address)members.elementAt(i);
        if(tmpAddr != null && (tmpAddr.equals(failed) == false))  {
          if(Transport.getLocalAddress().ip.equals(tmpAddr.ip) == true) return(Address)members.elementAt(i);
        }
      }
      return  null;
    }
  }

  static void failureDetected(Address failed) throws InterruptedException {
    View lastView=null;
    boolean isCoordinator = false;

    try {
         GroupManager.getLatestViewInfoRWLock(GroupManager.SYSTEM_GROUP).acquireReadLock();
        try {
        lastView = GroupManager.getLatestViewInfo(GroupManager.SYSTEM_GROUP).getView();
        //copy the members of the view into a local vector 'members'.
        //this vector will be decimated everytime we observe a failure (we replace the crashed member by a null value)
        //This vector will be used to guarantee that the next coordinator is returned by electNewCoordinator(),
        //so that other nodes will elect the same node when their coordinator fails
        } finally {
         GroupManager.getLatestViewInfoRWLock(GroupManager.SYSTEM_GROUP).releaseReadLock();
        }
        synchronized (lock) {
        if (members == null) members = (Vector)lastView.getMembers().clone();
        int posFailed = members.indexOf(failed);
        if (  posFailed >= 0 && posFailed < members.size())
          members.setElementAt(null, posFailed);
          }
        Transport.removeEndPoint(failed);

        isCoordinator = Transport.isMyself(getCoordinator());

        if (isCoordinator) {
          processFailure(failed);
        }
        // the failed node was the coordinator: elect a new one and handle the failure if it is us
        if ((isCoordinator == false) &&  failed.equals(FailureDetector.getCoordinator()) &&
            (Transport.isMyself(FailureDetector.electNewCoordinator()) == true))  {

            processFailure(failed);
            isCoordinator = true;
        }

    }
    catch (Exception e) { if(GroupCommunication.shouldLog(GroupCommunication.ERROR)) GroupCommunication.log("Can NOT handle the failure of " + failed, e); }

    // whether you are or you are not the new coordinator, A notification must be sent to the application...

    for (Enumeration dl = Transport.receivingQList.elements(); dl.hasMoreElements(); ) {
        MessageQueue msgQueue = (MessageQueue)dl.nextElement();
      msgQueue.enqueue(new GroupMessage(2, new FailureDetected(failed)));
    }
  }

  static void processFailure(Address failed) throws GroupException, IOException, InterruptedException {
      GroupManager.leaveGroup(GroupManager.SYSTEM_GROUP,failed);
  }

} //end class FailureDetector...
