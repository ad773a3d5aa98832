/*
 * Keeps the per-view bookkeeping for reliable group delivery: which atomic messages are still
 * unstable per sender, which total-order messages wait until every member has reached them, and
 * what each sender last had delivered. save buffers incoming packets; the two update methods fold
 * other members' receive arrays or received total-order numbers into the stable matrix and
 * vectors, then drop messages that every member has received. hasDelivered and delivered filter
 * duplicates. The state is split across three zero-length byte-array monitors: atomic_lock for the
 * matrix and the stable and receive vectors, total_lock for the total-order list, and und_lock for
 * held packets. The received total-order number is static and guarded by ton_lock, so every buffer
 * in the process shares it.
 */
package oracle.ias.cache.group;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class MessageBuffer
{
	View  curView;
	int   size;	
	/**
	 * Position of the local address in the view's member list, or -1 when it is absent or there is
	 * no view; local entries such as stableTOVector[index] use it.
	 */
	int   index;
	/**
	 * Set by save, update and cleanup; the monitor clears it through setUpdated(false) before each
	 * ping.
	 */
	boolean updated;

	byte[] und_lock = new byte[0];
	Vector unDeliverableMsgList;

	byte[] atomic_lock = new byte[0];
	/**
	 * Entry i holds the packets from sender i, in arrival order, that not every member is yet
	 * known to have received.
	 */
	Vector [] unStableMsgMatrix;
	/**
	 * Cell [i][k] is the highest serial from sender i that member k is known to have; the diagonal
	 * holds Long.MAX_VALUE so it never becomes a row minimum.
	 */
	long [][] stableMatrix;
	/**
	 * Entry i is the minimum of row i, the serial from sender i that all members have; it only
	 * rises.
	 */
	long []stableVector;
	long []receiveVector;
	/**
	 * Maps each member Address to its last delivered serial as a Long, with -1 before any
	 * delivery.
	 */
	Hashtable deliveredVector;

	static byte [] ton_lock = new byte[0];
	/**
	 * A value of -1 means that no total-order message has been received yet.
	 */
	static long receivedTONumber = -1;
	byte[] total_lock = new byte[0];
	Vector totalOrderedMsgList;
	/**
	 * Sequence number of the oldest buffered total-order packet, or -1 when none has been
	 * recorded; cleanup(long) acts only when the stable number reaches it.
	 */
	long head;
	/**
	 * Entry i is the received total-order number reported by member i; the minimum over all
	 * entries is the sequence that every member has reached.
	 */
	long []stableTOVector;
	Hashtable to_deliveredVector;

	MessageBuffer(View view)
	{
		curView = view;
		size = curView.size();
		index = curView.getMembers().indexOf(Transport.getLocalAddress());
		updated = false;
			
		unDeliverableMsgList = new Vector();
		deliveredVector = new Hashtable();
		totalOrderedMsgList = new Vector();
		to_deliveredVector = new Hashtable();
		head = -1;
			
		init(curView);
	}
	/**
	 * Leaves the per-view arrays unallocated, so setView or init must run before save, update,
	 * cleanup or getUnstableMsgs index them.
	 */
	MessageBuffer()
	{
		curView = null;
		size = 0;
		index = -1;
		updated = false;
		
		unDeliverableMsgList = new Vector();
		deliveredVector = new Hashtable();
		totalOrderedMsgList = new Vector();
		to_deliveredVector = new Hashtable();
		head = -1;
	}

	// reset
	void init(View view)
	{
		curView = view;
		size = curView.size();
		index = curView.getMembers().indexOf(Transport.getLocalAddress());
		unStableMsgMatrix = new Vector[size];
		stableMatrix = new long[size][size];
		stableVector = new long[size];
		receiveVector = new long[size];
		stableTOVector = new long[size];
			
		for ( int i=0; i<size; i++ )
		{
			unStableMsgMatrix[i] = new Vector();
			for ( int j=0; j<size; j++ ) {
				if ( i != j )
					stableMatrix[i][j] = 0;
				else
					stableMatrix[i][j] = Long.MAX_VALUE;
			}
			stableVector[0] = 0;
			receiveVector[i] = 0;
			stableTOVector[i] = 0;
		}
		Enumeration e = curView.getMembers().elements();
		while ( e.hasMoreElements() ) {
			Address m = (Address)e.nextElement();
			deliveredVector.put(m, new Long(-1));
			to_deliveredVector.put(m, new Long(-1));
		}
	}

	void setView(View view)
	{
		init(view);
	}

	/**
	 * Copies only the entries for current members that v contains; members missing from v keep -1,
	 * and extra keys in v are ignored.
	 */
	void initDeliveredVector(Hashtable v)
	{
		if ( curView == null )
			return;
		
		Enumeration e = curView.getMembers().elements();
		while ( e.hasMoreElements() ) {
			Address m = (Address)e.nextElement();
			if ( v.containsKey(m) )
				deliveredVector.put(m, v.get(m));
		}
	}

	long getReceivedTONumber()
	{
		synchronized(ton_lock) {
			return receivedTONumber;
		}
	}

	void setReceivedTONumber(long tonum)
	{
		synchronized(ton_lock) {
			receivedTONumber = tonum;
		}
	}

	// either total or atomic
	void delivered(Packet p)
	{
		// A total packet advances the shared number only when its sequence is higher, so a
		// repeated or older sequence changes nothing; the new number also fills this node's slot
		// in stableTOVector.
		if ( p.isTotal() ) {
			if ( p.getSequenceNumber() > getReceivedTONumber() ) {
				setReceivedTONumber(p.getSequenceNumber());
				synchronized(total_lock) {
					stableTOVector[index] = getReceivedTONumber();
				}
				deliveredVector.put(p.getSourceAddress(), new Long(p.getSerialNumber()));
			}
		}
		else if ( p.isAtomic() ) {
			synchronized(atomic_lock) {
				deliveredVector.put(p.getSourceAddress(), new Long(p.getSerialNumber()));
			}
		}
	}
		
	// whether the packet has already been delivered
	boolean hasDelivered(Packet p)
	{
		boolean ret = false;
		if ( Transport.isMyself((Address)p.getSourceAddress()) 
			 &&
			 !p.isTotal() ) {
			ret = true;
		}
		else if ( p.isTotal() ) {
			if ( (getReceivedTONumber() == -1) ||
				 (p.getSequenceNumber() == -1) ) {
				ret = false;
			}
			else if ( p.getSequenceNumber() <= getReceivedTONumber() ) {
				ret = true;
			}
			else {
				Long l = null;
				synchronized(total_lock) {
					l = (Long) to_deliveredVector.get(p.getSourceAddress());
				}
				if ( l != null && p.getSerialNumber() > l.longValue() ) {
					ret = true;
				}
			}
		}
		else if ( p.isAtomic() ) {
			synchronized(atomic_lock) {
				// The sender must have an entry here, which init supplies for each member of the
				// view.
				Long  l = (Long)deliveredVector.get(p.getSourceAddress());
				if ( (l.longValue() != -1) &&
					 (p.getSerialNumber() <= l.longValue()) ) {
					ret = true;
				}
			}
		}
		return ret;
	}

	/**
	 * Returns the live map, not a copy; the lock covers only the reference read.
	 */
	Hashtable getDeliveredVector()
	{
		synchronized(atomic_lock) {
			return deliveredVector;
		}
	} 

	// for total order
	void replace(Packet p)
	{
		synchronized(total_lock) {
			for ( int i=0; i<this.totalOrderedMsgList.size(); i++ ) {
				Packet pp = (Packet)this.totalOrderedMsgList.elementAt(i);
				if ( (pp.getSerialNumber() == p.getSerialNumber() )
					 &&
					 pp.source.equals(p.source) ) {
					this.totalOrderedMsgList.removeElementAt(i);
					break;
				}
			}
			this.totalOrderedMsgList.addElement(p);
			head = ((Packet)this.totalOrderedMsgList.firstElement()).getSequenceNumber();
		}
	}
	void save(Packet p)
		throws InterruptedException
	{
		// With fewer than 3 members nothing is buffered and updated stays unchanged.
		if ( size < 3 )
			return;
		
		if ( p.isTotal() ) {
			synchronized(total_lock) {
				this.totalOrderedMsgList.addElement(p);
			}
			if ( head == -1 )
				head = p.getSequenceNumber();
			// Folds the sender's received total-order number into stableTOVector and may drop
			// stabilised packets.
			update(p);
		}	
		else {
			synchronized(atomic_lock) {
				unStableMsgMatrix[p.getSenderIndex()].addElement(p);
			}
			if ( !p.isTotal() ||
				 !Transport.isMyself((Address)p.getSourceAddress()) ) {
				// The read lock is held only while fetching the current system view info, whose
				// index supplies the local column.
				GroupManager.getCurrentViewInfoRWLock(GroupManager.SYSTEM_GROUP).acquireReadLock();
				ViewInfo cur = GroupManager.getCurrentViewInfo(GroupManager.SYSTEM_GROUP);
				GroupManager.getCurrentViewInfoRWLock(GroupManager.SYSTEM_GROUP).releaseReadLock();
				synchronized(atomic_lock) {
					stableMatrix[p.getSenderIndex()][cur.getMyIndex()] = p.getSerialNumber();
					receiveVector[p.getSenderIndex()] = p.getSerialNumber();
				}
				// Merges the sender's own receive array into its column of the matrix.
				update(p.getReceiveArray(), p.getSenderIndex());
			}
		}
		updated = true;
	}


	/**
	 * Appends only when no equal packet is already held, so re-holding adds nothing.
	 */
	void hold(Packet p)
	{
		synchronized(und_lock) {
			if ( !unDeliverableMsgList.contains(p) )
				unDeliverableMsgList.addElement(p);
		}
	}

	// Clone the vector
	Vector getUnstableMsgs()
	{	
		// Returns a new vector in sender order, then arrival order, copied under the lock that
		// cleanup and update remove stable messages under.
		Vector v = new Vector();
		synchronized(atomic_lock) {
			for ( int i=0; i<size; i++ )
				for ( int j=0; j<unStableMsgMatrix[i].size(); j++ )
					v.addElement(unStableMsgMatrix[i].elementAt(j));
		}
		return v;
	}

	Vector getUnDeliverableMsgs()
	{
		return unDeliverableMsgList;
	}
	
	/**
	 * Builds a fresh vector of MsgInfo triples (view id, sender index, serial) for the held
	 * packets.
	 */
	Vector getUnDeliverableMsgList()
	{
		Vector v = null;
		synchronized(und_lock) {
			if ( unDeliverableMsgList != null ) {
				v = new Vector();
				Enumeration e = unDeliverableMsgList.elements();
				while ( e.hasMoreElements() ) {
					Packet p = (Packet)e.nextElement();
					v.addElement(new MsgInfo(p.getVid(), p.getSenderIndex(), p.getSerialNumber()));
				}
			}
		}
		return v;
	}

	//
	// Raise the stable vector to the given values where it lags behind,
	// and drop the messages that have become stable
	//
	void cleanup(long[] into)
	{
		// Ignored unless there is one value per member. For example, stableVector[1]=4 and
		// into[1]=6 raises row 1 cells below 6 to 6 and drops sender 1's packets with serials up
		// to 6.
		if ( into != null && into.length == size ) {
			synchronized(atomic_lock) {
				for ( int i=0; i<size; i++ ) {
					if ( stableVector[i] - into[i] < 0 ) {
						stableVector[i] = into[i];
						for ( int k=0; k<size; k++ ) {
							if ( stableMatrix[i][k] < into[i] )
								stableMatrix[i][k] = into[i];
						}
						// remove the messages that are now stable
						for ( int j=0; j<this.unStableMsgMatrix[i].size(); ) {
							Packet p = (Packet)unStableMsgMatrix[i].elementAt(j);
							if ( into[i] >= p.getSerialNumber() ) {
								unStableMsgMatrix[i].removeElementAt(j);
							}
							else
								j++;
						}
						updated = true;
					}
				}
			}
		}
	}

	// Cleanup total order messages if they have been stablized.
	void cleanup(long seqnum)
	{
		synchronized(total_lock) {
			if ( seqnum >= head ) {
				for ( int i=0; i<this.totalOrderedMsgList.size(); ) {
					Packet p = (Packet)this.totalOrderedMsgList.elementAt(i);
					if ( p.getSequenceNumber() <= seqnum ) {
						this.totalOrderedMsgList.removeElementAt(i);
						head = p.getSequenceNumber();
					}
					else
						i++;
				}
			}
		}
	}

	//
	// summarize and update the whole stable metrix based on the coming 
	// receive list 
	//
	void update(long [] from, int index)
	{
		int i, k;

		synchronized(atomic_lock) {			
			if ( from == null || from.length != size )
				return;
			if ( index < 0 || index >= size ) {
				if ( GroupCommunication.shouldLog(GroupCommunication.WARNING) )
					GroupCommunication.log("Internal: receiverIndex out of bound, receiverIndex=" + index);
			}
			for ( i=0; i<size; i++ ) {
				//
				// Fill the column
				//
				if ( i != index ) {
					stableMatrix[i][index] = from[i];
				}	
				else { 
					// The marker
					stableMatrix[i][index] = Long.MAX_VALUE;  
				}

				//			
				// The following code block is used to clean up 
				// unstable message buffer and update stable vector.
				//
				// Update the row of this new coming array and compare with stable vector
				//
				long min = Long.MAX_VALUE;
				for ( k=0; k<size; k++ ) {
					if ( stableMatrix[i][k] < min )
						min = stableMatrix[i][k];
				}
				if ( min > stableVector[i] ) {
					int idx, len;
					// The loop runs for the original length, while idx stays in place after each
					// removal, so each packet is visited once.
					for ( k=0, idx=0, len=unStableMsgMatrix[i].size();
						  k<len; 
						  k++ ) {
						Packet p = (Packet)unStableMsgMatrix[i].elementAt(idx);
						if ( min >= p.getSerialNumber() ) {
							unStableMsgMatrix[i].removeElementAt(idx);
						}
						else {
							idx++;
						}
					}
					stableVector[i] = min;
				}
			}

		}

		updated = true;
	}

	//
	// update stable total order vector
	//
	void update(Packet p)
	{
		if ( curView == null )
			return;

		synchronized(total_lock) {
			if ( p.getVid() != curView.getVid() )
				return;
			if ( p.getReceivedTONumber() != -1 ) {
				stableTOVector[p.getSenderIndex()] = p.getReceivedTONumber();
				long minv = Long.MAX_VALUE;
				for ( int i=0; i<size; i++ ) {
					if ( minv > stableTOVector[i] ) {
						minv = stableTOVector[i];
					}
				}
				if ( minv >= head ) {
					cleanup(minv);
				}
			}
		}
		updated = true;
	}

	/**
	 * Like the next two getters, this returns the live array, so callers see later changes.
	 */
	Vector[] getUnStableMsgMatrix()
	{
		synchronized(atomic_lock) {
			return this.unStableMsgMatrix;
		}
	}

	long[] getStableVector()
	{
		synchronized(atomic_lock) {
			return this.stableVector;
		}
	}
	
	long[] getReceiveVector()
	{
		synchronized(atomic_lock) {
			return this.receiveVector;
		}
	}

	Vector getTotalOrderedMsgList()
	{
		return totalOrderedMsgList;
	}

	/**
	 * Any exception thrown while the state is logged is swallowed, and finally always logs the end
	 * marker.
	 */
	public synchronized void dump()
	{
		try {
			GroupCommunication.log("\n");
			GroupCommunication.log("=== Message Buffer Dump: " + this + " ===");
			GroupCommunication.log("\n");
			GroupCommunication.log("Dump Stable Matrix:");
			for ( int i=0; i<size; i++ ) {
				StringBuffer sb = new StringBuffer();
				for ( int j=0; j<size; j++ ) {
					sb.append(" ").append(String.valueOf(this.stableMatrix[i][j]));
				}
				GroupCommunication.log(sb.toString());
			}
			StringBuffer sb = new StringBuffer();
			for ( int i=0; i<size; i++ ) {
				sb.append(" ").append(String.valueOf(this.stableVector[i]));
			}
			GroupCommunication.log("\n");
			GroupCommunication.log("stableVector:" + sb.toString());
			sb = new StringBuffer();
			for ( int i=0; i<size; i++ ) {
				sb.append(" ").append(String.valueOf(this.receiveVector[i]));
			}
			GroupCommunication.log("\n");
			GroupCommunication.log("receiveVector:" + sb.toString());
			sb = new StringBuffer();
			Enumeration e = unDeliverableMsgList.elements();
			while ( e.hasMoreElements() ) {
				Packet p = (Packet)e.nextElement();
				sb.append(" ").append(String.valueOf(p.getSerialNumber()));
			}
			GroupCommunication.log("\n");
			GroupCommunication.log("unDeliverableMsgList:" + sb.toString());
			GroupCommunication.log("\n");
			GroupCommunication.log("unStableMsgMatrix:");
			for ( int i=0; i<size; i++ ) {
				GroupCommunication.log("       Sender="+ i);
				sb = new StringBuffer();
				for ( int k=0; k<unStableMsgMatrix[i].size(); k++ ) {
					Packet p = (Packet)unStableMsgMatrix[i].elementAt(k);
					sb.append(" ").append(String.valueOf(p.getSerialNumber()));
				}
				GroupCommunication.log(sb.toString() + "\n");
			}
			
			GroupCommunication.log(" receivedTONumber="+this.getReceivedTONumber());
			GroupCommunication.log("\n");
			GroupCommunication.log("totalOrderedMsgList:");
			sb = new StringBuffer();
			for ( int i=0; i<totalOrderedMsgList.size(); i++ ) {
				Packet p = (Packet)totalOrderedMsgList.elementAt(i);
				sb.append(" ").append(String.valueOf(p.getSequenceNumber()));
			}
			GroupCommunication.log(sb.toString());
			GroupCommunication.log("head="+head);
			sb = new StringBuffer();
			for ( int i=0; i<size; i++ ) {
				sb.append(" ").append(String.valueOf(this.stableTOVector[i]));
			}
			GroupCommunication.log("stableTOVector:" + sb.toString());
		}
		catch(Exception e){
		}
		finally {
			GroupCommunication.log("\n");
			GroupCommunication.log("=== End Message Buffer Dump: " + this + " ===");			
		}
	}


	public boolean updated()
	{
		return updated;
	}
	
	public void setUpdated(boolean b)
	{
		updated = b;
	}

	/**
	 * True unless some other member's slot in rcv exceeds what this node has received from it; the
	 * local slot is skipped. A null rcv or a length mismatch gives true. For example,
	 * receiveVector [4,2,5] and rcv [3,2,9] with index 2 gives true.
	 */
	public boolean hasReceivedAll(long[] rcv)
	{
		boolean received = true;
		if ( rcv == null ) {
			return received;
		}
		synchronized(atomic_lock) {
			if ( rcv.length == receiveVector.length ) {
				for ( int i=0; i<rcv.length; i++ ) {
					if ( (rcv[i] > receiveVector[i]) &&
						 ( i != index) ) {
						received = false;
						break;
					}
				}
			}
		}
		return received;
	}
}
