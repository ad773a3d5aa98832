/*
 * Tracks the membership views of the single system group and runs the flush protocol that moves
 * members from one view to the next. A view change starts in newView (used by joinGroup and
 * leaveGroup) or in setView for a view supplied by the caller; either one registers the new
 * ViewInfo in unDeliverableViewInfo, makes it the latest view and sets flushing. In flush a member
 * forwards messages the coordinator lacks and reports what it has received; in endFlush the
 * coordinator gathers those reports, resends missing messages to each member, then calls
 * updateView. updateView installs pending views in consecutive id order as the current view,
 * notifies receiving queues and delivers buffered packets, then clears the flush state. All of
 * this is static state shared across threads: curview_lock guards curViewInfo, latestview_lock
 * guards latestViewInfo, deliver_lock covers delivery of buffered packets, and flush_lock covers
 * the flush fields.
 */
package oracle.ias.cache.group;

import java.io.IOException;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

//
// Group Manager
//
public class GroupManager {

    // System Group's name
    public static final String SYSTEM_GROUP = new String("SYSTEM_GROUP");

    // Flags for Flush operation	
    static byte[] flush_lock = new byte[0];
    /**
     * Guards curViewInfo, the view whose messages are being delivered; readers take the read lock
     * only long enough to copy the reference out.
     */
    static RWLock curview_lock = new RWLock();
    /**
     * Guards latestViewInfo, the newest view announced, which can run ahead of curViewInfo while a
     * flush is in progress.
     */
    static RWLock latestview_lock = new RWLock();
    /**
     * Held for writing while updateView drains the buffered packets of a newly installed view.
     */
    static RWLock deliver_lock = new RWLock();
    /**
     * True from the start of a view change (newView or setView) until updateView finishes; read
     * and written under flush_lock.
     */
    static boolean flushing = false;
    /**
     * One bit per member index of the new view, set as that member's flush response arrives; bit 0
     * is set up front in newView because index 0 is this node. Null when no flush is running.
     */
    static BitSet flushedFlags;
    /**
     * FlushInfo records collected by endFlush, one per response, in arrival order.
     */
    static Vector flushInfoVector;
    static int flushcounter = 0;

    /**
     * Id of the newest view this node knows of; newView increments it before building each view,
     * so ids rise by one per change.
     */
    static int viewCounter = 0;
    /**
     * Both start as placeholder infos built from a view id, with no View, until initView or
     * setView replaces them.
     */
    static ViewInfo latestViewInfo = new ViewInfo(-1);
    static ViewInfo curViewInfo = new ViewInfo(-1);
    /**
     * Views not yet installed as current, keyed by Integer view id; includes placeholders made by
     * getViewInfo for packets that arrive before their view is announced.
     */
    static Hashtable unDeliverableViewInfo = new Hashtable();

    /**
     * Number of attempts leaveGroup makes to start a node listener before it gives up.
     */
    static final int RETRY = 3;
    /**
     * True only until the first call to flush, which then just reports readiness.
     */
    static boolean initializing = true;

    // Dump view information
    static void dump() {
        // Logs the current and latest views, the three locks, viewCounter and the flushing flag,
        // in that order.
        GroupCommunication.log("------Begin Dumping GroupManager ------");
        GroupCommunication.log("Current View Info:");
	curViewInfo.dump();
        GroupCommunication.log("Latest View Info:");
	latestViewInfo.dump();
        GroupCommunication.log("current view lock: " + curview_lock);
        GroupCommunication.log("latest view lock: " + latestview_lock);
        GroupCommunication.log("deliver lock: " + deliver_lock);
        GroupCommunication.log("viewCounter=" + viewCounter);
        GroupCommunication.log("flushing="+flushing);
        GroupCommunication.log("------End Dumping GroupManager ------");
    }

    // Create a new group
    static void createGroup(String grpName) {
    }
    
    /**
     * Announces a new view that adds the packet's source address. newView also starts the flush,
     * so the NEW_VIEW packet carries this node's receive vector, the undeliverable atomic message
     * ids and the received total order number, which let each recipient work out what it is
     * missing.
     */
    static void joinGroup(String grpName, Packet p) 
	throws GroupException, IOException, InterruptedException {
        Packet viewPkt = null;
        View v;
        
        // Appends the joiner at the end of the member list, so it takes the highest index in the
        // new view.
        v = newView(SYSTEM_GROUP, (Address) p.getSourceAddress(), true);
        viewPkt = new Packet(Packet.NEW_VIEW, Packet.NORMAL, Transport.getLocalAddress(), 
            SYSTEM_GROUP, v);

        MessageBuffer mb;
        // The lock is released before the buffer is used; the buffer reference stays valid even if
        // curViewInfo is swapped afterwards.
        curview_lock.acquireReadLock();
        mb = curViewInfo.getMessageBuffer();
        curview_lock.releaseReadLock();
        viewPkt.setReceiveArray(mb.getReceiveVector());
	viewPkt.setUnDeliverableMsgList(getUnDeliverableMsgInfo());
        viewPkt.setReceivedTONumber(mb.getReceivedTONumber());

        // set updated to false temporarily
        mb.setUpdated(false);
			
        // Sent to the whole group, including the node that is joining.
        Transport.multicast(viewPkt);
    }

    /**
     * Removes a member from the group. The coordinator builds the next view and sends it; any node
     * also picks or starts a new node listener if the departing address held that role.
     * Synchronized, so two departures are handled one after the other.
     */
    static synchronized void leaveGroup(String grpName,Address addr) 
	throws GroupException, IOException, InterruptedException {
        Packet viewPkt = null;
        View 		v, v1;
        Address newNodeListener = null;
        Hashtable nlist=null;
	boolean started = false;
        int retry = 0;

        // Checks against the latest view, not the current one, so an address already dropped by a
        // pending view is ignored and no second view is made.
        latestview_lock.acquireReadLock();
        v = latestViewInfo.getView();
        latestview_lock.releaseReadLock();
        if (!v.getMembers().contains(addr))
            return;

        // if i'm the coordinator, remove the address
        if ( (Transport.isMyself(FailureDetector.getCoordinator())) ) {
            // Done before newView, so the endpoint list read just after no longer includes the
            // departed address.
            Transport.removeAddress(addr);
            // Starts a flush as well: flushedFlags now waits for every member of the smaller view.
            v1 = newView(SYSTEM_GROUP, addr, false);
            // The view packet is only worth sending if another member stays in the view and the
            // endpoint list is either unknown (null) or not empty.
            nlist=Transport.getEndPointList();
			
            // if view size is 1, there's no point of trying to 
            // send messages out
            if ((v1.size() != 1) && ((nlist == null) || nlist.size() != 0)) {	
		
                // Built here but multicast only at the end, after the node listener has been
                // handled.
                viewPkt = new Packet(Packet.NEW_VIEW, Packet.NORMAL, Transport.getLocalAddress(), 
                    SYSTEM_GROUP, v1);
                MessageBuffer mb;
                curview_lock.acquireReadLock();
                mb = curViewInfo.getMessageBuffer();
                curview_lock.releaseReadLock();
                viewPkt.setReceiveArray(mb.getReceiveVector());
                viewPkt.setUnDeliverableMsgList(
                    getUnDeliverableMsgInfo());
                viewPkt.setReceivedTONumber(mb.getReceivedTONumber());
                mb.setUpdated(false);
            }
            else {
                // No one is left to answer a flush, so the pending view is installed at once,
                // which also clears flushing.
                updateView(SYSTEM_GROUP); 
            }
        }

        // if the crashed node is the node-listener
        //  get new node listener
        if (Transport.isNodeListener(v,addr)) {		
            // When this node is elected it starts the listener itself; otherwise the elected node
            // is told by a BECOME_NODELISTENER packet.
            newNodeListener=FailureDetector.electNewNodeListener(addr);
            if ( (null!=newNodeListener) && (Transport.isMyself(newNodeListener)) ) {
                // Each failed start costs one of RETRY (3) attempts with a 100 ms pause between
                // them; after the third failure the loop ends and started stays false.
                while((started==false) && (retry<RETRY))
                    {
                        try {
                            Transport.startNodeListener();		// start new node_listener
                            started=true;
                        } catch(Exception e) {				
                            retry++;
                            try {
                                Thread.sleep(100);	
                            } catch(Exception e1) {}
                        }
                    }
            }
            else {
                // The packet holds no payload; its destination alone tells the node to take the
                // role.
                Transport.send(new Packet(Packet.BECOME_NODELISTENER, Packet.NORMAL, Transport.getLocalAddress(), 
                    newNodeListener, null));
            }
        } 
		
	
        // viewPkt stays null unless this node is the coordinator and another member remains, so
        // only that case multicasts.
        if (viewPkt!=null)
            Transport.multicast(viewPkt);
    }

    static void destroyGroup(String grpName) {
    }
	
    /**
     * Each group name maps to the same shared lock, as it does for the other lock and view getters
     * below.
     */
    public static RWLock getCurrentViewInfoRWLock(String grp) {
	return curview_lock;
    }
	
    public static RWLock getLatestViewInfoRWLock(String grp) {
	return latestview_lock;
    }
	
    public static RWLock getDeliverRWLock(String grp) {
	return deliver_lock;
    }

    /**
     * Hands out the shared instance; callers should hold curview_lock for reading while they use
     * it.
     */
    static ViewInfo getCurrentViewInfo(String grp) {
	return curViewInfo;
    }
	
    static ViewInfo getLatestViewInfo(String grp) {
	return latestViewInfo;
    }
	
    /**
     * Sets up the first view with no flush. A null view makes a new group from the transport's
     * address list with the next view id; a non-null view is adopted as is and viewCounter takes
     * its id. In both cases current and latest point to the same ViewInfo.
     */
    static void initView(View v) {
        Vector oldMembers=null;
        View v2;

        // Example: with viewCounter 0 and two known addresses, this builds view 1 holding both of
        // them.
        if (v == null) { //create a new group
            viewCounter++;
            v2 = new View(viewCounter, 0, 
                Transport.getAddrList());
            curViewInfo = new ViewInfo(v2);
            latestViewInfo = curViewInfo;
            oldMembers = v2.getMembers();
        }
        else {
            // No entry goes into unDeliverableViewInfo, so updateView has nothing to install until
            // a later view is registered.
            curViewInfo = new ViewInfo(v);
            latestViewInfo = curViewInfo;
            viewCounter = v.getVid();
            oldMembers = v.getMembers();
        }

        // The clean interval is scaled to the member count of the view just set.
        if (oldMembers != null) {
            Transport.resetCleanInterval(oldMembers.size());
        }
    }

    // Set the given view as the latest view and start flushing
    static void setView(View view) 
	throws InterruptedException {
        Vector oldMembers=null;

        // The lookup, fill-in and re-put all happen under one write lock, so a reader never sees a
        // half-built latest view.
        latestview_lock.acquireWriteLock();
        // A placeholder made by packets that arrived before this view is filled in rather than
        // replaced, so its buffered packets are kept.
        latestViewInfo = (ViewInfo) unDeliverableViewInfo.get(new Integer(view.getVid()));
        // After init, a placeholder has its view filled in alongside the packets it already
        // buffered.
        if (latestViewInfo != null) {
            latestViewInfo.init(view);
        } else {
            latestViewInfo = new ViewInfo(view);
        }
        // Registered for updateView, which moves it to current once every earlier view has been
        // installed.
        unDeliverableViewInfo.put(new Integer(view.getVid()), latestViewInfo);
        latestview_lock.releaseWriteLock();


        // Unlike newView, flushedFlags and flushInfoVector are left as they are; those belong only
        // to the coordinator.
        synchronized(flush_lock) {
            flushing = true;
        }


        // Taken from the view, so the next newView on this node builds the id after it.
        viewCounter = view.getVid();
        if (view != null) {
            oldMembers = view.getMembers();

            // Example: a three-member view resets the clean interval with 3.
            if (oldMembers != null) {
                Transport.resetCleanInterval(oldMembers.size()); 
            }
        }
        

    }	
    
    /**
     * Installs pending views one by one, taking only the id right after the current one each time,
     * and delivers each view's buffered packets before it moves on to the next. It ends when
     * nothing is pending or the next id is only a placeholder, and it clears the flush state in
     * both cases.
     */
    static void updateView(String grp) 
	throws GroupException, InterruptedException {
        Packet p;
        int viewid;	
        boolean hasNoTotalOrderedEntries=false;

        // Example: current 4 with {5, 6} pending installs 5 then 6; with 6 as a placeholder it
        // installs 5 and stops, leaving 6 pending.
        while(unDeliverableViewInfo.size()>0) {
	    // The next id must be exactly one more than the current one; gaps are not skipped.
	    viewid = curViewInfo.getView().getVid()+1;
            ViewInfo oldViewInfo = curViewInfo;
	    Integer vidInteger = new Integer(viewid);
            ViewInfo nextViewInfo = (ViewInfo) unDeliverableViewInfo.remove(vidInteger);
            
            // A view info with no view is a placeholder made by getViewInfo for a view not yet
            // announced. It is put back with its buffered packets and installation stops there, so
            // views are only ever installed in consecutive id order.
            if (nextViewInfo.getView() == null) {
                // Put back so that packets already buffered for the view are kept until its
                // NEW_VIEW arrives.
                unDeliverableViewInfo.put(vidInteger, nextViewInfo);
                break;
            }
            
            // The delivered vector is copied from the outgoing buffer under the same write lock as
            // the swap, so no reader sees the new view without it.
            curview_lock.acquireWriteLock();
            curViewInfo = nextViewInfo;
            curViewInfo.getMessageBuffer().initDeliveredVector(
                oldViewInfo.getMessageBuffer().getDeliveredVector());
            curview_lock.releaseWriteLock();
            
            // True only for the last pending view, the one that stays current when the loop ends.
            if (unDeliverableViewInfo.size()==0)
                hasNoTotalOrderedEntries=true;
            
            if (curViewInfo == null) {		
                throw new GroupException(GroupCommunication.EXP_GRP_INTERNAL + 
                    GroupCommunication.EXP_GRP_VIEWINFOEMPTY);
            }

	    // Errors from the queues are logged and dropped, so a failing listener cannot stop
	    // installation or delivery.
	    try {
		if (oldViewInfo == null) {
		    viewChanged(null, curViewInfo.getView());
		} else {
		    viewChanged(oldViewInfo.getView(), curViewInfo.getView());
		}
	    } catch (Exception e) {
                if (GroupCommunication.shouldLog(GroupCommunication.ERROR)) {
                    GroupCommunication.log("viewChanged callback exception: ", e);
                }
	    } catch (Error e) {
                if (GroupCommunication.shouldLog(GroupCommunication.ERROR)) {
                    GroupCommunication.log("viewChanged callback error: ", e);
                }
	    }
            
            // Holds back other delivery while buffered packets are replayed in arrival order.
            deliver_lock.acquireWriteLock();
            
            MessageBuffer mb = 
                curViewInfo.getMessageBuffer();
            
            Vector undeliverableMsgs = 
                mb.getUnDeliverableMsgs();
            
            if (undeliverableMsgs!=null) {
                // Takes from the front until the list is empty, so packets are delivered in the
                // order they were buffered.
                while (undeliverableMsgs.size() > 0) {
                    p = (Packet)undeliverableMsgs.firstElement();
                    undeliverableMsgs.removeElementAt(0);

                    // Atomic packets are saved into the buffer only for the final view, where they
                    // stay available after this call returns.
                    if (hasNoTotalOrderedEntries && p.isAtomic()) {
                        mb.save(p);
                    }
                    // Every buffered packet is delivered, whether or not it was saved.
                    Receiver.deliver(p, mb);
                }
            }
            
            deliver_lock.releaseWriteLock();
	}
	
        // Runs even when the loop stopped at a placeholder, so flushing is off while a later view
        // is still pending.
        synchronized(flush_lock) {
            flushing = false;
            flushedFlags = null;
            flushInfoVector  = null;
        }
        
    
    }

    /**
     * Proposes the next view id from the transport's addresses without changing viewCounter, so
     * repeated calls return the same id.
     */
    static View currentAddrList(String grp) {
        return new View(viewCounter + 1, 0, 
            Transport.getAddrList());
    }
	
    /**
     * Builds the next view from the latest one with an address added (join) or removed, registers
     * it as pending and latest, and starts a flush that waits for every member of the new view.
     */
    static View newView(String grp, Address a, boolean join) 
	throws InterruptedException, GroupException {
        Vector members = null;
        Vector members1;
        View v;
    
        // Incremented before the null check, so an id is used up even when the method throws.
        viewCounter++;
        latestview_lock.acquireReadLock();
        v = latestViewInfo.getView();
        latestview_lock.releaseReadLock();
        // A latest view is required; without one no member list can be derived and the call fails.
        if (v != null) {
            members = v.getMembers();
        }
        else {
            if (GroupCommunication.shouldLog(GroupCommunication.ERROR)) {
                GroupCommunication.log("Internal Error: view is null in newView.");
            }
            throw new GroupException(GroupCommunication.EXP_GRP_INTERNAL + 
                GroupCommunication.EXP_GRP_VIEWNULL);
        }

        // Works on a copy, so the member list of the latest view is left unchanged.
        members1 = new Vector();
        for (int i = 0; i < members.size(); i++) {
            members1.addElement(members.elementAt(i));
        } 

        if (join) {
            members1.addElement(a);			
        }
        else {	
            // Removes the first match only; an address that is not present leaves the list
            // unchanged.
            members1.removeElement(a);
        }
        // Example: latest view 7 with [A, B, C] and B leaving gives view 8 with [A, C], so C moves
        // from index 2 to 1.
        v = new View(viewCounter, 0,  members1);

	// A placeholder made by an early packet for this id is filled in, so its buffered packets
	// survive.
	ViewInfo tmp = (ViewInfo) unDeliverableViewInfo.get(new Integer(viewCounter));
	if (tmp != null) {
	    tmp.init(v);
	} else {
	    tmp = new ViewInfo(v);
	    unDeliverableViewInfo.put(new Integer(viewCounter), tmp);
	}	
		
        // Latest moves ahead while current stays put until endFlush calls updateView.
        latestview_lock.acquireWriteLock();
        latestViewInfo = tmp;
        latestview_lock.releaseWriteLock();
        
        synchronized(flush_lock) {
            flushing = true;
            // Sized to the new view; in the example above, bit 0 is set here and endFlush then
            // waits only for bit 1.
            flushedFlags = new BitSet(v.size());
            flushedFlags.set(0);
            flushInfoVector  = new Vector(v.size());
        }        
        // Returns the view held by the registered ViewInfo, not the local v.
        return tmp.getView();
    } 	
	
    /**
     * Finds the ViewInfo a packet with view id vid belongs to: the current one, a pending one, or
     * a new placeholder for an id beyond the latest view.
     */
    static ViewInfo getViewInfo(String grp, int vid) 
	throws GroupException, InterruptedException {
        ViewInfo vi = null;
        int viewid;

        // Only the id comparison is done under the read lock; the reference is used after it is
        // released.
        curview_lock.acquireReadLock();
        if (vid == curViewInfo.getView().getVid()) {
            vi = curViewInfo;
        }
        curview_lock.releaseReadLock();
	
        // Example: current 4 and latest 5; vid 5 finds the pending entry, vid 7 gets a new
        // placeholder, and vid 3 returns null.
        if (vi == null) {
            Integer vidInteger = new Integer(vid);
            vi = (ViewInfo) unDeliverableViewInfo.get(vidInteger);
            if (vi == null) {
                latestview_lock.acquireReadLock();
                viewid = latestViewInfo.getView().getVid();
                latestview_lock.releaseReadLock();
                // Only ids above the latest view get a placeholder, so packets from views already
                // passed are not buffered.
                if(vid>viewid) {
                    vi = new ViewInfo(vid);
                    unDeliverableViewInfo.put(vidInteger, vi);
                }
            }
        }

        return vi;
    }

    /**
     * Queues a ViewChange with the old and new views on every receiving queue Transport holds, so
     * each queue sees it in line with its other messages.
     */
    static void viewChanged(View oldView, View newView) {
        Enumeration e = Transport.receivingQList.elements();
        MessageQueue mq;

        while (e.hasMoreElements()) {
            mq = (MessageQueue)e.nextElement();
            mq.enqueue(new GroupMessage(1, 
                new ViewChange(oldView, newView)));
        }
    }

    /**
     * Gathers (view id, sender index, serial) ids for the atomic packets still waiting in the
     * current buffer and in every pending view, for use in NEW_VIEW and FLUSH packets.
     */
    static Vector getUnDeliverableMsgInfo() throws InterruptedException{
	MessageBuffer mb;
	curview_lock.acquireReadLock();
	mb = curViewInfo.getMessageBuffer();
	curview_lock.releaseReadLock();
	Vector list = new Vector();
	Vector tmpList = mb.getUnDeliverableMsgs();
	
	// Only atomic packets are listed; other undeliverable packets are left out.
	Enumeration e = tmpList.elements();
	while (e.hasMoreElements()) {
            Packet p = (Packet)e.nextElement();
	    if (p.isAtomic())
	    list.addElement(new MsgInfo(p.getVid(),p.getSenderIndex(),
                p.getSerialNumber()));
	}
	// Pending views are visited in Hashtable order, so the order of the ids in the list is not
	// defined.
	Enumeration e2 = unDeliverableViewInfo.elements();
	while (e2.hasMoreElements()) {
	    ViewInfo vif = (ViewInfo)e2.nextElement();
	    mb=vif.getMessageBuffer();
	    tmpList=mb.getUnDeliverableMsgs();
	    e = tmpList.elements();
	    
	    while (e.hasMoreElements()) {
		Packet p = (Packet)e.nextElement();
		if (p.isAtomic())
		    list.addElement(new MsgInfo(p.getVid(),p.getSenderIndex(),
                        p.getSerialNumber()));
	    }
	}
	return list;
   } 
	
    /**
     * Like getUnDeliverableMsgInfo, but copies the packets themselves and keeps all of them,
     * atomic or not; endFlush resends from this list.
     */
    static Vector getUnDeliverableMsgList() throws InterruptedException{
	MessageBuffer mb;
	curview_lock.acquireReadLock();
	mb = curViewInfo.getMessageBuffer();
	curview_lock.releaseReadLock();
	Vector list = new Vector();
	Vector tmpList = mb.getUnDeliverableMsgs();
	for (int i=0;i<tmpList.size();i++)
	    list.addElement(tmpList.elementAt(i));
	
	// A new Vector is built, so the caller's list does not change when the buffers do.
	Enumeration e = unDeliverableViewInfo.elements();
	while (e.hasMoreElements()) {
	    ViewInfo vif = (ViewInfo)e.nextElement();
	    mb=vif.getMessageBuffer();
	    tmpList=mb.getUnDeliverableMsgs();
	    for (int i=0;i<tmpList.size();i++)
		list.addElement(tmpList.elementAt(i));
	}
	return list;
    }
 		
    /**
     * Both readers go through flush_lock so that they see the latest writes by newView, endFlush
     * and updateView.
     */
    static boolean isFlushing() {
        synchronized(flush_lock) {
            return flushing;
        }
    }

    /**
     * Returns the shared BitSet itself, not a copy; the flags endFlush sets later show through it.
     */
    static BitSet getFlushedFlags() {
        synchronized(flush_lock) {
            return flushedFlags;
        }
    }

    /**
     * Member side of a flush. It forwards to the coordinator every message the flush packet p says
     * the coordinator has not received, then reports its own receive vector, undeliverable ids and
     * total order number in a FLUSH reply.
     */
    static void flush(Packet p) 
	throws GroupException, IOException, InterruptedException {
	
        long[] receiveArray = p.getReceiveArray();
        long receivedTONumber = p.getReceivedTONumber();
        MessageBuffer mb;
        Packet p2;
        Vector unstableMsgs;
        Address oldcoordinator=null;
        

        // on the first flush, just let the coordinator know i'm ready
        if (initializing) {
            // The first flush after start-up carries no state to reconcile. It only reports
            // readiness with an empty FLUSH packet.
            initializing=false;
            // The packet goes to the coordinator FailureDetector reports at this moment.
            p2 = new Packet(Packet.FLUSH, Packet.NORMAL, 
                Transport.getLocalAddress(), FailureDetector.getCoordinator(), null);	
            Transport.send(p2);
            return;		
        }
        
        // Messages come from the current view's buffer, the view being flushed.
        curview_lock.acquireReadLock();
        mb = curViewInfo.getMessageBuffer();
        curview_lock.releaseReadLock();
	
        // Captured once; the first two loops use this address, while the third loop and the reply
        // ask FailureDetector again.
        oldcoordinator=FailureDetector.getCoordinator();
        
        // if there are FIFO or total ordered messages without 
        // total order number yet, or strong ordered messages
	// that are not delivered, we forward those messages to the 
	// (group) coordinator of new view to handle.
        unstableMsgs = mb.getUnstableMsgs();
	
	
	// A packet is forwarded if the coordinator sent no receive array, the array has no slot for
	// the packet's sender, or the packet's serial is past what the coordinator received. Example:
	// array [10, 4] forwards sender 1 serial 5 and any packet from sender 2.
	for (int i = 0; i < unstableMsgs.size(); i++) {
	    Packet ptmp = (Packet)unstableMsgs.elementAt(i);
	    if ( (receiveArray == null) ||  
                (receiveArray.length <= ptmp.getSenderIndex()) ||
                (ptmp.getSerialNumber() > receiveArray[ptmp.getSenderIndex()])) {
                
		// Skipped when the coordinator is the original sender, since it already has the packet.
		if (!oldcoordinator.equals(ptmp.getSourceAddress()))  { // check to see if new coord = orig sender
                    p2 = new Packet(Packet.FORWARD, Packet.NORMAL, 
                        Transport.getLocalAddress(), oldcoordinator, ptmp);
                    Transport.send(p2);
		}
	    }
	}
        
        // if there are TO_NO's waiting to be delivered, handle them
        Vector tonumbers = mb.getTotalOrderedMsgList();
        // Forwards total ordered packets whose sequence number is above the coordinator's received
        // total order number.
        for (int i = 0; i < tonumbers.size(); i++) {
            Packet ptmp = (Packet)tonumbers.elementAt(i);
            if (ptmp.getSequenceNumber() > receivedTONumber) {
                if (!oldcoordinator.equals(ptmp.getSourceAddress()))  { // check to see if new coord = orig sender
                    p2 = new Packet(Packet.FORWARD, Packet.NORMAL, 
                        Transport.getLocalAddress(), oldcoordinator, ptmp);
                    Transport.send(p2);
                }
            }
        }
	
	
	// Atomic packets held for pending views are forwarded unless the coordinator's own
	// undeliverable list already names them.
	Vector unDeliverableMsgList = p.getUnDeliverableMsgList();
	Enumeration e2 = unDeliverableViewInfo.elements();
	while (e2.hasMoreElements()) {
	    ViewInfo vif = (ViewInfo)e2.nextElement();
	    Vector tmpList=vif.getMessageBuffer().getUnDeliverableMsgs();
	    Enumeration e3 = tmpList.elements();
	    
	    while (e3.hasMoreElements()) {
		Packet p3 = (Packet)e3.nextElement();
		if (p3.isAtomic()){
		    MsgInfo msg = new MsgInfo(p3.getVid(),
                        p3.getSenderIndex(),
                        p3.getSerialNumber());
		    // Matching compares MsgInfo ids (view id, sender index, serial), not packet instances.
		    if (!(unDeliverableMsgList.contains(msg))) {
			if (!oldcoordinator.equals(p3.getSourceAddress()))  { 
			    // check to see if new coord = orig sender
                            p2 = new Packet(Packet.FORWARD, Packet.NORMAL, 
                                Transport.getLocalAddress(), FailureDetector.getCoordinator(), p3);
                            Transport.send(p2);
			}
		    }
		}
	    }
	}
	
	
        // create FLUSH_RESPONSE to send to the coordinator
        Packet flushResponse = new Packet(Packet.FLUSH, Packet.NORMAL, 
            Transport.getLocalAddress(), FailureDetector.getCoordinator(), null);
		
        // The reply carries the same three fields joinGroup puts in NEW_VIEW, which endFlush reads
        // back as a FlushInfo.
        flushResponse.setReceiveArray(mb.getReceiveVector());
        flushResponse.setUnDeliverableMsgList(getUnDeliverableMsgInfo());
        flushResponse.setReceivedTONumber(mb.getReceivedTONumber());
		
        // A failed send is logged and ignored, so the member carries on.
        try {
            Transport.send(flushResponse);
        } catch (Exception e) {
            // coordinator went down; nothing i can do
            if (GroupCommunication.shouldLog(GroupCommunication.WARNING)) {
                GroupCommunication.log("Warning: Can't send a FLUSH message.", e);
            }
        }  
        
    }
    
    /**
     * Coordinator side of a flush. Each FLUSH reply is recorded; once every member of the latest
     * view has answered, each member is sent the unstable, total ordered and undeliverable packets
     * it lacks, every member but this node gets FLUSHOVER, and updateView installs the pending
     * views.
     */
    static void endFlush(Packet p) 
	throws GroupException, IOException, InterruptedException {

        Vector receiveVector = null, unDeliverableVector = null;
        Packet p2;
        MessageBuffer mb;

        // Recording the flag and the FlushInfo under one lock keeps the two in step.
        synchronized(flush_lock) { 	
            // Null when no flush started by newView is running, as after updateView has cleared
            // it.
            if (flushedFlags != null) {
                flushedFlags.set(p.getSenderIndex());
                FlushInfo flush_i = new FlushInfo((Address) p.getSourceAddress(), p.getReceiveVector(), 
                    p.getUnDeliverableMsgList(),p.getReceivedTONumber());
                flushInfoVector.addElement(flush_i);
            } else {
                // no flush in progress: nothing to count this response against
                if (GroupCommunication.shouldLog(GroupCommunication.ERROR)) {
                    GroupCommunication.log("Internal Error: flushedFlags is null.");
                }
                return;
            }
        }

	
        // return until everyone in the new view has responded
        latestview_lock.acquireReadLock();
        // Completion is judged against the new (latest) view, whose size set the length of
        // flushedFlags.
        View new_v = latestViewInfo.getView();
        Vector members_tmp=new_v.getMembers();
        // Example: with three members and bits {0, 2} set, bit 1 is clear so it returns; member
        // 1's reply later completes the set.
        for(int i=0;i<members_tmp.size();i++)
            if (flushedFlags.get(i)==false) {
                // The read lock is released on this early return as well as after the loop.
                latestview_lock.releaseReadLock();
                return;
            }
        latestview_lock.releaseReadLock();
	
        // Resends come from the current view's buffer, the one the replies were measured against.
        curview_lock.acquireReadLock();
        View  v = curViewInfo.getView();
        mb = curViewInfo.getMessageBuffer();
        curview_lock.releaseReadLock();
        // Unstable messages grouped by sender index, matching the positions of each member's
        // receive vector.
        Vector msgs[] = mb.getUnStableMsgMatrix();		// Unstable msg matrix
        // Copies the packets of the current and every pending view once, then reuses them for
        // every member.
        Vector unDeliverableMsgList = getUnDeliverableMsgList();
        FlushInfo fi ;
	
	Vector totalOrderedMsgList=mb.getTotalOrderedMsgList();
	long totalOrderedNumber=-1;
	
        // send each member the messages it has not received yet
        for (int j = 0; j < flushInfoVector.size(); j++) {
            // Replies are handled in arrival order, with one set of resends per reply.
            fi=(FlushInfo)flushInfoVector.elementAt(j);
            if (fi != null) {
                receiveVector = fi.receiveVector;
                unDeliverableVector = fi.unDeliverableVector;
		totalOrderedNumber=fi.totalOrderedMsgNumber;
            }
            // Index in the current view; a member that is only in the new view, such as a joiner,
            // gets -1.
            int memberIndex=v.getMembers().indexOf(fi.source);
	
            // A reply with no receive vector, such as the first empty FLUSH, gets no unstable or
            // total ordered resends.
            if (receiveVector != null) {
                // Bounded by both lengths, so a sender index outside either one is skipped.
                for (int i = 0; i < receiveVector.size() && i < msgs.length; i++) {
                    for (int k = 0; k < msgs[i].size(); k++) {
                        Packet p1 = (Packet)msgs[i].elementAt(k);
                        // Example: a member that received up to serial 3 from sender 2 is sent
                        // serials 4 and up from msgs[2].
                        long received = ((Long)receiveVector.elementAt(i)).longValue();
                        if (received < p1.getSerialNumber()) {
                            p2 = new Packet(Packet.DELIVER, Packet.NORMAL, Transport.getLocalAddress(),
                                fi.source, p1);
                            // Send failures are ignored so that one unreachable member does not
                            // stop resends to the rest.
                            try {
                                Transport.send(p2);
                            } catch (Exception e) {
                            }
                        }
                    }
                }
		// Total ordered packets past the member's received total order number are resent too.
		Enumeration en3=totalOrderedMsgList.elements();
		while(en3.hasMoreElements()) {
		    Packet p1=(Packet)en3.nextElement();
		    if (p1.getSequenceNumber()>totalOrderedNumber) {
			p2=new Packet(Packet.DELIVER, Packet.NORMAL, Transport.getLocalAddress(),
				    fi.source, p1);
			try {
			    Transport.send(p2);
			} catch (Exception e) {}
		    }
		}
            }
            // Atomic packets pending anywhere that the member did not list as undeliverable are
            // sent to it.
            Enumeration en2 = unDeliverableMsgList.elements();
            while (en2.hasMoreElements()) {
                Packet p3 = (Packet)en2.nextElement();
                if (p3.isAtomic()) {
                    MsgInfo msg = new MsgInfo(p3.getVid(),p3.getSenderIndex(),
                        p3.getSerialNumber());
                    if (!(unDeliverableVector==null) && !(p3==null) && !(unDeliverableVector.contains(msg))) {
                        // Compares sender index with the member's index in the current view; a
                        // member at -1 matches no sender, so nothing is skipped for it.
                        if (!(p3.getSenderIndex()==memberIndex))
                        { // skip messages the member sent itself
                            p2 = new Packet(Packet.DELIVER, Packet.NORMAL, Transport.getLocalAddress(),
                                fi.source, p3);
                            try {
                                Transport.send(p2);
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
          
            // Index 0 is this node; every other responding member gets a FLUSHOVER packet carrying
            // the coordinator's receive vector and total order number.
            if (memberIndex!=0) { // don't send a response to yourself
                // The FLUSHOVER carries the coordinator's own receive vector and total order
                // number.
                p2=new Packet(Packet.FLUSHOVER,Packet.NORMAL,Transport.getLocalAddress(),
                    fi.source,null);
		
                p2.setReceiveArray(mb.getReceiveVector());
                p2.setReceivedTONumber(mb.getReceivedTONumber());
                try {
                    Transport.send(p2);
                } catch (Exception e) {}
            }
        }
        // reset flush state
        updateView(SYSTEM_GROUP);
    }

}
