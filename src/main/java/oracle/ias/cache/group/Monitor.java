/*
 * Runs a daemon thread that wakes every 20 seconds: on the failure detector's coordinator it pings
 * the group, and elsewhere it checks when the coordinator last pinged. Each ping carries the
 * current message buffer's stable vector and received total-order number, and it clears the
 * buffer's updated flag. When counter is a multiple of FACTOR, including round 0, the coordinator
 * kills view members still left in pendingReply and then starts a new pendingReply from the ping's
 * reply view. gotReply removes members as they answer, and gotPinged refreshes lastPinged for
 * check.
 */
package oracle.ias.cache.group;

import java.io.IOException;
import java.util.Vector;

public class Monitor extends Thread
{
	/**
	 * One reply window is FACTOR rounds of SECONDS each, 15 * 20 = 300 seconds.
	 */
	final static int SECONDS=20;
	final static int FACTOR=15; 
	boolean work;
	byte[] long_lock = new byte[0];
	long   lastPinged;
	byte[] lock = new byte[0];
	Vector pendingReply;

	static Monitor instance = null;
	/**
	 * Incremented only for rounds that finish without an exception.
	 */
	static long counter = 0;

	Monitor()
	{
		pendingReply = null;
		work = true;
		synchronized(long_lock) {
			lastPinged = System.currentTimeMillis();
		}
		setName("Group Monitor");
		setDaemon(true);
	}
	
	public static Monitor getInstance()
	{
		if ( instance == null ) {
			instance = new Monitor();
		}
		return instance;
	}

	/**
	 * Exceptions are logged and the loop goes on; stopit clears work and interrupts the sleep to
	 * end it.
	 */
	public void run()
	{
		while ( work ) {
			try {
					sleep(SECONDS*1000);
					if ( Transport.isMyself(FailureDetector.getCoordinator()) ) {
						// I'm the coordinator, then I need send ping regularly
						ping();
					}
					else {
						// check if the coordinator has died
						check();
					}
					counter++;
				}
				catch(InterruptedException e) {
				}
				catch(GroupException e) {
					if ( GroupCommunication.shouldLog(GroupCommunication.WARNING) )
						GroupCommunication.log("Monitor Exception:", e);
				}
				catch(Exception e) {
					if ( GroupCommunication.shouldLog(GroupCommunication.WARNING) )
						GroupCommunication.log("Monitor Exception:", e);
				}
		}
	}

	public void ping()
		throws GroupException, IOException, InterruptedException
	{
		GroupManager.getLatestViewInfoRWLock(GroupManager.SYSTEM_GROUP).acquireReadLock();
		View v = GroupManager.getLatestViewInfo(GroupManager.SYSTEM_GROUP).getView();
		GroupManager.getLatestViewInfoRWLock(GroupManager.SYSTEM_GROUP).releaseReadLock();
		GroupManager.getCurrentViewInfoRWLock(GroupManager.SYSTEM_GROUP).acquireReadLock();
		MessageBuffer mb = GroupManager.getCurrentViewInfo(GroupManager.SYSTEM_GROUP).getMessageBuffer();
		GroupManager.getCurrentViewInfoRWLock(GroupManager.SYSTEM_GROUP).releaseReadLock();
		
		//
		// Members still pending a reply that are in the view are declared dead
		//
		if ( (counter % FACTOR) == 0 ) {
			Vector pending = null;
			// The list is copied under the lock so that failure handling runs without holding it,
			// letting gotReply proceed meanwhile.
			synchronized (lock) {
				if ( pendingReply == null || pendingReply.size() <= 0 ) 
					pending = null;
				else {
					pending = new Vector();
					for ( int i=0; i<pendingReply.size(); i++ )
						pending.addElement(pendingReply.elementAt(i));
				}
			}
			if ( pending != null && pending.size() != 0 ) {
				for ( int i=0; i<pending.size(); i++ ) {
					Address x = (Address)pending.elementAt(i);
					// Only addresses still in the latest view are declared dead.
					if ( v.getMembers().contains(x) ) {
						//
						// Here we declare the x as dead
						//
						if ( GroupCommunication.shouldLog(GroupCommunication.ERROR) )
							GroupCommunication.log("Haven't got reply from " + x + ", declare it dead.");
						Packet failMsg = 
							new Packet(Packet.KILL, 
									   Packet.NORMAL,
									   Transport.getLocalAddress(),
									   x,
									   null);
						// A send failure is only logged, and processFailure runs either way.
						try {
							Transport.send(failMsg);
						}
						catch(Exception ee) {
							if ( GroupCommunication.shouldLog(GroupCommunication.WARNING) )
								GroupCommunication.log("Warning, can't send to " + x, ee);
						}
						FailureDetector.processFailure(x);
					}
				}
			}
		}
		// A view holding only this node gets no ping.
		if ( v.getMembers().size() > 1 ) {
			// 
			// send ping with seq number of counter
			//
			Packet ping = new Packet(Packet.PING,
									 Packet.NORMAL, 
									 Transport.getLocalAddress(),
									 GroupManager.SYSTEM_GROUP,
									 new Long(counter) );
			long [] stable = mb.getStableVector();
			ping.setReceiveArray(stable);
			ping.setReceivedTONumber(mb.getReceivedTONumber());
			mb.setUpdated(false);
			ReplyInfo ri = Transport.multicast(ping);
			if ( (counter % FACTOR) == 0 ) {
				synchronized(lock) {
					//
					// start a new round of expected replies
					//
					pendingReply = new Vector();
					Vector m = ri.getView().getMembers();
					for ( int k=0; k<m.size(); k++ ) {
						pendingReply.addElement(m.elementAt(k));
					}
				}
				//
				// Remove myself from the list
				//
				pendingReply.removeElement(Transport.getLocalAddress());	
			}
		}
	}

	/**
	 * Ignored for a null address and before the first reply window starts; removing an absent
	 * address changes nothing.
	 */
	void gotReply(Address from)
	{
		synchronized (lock) {
			if ( from == null || pendingReply == null )
				return;
			//
			// remove the sender from pendingReply
            // but no need if the pendingReply is already zero...
			//
            if (pendingReply.size() > 0) {
                pendingReply.removeElement(from);
            }
		}
	}

	void gotPinged()
	{
		synchronized(long_lock) {
			lastPinged = System.currentTimeMillis();
		}
	}

	void check()
		throws InterruptedException
	{
		// The limit is 20 * 2 * 15 * 1000 = 600,000 ms, twice the reply window.
		if ( (System.currentTimeMillis() - lastPinged) > ((SECONDS*2)*FACTOR*1000) ) {
			if ( GroupCommunication.shouldLog(GroupCommunication.ERROR) )
				GroupCommunication.log("Haven't got PING message. Declare Coordinator Dead.");
			FailureDetector.failureDetected(FailureDetector.getCoordinator());
		}
	}

	/**
	 * Clearing instance lets the next getInstance build a new thread; the interrupt wakes a
	 * sleeping run.
	 */
	public void stopit()
	{
		work = false;
		instance = null;
		interrupt();
		Thread.yield();
	}
}
