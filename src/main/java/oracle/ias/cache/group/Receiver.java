/*
 * Runs one thread per peer connection that reads serialized packets from the peer's object stream
 * and acts on each by its type: joins and new views, pings that also sync message buffers,
 * forwarded and delivered packets, view flushes, user messages and shutdown. Three static locks
 * are shared by all receiver threads: coordinator_lock guards coordinator-side membership changes
 * and failure handling, member_lock guards view installs, and total_lock guards multicasting of
 * total-ordered messages. The thread waits for the transport to become ready, then reads until
 * stopped or until the stream fails, when the peer is reported as failed and its socket is closed.
 * Messages for the current view go through deliver, which calls process to enqueue them on each
 * receiving queue.
 */
package oracle.ias.cache.group;

import java.util.Enumeration;
import java.util.Vector;

public class Receiver extends Thread 
{
	/**
	 * Zero-length arrays used only as monitors; being static, one set is shared by every Receiver
	 * thread.
	 */
	static byte [] coordinator_lock = new byte[0],
		member_lock = new byte[0],
		total_lock = new byte[0];

	/**
	 * Volatile so a stopit call from another thread is seen here, but it is only checked between
	 * reads; a thread blocked in readObject stays blocked until a packet arrives or the stream
	 * fails.
	 */
	volatile boolean work = true;
	EndPoint ep;
	static int counter = 0;

	/**
	 * The thread joins the transport's thread group and is a daemon, so it does not keep the JVM
	 * alive; it is named after the peer address when one is already known.
	 */
	public Receiver(EndPoint ep)
	{
	super(Transport.getRTG(), "receiver");
		this.ep = ep;
		if(ep!=null && ep.addr!=null)
		setName(ep.addr.getString());
		setDaemon(true);
	}

	public void run()
	{
	 Packet pkt = null, reply = null;
	 int time_out = 0;

		// wait for the transport layer to become ready
		for(;;) {
			if(Transport.isReady())
				break;
			time_out ++;
			// 10000 attempts with a 10 ms sleep each give at least about 100 seconds before the
			// thread logs and exits without ever reading.
			if(time_out > 10000)
			{
				if(GroupCommunication.shouldLog(GroupCommunication.FATAL)) {
					GroupCommunication.log(
					"Error: Initialization TimeOut, receiver thread quit.");
				}
				return;
			}
			else
			try {
				Thread.sleep(10);
			} catch (Exception e) {}
		}

		while(work) {
			try {
				pkt = (Packet)ep.ois.readObject();
				// Compares the packet's source with the local transport address to mark packets
				// this node sent itself.
				pkt.fromMyself = 
					Transport.getLocalAddress().equals(pkt.source);

				if(GroupCommunication.shouldLog(GroupCommunication.DEBUG)) {
					if(pkt.type != Packet.USER_MSG)
						pkt.dump();
					else
						GroupCommunication.log(
						"Got a user message "+pkt.toString());
				}

			} catch (Exception e) {
				// A failed read counts as a peer failure only while group communication is up and
				// the thread has not been stopped; it is reported under coordinator_lock so it
				// cannot interleave with join or TERM handling. The streams and socket are closed
				// in either case and the loop ends.
				try {
					if (GroupCommunication.isReady()) {
					if (work == true) {
					if(GroupCommunication.shouldLog(GroupCommunication.ERROR) 
						&& ep!=null) {
						GroupCommunication.log(
						"Warning: Failure Detected."+
						ep.addr, e);
					}
					synchronized(coordinator_lock)
					{
						if(Transport.isReady()) {						
							FailureDetector.failureDetected(ep.addr);
						}
					}
					}
					}
					// The output close has its own try so that a failure there still lets the
					// input stream and the socket be closed.
					try {
						ep.oos.close();
					} catch (Exception e2) {}
					ep.ois.close();
					ep.s.close();
				} catch (Exception ee) {}

				break;
			}

			switch (pkt.type)
			{
			// The endpoint is re-keyed under the address the peer announces, replacing the one
			// built from the socket. A null destination marks a new joiner, which gets a slot, uid
			// and view; any other REGISTER only gets an ACK.
			case Packet.REGISTER :	
				ep.addr = pkt.source;
				Transport.endPointList.put(ep.addr, ep);
				try {
					if(pkt.destination == null) {
						// Slot choice, the global uid increment and the append to the address list
						// happen under coordinator_lock, so two joiners handled at once cannot get
						// the same slot or uid.
						synchronized(coordinator_lock)
						{
							int pos;
							pos = Transport.findEmptySlot(
							  Transport.getAddrList());
							ep.addr.setPosition(pos);
							Address.incGUid();
							ep.addr.setUid(
							  Address.getGUid());
							ep.addr.setTimeStamp(
							  System.currentTimeMillis());

							Transport.addrList.addElement(
								ep.addr);
							// The view is taken after the joiner was appended to the address list,
							// and is sent back as the NEW_VIEW reply.
							View v = GroupManager.currentAddrList(GroupManager.SYSTEM_GROUP);
							reply = new Packet(Packet.NEW_VIEW, Packet.NORMAL, 
							  Transport.ssep.addr, pkt.source, v);
						}

						// Writes to the peer's stream hold ep.lock so this reply cannot interleave
						// with other writers on the same stream.
						synchronized(ep.lock) {
							ep.oos.writeObject(reply);
							ep.oos.flush();
						}
					}
					else {
						reply = new Packet(Packet.ACK, Packet.NORMAL, 
						  Transport.ssep.addr, pkt.source, null);
						synchronized(ep.lock) {
							ep.oos.writeObject(reply);
							ep.oos.flush();
						}
					}
				} catch (Exception e) {
					if(GroupCommunication.shouldLog(GroupCommunication.ERROR)) {
						GroupCommunication.log(
						"Can't reply REGISTER message", e);
					}
				}
				break;

			case Packet.NEW_VIEW:
				// Held under member_lock, the same lock as FLUSHOVER, so a view install and a view
				// update never overlap.
				synchronized(member_lock)
				{
					try {
						View v=(View)pkt.message;
						int cid=v.getCid();

						// cid indexes the member list; an out-of-range value is logged, but the
						// view is still installed below.
						if(cid>=0 && cid<v.size()) {
							FailureDetector.setCoordinator(
								(Address)v.getMembers().elementAt(cid));
						}
						else {
							if(GroupCommunication.
									shouldLog(GroupCommunication.ERROR)) {
								GroupCommunication.log(
								"Invalid coordinator index.");
							}
						}						

						Vector members = ((View)pkt.message).getMembers();
						Transport.setAddrList(members);
						// Raises the global uid counter to the last member's uid so uids assigned
						// later on this node come after it; an empty member list makes lastElement
						// throw, which is caught and logged.
						Address a = (Address)members.lastElement();
						if(a.getUid()>Address.getGUid())
							Address.setGUid(a.getUid());
						GroupManager.setView((View)pkt.message);
						GroupManager.flush(pkt);

					} catch (Exception e) {
						if(GroupCommunication.shouldLog(GroupCommunication.ERROR)) {
							GroupCommunication.log(
							"Can't handle a NEW_VIEW message", e);
						}
					}
				}
				break;

			case Packet.READY:		
				// Joins are handled under coordinator_lock, serialized with REGISTER, TERM and
				// failure handling.
				synchronized(coordinator_lock) {
					try {
						GroupManager.joinGroup(GroupManager.SYSTEM_GROUP, pkt);
					} catch (Exception e) {
						if(GroupCommunication.shouldLog(GroupCommunication.ERROR)) {
							GroupCommunication.log(
							"Can't reply READY message", e);
						}
					}
				}
				break;

			case Packet.BECOME_NODELISTENER:
				try 
				{
					Transport.startNodeListener();
				} catch (Exception e) {
					if(GroupCommunication.shouldLog(GroupCommunication.ERROR)) {
						GroupCommunication.log(
						"Can't start the new Node Listener.", e);
					}
				}
				break;

			// Records the ping, lets the buffer of the ping's view clean up with the sender's
			// receive array, then answers with a PING_ACK carrying this node's receive vector and
			// total-order number for the current view.
			case Packet.PING:
				try {
					Monitor.getInstance().gotPinged();

					ViewInfo tmpvi = GroupManager.getViewInfo(
						GroupManager.SYSTEM_GROUP, pkt.getVid());
					if(tmpvi != null) {
						MessageBuffer msgbuf = tmpvi.getMessageBuffer();
						if(msgbuf != null) {
							msgbuf.cleanup(pkt.getReceiveArray());
							msgbuf.update(pkt);
						}
					}
					
					// The source address is read from the incoming ping before pkt is reassigned
					// to the reply.
					pkt = new Packet(Packet.PING_ACK, Packet.NORMAL, 
					  Transport.getLocalAddress(),
					  (Address)pkt.getSourceAddress(), null);

					// The read lock is held only while fetching the current ViewInfo; its buffer
					// is used after the lock is released.
					GroupManager.getCurrentViewInfoRWLock(
						GroupManager.SYSTEM_GROUP).acquireReadLock();

					ViewInfo vi = GroupManager.getCurrentViewInfo(
						GroupManager.SYSTEM_GROUP);

					GroupManager.getCurrentViewInfoRWLock(
						GroupManager.SYSTEM_GROUP).releaseReadLock();

					MessageBuffer msgbuf = vi.getMessageBuffer();
					pkt.setReceiveArray(msgbuf.getReceiveVector());
					pkt.setReceivedTONumber(msgbuf.getReceivedTONumber());

					Transport.send(pkt);

				} catch (Exception e) {
					if(GroupCommunication.shouldLog(GroupCommunication.ERROR)) {
						GroupCommunication.log("Ping exception.", e);
					}
				} catch (Error e) {
					if(GroupCommunication.shouldLog(GroupCommunication.ERROR)) {
						GroupCommunication.log("Ping error",e);
					}
				}
				break;
			case Packet.PING_ACK:
				try {
					Monitor.getInstance().gotReply((Address)pkt.getSourceAddress());
					ViewInfo tmpvi = GroupManager.getViewInfo(GroupManager.SYSTEM_GROUP, pkt.getVid());
					if(tmpvi != null) {
						MessageBuffer msgbuf = tmpvi.getMessageBuffer();
						if(msgbuf != null) {
							// The sender's receive array is merged at the sender's index before
							// the packet's own ordering data.
							msgbuf.update(pkt.getReceiveArray(), pkt.getSenderIndex());
							msgbuf.update(pkt);
						}
					}

				} catch (Exception e) {
					if(GroupCommunication.shouldLog(GroupCommunication.ERROR))
						GroupCommunication.log("Ping_ACK exception", e);
				}
				break;
			// The payload is a wrapped packet. Example: with current view 5, an inner packet of
			// view 5 is delivered, one of view 6 is held in view 6's buffer until that view is
			// installed, and one of view 4 is dropped.
			case Packet.FORWARD:
				try 
				{
					GroupManager.getCurrentViewInfoRWLock(
						GroupManager.SYSTEM_GROUP).acquireReadLock();

					ViewInfo vi = GroupManager.getCurrentViewInfo(
						GroupManager.SYSTEM_GROUP);

					GroupManager.getCurrentViewInfoRWLock(
						GroupManager.SYSTEM_GROUP).releaseReadLock();

					View v = vi.getView();
					MessageBuffer msgbuf = vi.getMessageBuffer();
					Packet n_pkt = (Packet)pkt.getMessage();
					if(n_pkt.getVid() == v.getVid()) {
						deliver(n_pkt, msgbuf);
					}
					else if(n_pkt.getVid() > v.getVid()) {
						ViewInfo future_vi = 
							GroupManager.getViewInfo(
								GroupManager.SYSTEM_GROUP, n_pkt.getVid());
						MessageBuffer future_msgbuf= 
							future_vi.getMessageBuffer();
						if (future_msgbuf != null) 
							future_msgbuf.hold(n_pkt);
						else
							throw new GroupException(
							GroupCommunication.EXP_GRP_INTERNAL+
							GroupCommunication.EXP_GRP_VIEWINFOEMPTY);
					}
				}
				catch (Exception e) {
					if(GroupCommunication.shouldLog(GroupCommunication.ERROR))
						GroupCommunication.log("FORWARD exception.", e);
				}
				break;
			case Packet.DELIVER:
				try 
				{
					// Handled like FORWARD: same-view packets are delivered, future-view ones
					// held, older ones dropped.
					Packet n_pkt = (Packet)pkt.getMessage();

					GroupManager.getCurrentViewInfoRWLock(
						GroupManager.SYSTEM_GROUP).acquireReadLock();

					ViewInfo vi = GroupManager.getCurrentViewInfo(
						GroupManager.SYSTEM_GROUP);

					GroupManager.getCurrentViewInfoRWLock(
						GroupManager.SYSTEM_GROUP).releaseReadLock();

					View v = vi.getView();
					MessageBuffer msgbuf = vi.getMessageBuffer();
					if(n_pkt.getVid() == v.getVid()) {
						deliver(n_pkt, msgbuf);
					}
					else if(n_pkt.getVid() > v.getVid()) {
						ViewInfo future_vi = 
							GroupManager.getViewInfo(
								GroupManager.SYSTEM_GROUP, n_pkt.getVid());
						MessageBuffer future_msgbuf= 
							future_vi.getMessageBuffer();
						future_msgbuf.hold(n_pkt);
					}
				}
				catch (Exception e) {
					if(GroupCommunication.shouldLog(GroupCommunication.ERROR))
						GroupCommunication.log("DELIVER exception.", e);
				}
				break;

			case Packet.FLUSH:				
				synchronized(coordinator_lock)
				{
					try
					{
						// Compares against the latest view rather than the current one; a FLUSH
						// for any other view id is ignored.
						GroupManager.getLatestViewInfoRWLock(
							GroupManager.SYSTEM_GROUP).acquireReadLock();
						View v = GroupManager.getLatestViewInfo(
							GroupManager.SYSTEM_GROUP).getView();
						GroupManager.getLatestViewInfoRWLock(
							GroupManager.SYSTEM_GROUP).releaseReadLock();

						if(pkt.getVid() == v.getVid()) // sanity check
							GroupManager.endFlush(pkt);
					}
					catch(Exception e) {
						if(GroupCommunication.shouldLog(GroupCommunication.ERROR))
							GroupCommunication.log("FLUSH exception.", e);
					}
				}
				break;

			case Packet.FLUSHOVER:
				synchronized(member_lock)
				{
					try
					{
						// Runs under member_lock so it cannot overlap a NEW_VIEW install.
						GroupManager.updateView(GroupManager.SYSTEM_GROUP);
					}
					catch(Exception e) {
						if(GroupCommunication.shouldLog(GroupCommunication.ERROR))
							GroupCommunication.log("FLUSHOVER exception.", e);
					}
				}
				break;

			case Packet.USER_MSG:
				boolean dlock = false, vlock = false;
				// A TestCommand aimed at this node, by a String target or by its own address, is
				// consumed here and never delivered.
				if(pkt.getMessage() instanceof TestCommand) {
					TestCommand mission = (TestCommand)pkt.getMessage();
					if(mission.getTarget() instanceof String ||
						Transport.isMyself((Address)(mission.getTarget()))) {
						switch(mission.getAction()) {
						default:
							break;
						}
						break;	// don't handle this packet
					}
				}
				// A packet with a single Address as destination is processed at once, outside view
				// ordering; only the total-order data of its view's buffer is updated afterwards.
				if(pkt.destination instanceof Address) {
					process(pkt);
					try {
						ViewInfo tempvi = GroupManager.getViewInfo(
							GroupManager.SYSTEM_GROUP, pkt.getVid());
						if(tempvi != null && tempvi.getView() != null) {
							MessageBuffer msgbuf = tempvi.getMessageBuffer();
							long [] s = pkt.getReceiveArray();
							if(pkt.getReceivedTONumber() != -1)
								msgbuf.update(pkt);
						}
					}
					catch (Exception e) {
						if(GroupCommunication.shouldLog(GroupCommunication.ERROR))
							GroupCommunication.log("Internal Error: Can't process USER MSG.", e);
					}
					break;
				}
				// The deliver read lock is held for all of the multicast path, the view lock only
				// while reading the current view; the two flags let the finally block release just
				// the locks still held.
				try {
					GroupManager.getDeliverRWLock(
						GroupManager.SYSTEM_GROUP).acquireReadLock();
					dlock = true;
					GroupManager.getCurrentViewInfoRWLock(
						GroupManager.SYSTEM_GROUP).acquireReadLock();
					vlock = true;
					ViewInfo vi = GroupManager.getCurrentViewInfo(
						GroupManager.SYSTEM_GROUP);
					View v = vi.getView();
					MessageBuffer msgbuf = vi.getMessageBuffer();
					if (vlock) {
						GroupManager.getCurrentViewInfoRWLock(
							GroupManager.SYSTEM_GROUP).releaseReadLock();
						vlock = false;
					}

					// Keeps the local sequencer at the highest sequence number seen; for example a
					// packet numbered 12 with the sequencer at 9 moves it to 12.
					if(pkt.getSequenceNumber() > Packet.getSequencer())
						Packet.setSequencer(pkt.getSequenceNumber());

					if(pkt.getVid() > v.getVid()) {
						// packet of a future view: hold it
						ViewInfo future_vi = GroupManager.getViewInfo(
							GroupManager.SYSTEM_GROUP, pkt.getVid());
						
						if(future_vi != null) {
							MessageBuffer future_msgbuf= 
								future_vi.getMessageBuffer();
							if(future_msgbuf != null) {
								future_msgbuf.hold(pkt);
							}
						}
					}
					else if(pkt.getVid() < v.getVid()) {
						/* packet of an older view: only process it when its serial number is 0 */
						if(pkt.getSerialNumber() == 0) {
							process(pkt);
						}
					}
					else {
						try {
							long[] f;

							// The sender's receive array is merged at its index before deliver, so
							// the buffer reflects what the sender has seen.
							f = pkt.getReceiveArray();
							if(f != null) {
								msgbuf.update(f , pkt.getSenderIndex());
							}
							if(pkt.getReceivedTONumber() != -1)
								msgbuf.update(pkt);
							deliver(pkt, msgbuf);

						} catch (Exception e) {
							if(GroupCommunication.shouldLog(GroupCommunication.ERROR))
								GroupCommunication.log(
								"User Message Exception:", e);
						}
					}
				} catch (Exception e) {
					if(GroupCommunication.shouldLog(GroupCommunication.ERROR)) {
						GroupCommunication.log(
						"Internal Error: Can't process USER MSG.", e);
					}
				}
				finally {
					if (vlock) {
						GroupManager.getCurrentViewInfoRWLock(
							GroupManager.SYSTEM_GROUP).releaseReadLock();
					}
					if(dlock) {
						GroupManager.getDeliverRWLock(
							GroupManager.SYSTEM_GROUP).releaseReadLock();
					}
				}
				break;

			// Under coordinator_lock: a leaving coordinator is treated as a failure; otherwise,
			// only when this node is the coordinator is the leaver removed from the system group.
			case Packet.TERM:
				synchronized(coordinator_lock)
				{
					try {
						ep.close();
						Address a = (Address)pkt.getSourceAddress();
						if(a.equals(FailureDetector.getCoordinator())) {
							FailureDetector.failureDetected(a);
						}
						else {
							if(Transport.isReady() &&
								Transport.isMyself(FailureDetector.getCoordinator())) {
								a = (Address)pkt.getSourceAddress();
								GroupManager.leaveGroup(
									GroupManager.SYSTEM_GROUP,
									a);
							}
						}
					} catch (Exception e) {
						if(GroupCommunication.shouldLog(GroupCommunication.ERROR)) {
							GroupCommunication.log(
							"Can't handle TERM system message.", e);
						}
					}
				}
				break;
			case Packet.KILL:
				if(GroupCommunication.shouldLog(GroupCommunication.FATAL))
					GroupCommunication.log(
						"Got Kill Message, shut down group communication layer.");
				// Any peer can send KILL, which shuts down the whole group communication layer on
				// this node.
				GroupCommunication.term();
				break;
			default:
				if(GroupCommunication.shouldLog(GroupCommunication.ERROR)) {
					GroupCommunication.log(
					"Unknow message type : "+pkt.type);
				}
				break;
			}
		}
	}

	/**
	 * Only clears the flag; the loop ends after the read in progress returns or fails.
	 */
	void stopit()
	{
		work = false;
	}

	/**
	 * Skips packets the buffer has already delivered. Own total-ordered packets that return with a
	 * sequence number are processed and replace the buffered copy; total-ordered packets without
	 * one are multicast under total_lock to get their order, then processed locally; all others
	 * are just processed. Atomic packets, and total-ordered ones on a non-coordinator node, are
	 * then saved in the buffer.
	 */
	static void deliver(final Packet pkt, final MessageBuffer msgbuf)
	{
		try {
			if (msgbuf != null) {
			if (msgbuf.hasDelivered(pkt)) 
				return;
			}

			if (pkt.isTotal() && pkt.isFromMyself() && pkt.getSequenceNumber() != -1) {

				process(pkt);
				if (msgbuf != null) {
					msgbuf.delivered(pkt);
					msgbuf.replace(pkt);
				}
				
				return;
			}

			if (pkt.isTotal() && pkt.getSequenceNumber() == -1) { /* total-ordered message without a sequence number yet: multicast it */

				synchronized(total_lock) {

					if (!Transport.isMyself(FailureDetector.getCoordinator()))
					{
						GroupCommunication.log("come back.");
						pkt.dump();
					}
					Transport.multicastTotalOrderedMsg(pkt);
					process(pkt);
					if (msgbuf != null) {
						msgbuf.delivered(pkt);
					}
				}
			}
			else {
				process(pkt);
				if (msgbuf != null) {
					msgbuf.delivered(pkt);
				}
			}

			if (pkt.isAtomic() || (!Transport.isMyself(FailureDetector.getCoordinator())&& pkt.isTotal())) {

				msgbuf.save(pkt);
			}
		}
		catch (Exception e) {
			if(GroupCommunication.shouldLog(GroupCommunication.ERROR))
				GroupCommunication.log("Deliver Error.", e);
		}
	}

	/**
	 * A nodecast packet is kept only when its source IP equals this node's IP; otherwise each
	 * receiving queue gets its own GroupMessage wrapping the same packet.
	 */
	static void process(final Packet p)
	{
		if(p.getNodeCast()) {
	 		Address a = (Address)p.getSourceAddress();
	 		Address b = Transport.getLocalAddress();
			if(!a.ip.equals(b.ip)) {
				return;
			}
		}
		Enumeration en = Transport.receivingQList.elements();
		while(en.hasMoreElements())
		{
			MessageQueue mq = (MessageQueue)en.nextElement();
			mq.enqueue(new GroupMessage(0, p));
		}
	}
}
