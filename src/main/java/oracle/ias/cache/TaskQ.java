/*
 * Holds pending tasks in a doubly linked FIFO that worker threads pull from, where retrieval may
 * skip over tasks that cannot be delivered yet. enqueue appends a task (wrapping a GroupMessage
 * first) and notifies one waiter. getTask scans from the head for the first task that
 * isDeliverable accepts at the pool's current accept priority. It records that task with
 * startDeliver and unlinks it, or waits if none qualifies. startDeliver and endDeliver bracket a
 * group message's delivery in dMap and dViewChange, so type 0 messages from a source already in
 * delivery, and a second type 1 message, are held back. Every method synchronizes on the instance,
 * which is also the wait/notify monitor.
 */
package oracle.ias.cache;

import java.util.Vector;

import oracle.ias.cache.group.GroupMessage;
import oracle.ias.cache.group.MessageQueue;
import oracle.ias.cache.group.Packet;

class TaskQ implements MessageQueue {
	/**
	 * Singleton, created lazily by getInstance and cleared again by rest.
	 */
	private static TaskQ tq = null;
	/**
	 * Advanced only when debug logging is on; it just numbers deliveries in the log.
	 */
	private static long seqId = 0;
	Task head;
	Task tail;
	/**
	 * Kept in step by enqueue and the dequeue methods; endDeliver reads it to decide whether to
	 * wake a waiter.
	 */
	int count;
	/**
	 * Source addresses of type 0 packets whose delivery has started and not ended; removeElement
	 * in endDeliver drops one matching entry per call.
	 */
	Vector dMap;
	/**
	 * True while a type 1 message is being delivered, which keeps any other type 1 message queued.
	 */
	boolean dViewChange;
	/**
	 * Cleared by rest; ends the getTask loop so waiting workers receive null.
	 */
	boolean iamworking;
	private byte[] t_lock = new byte[0];

	private TaskQ() {
		head = tail = null;
		count = 0;
		dMap = new Vector();
		dViewChange = false;
		iamworking = true;
	}
	
	static TaskQ getInstance() {
		if (tq == null) {
			tq = new TaskQ();
		}
		return tq;
	}

	synchronized Task getTask() { // returned task is dequeued and must be run; null once stopped
		Task task = null;

		while (iamworking) {
			// Re-read on every pass because pool load can change while this thread waits.
			int priority = ThreadPool.getAcceptPriority();
			// task is null on the first iteration, so the walk starts at head and then follows
			// next until a deliverable task or the end.
			do { // find first deliverable message
				if (task == null)
					task = head;
				else
					task = task.next;
				if (task != null && isDeliverable(task, priority)) {
					// Recording the delivery before unlinking, both under this lock, means no
					// other worker can take the same task or a conflicting one in between.
					startDeliver(task);
					dequeue(task);
					break;
				}
			} while (task != null);

			if (task != null) // found, run it
				return task;

			// nothing to run or nothing deliverable
			waitForWork(0);
			if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
				CacheInternal.logger.log(CacheInternal.CACHEMGR +
					Thread.currentThread().getName() + " wake up Task=" + head );
		}
		// Reached only after rest cleared iamworking; WorkerThread treats null as the signal to
		// leave its loop.
		return null;
	}
	
	synchronized Task dequeue() { // dequeue from head
		if (head == null)
			return null;

		Task first = head;
		head = head.next;
		if (head != null)
			head.prev = null;
		// When the list empties, tail still points at the removed task; enqueue tests head rather
		// than tail, so it is overwritten on the next append.
		count--;
		return first;
	}
	
	synchronized void dequeue(Task task) { // dequeue out of middle
		if (task == null)
			return;

		// The task must be in this queue; one with no prev is taken to be head. The unlinked task
		// keeps its own next and prev links.
		if (task.prev == null)
			dequeue();
		else if (task.next == null) {
			tail = task.prev;
			tail.next = null;
			count--;
		} else {
			task.prev.next = task.next;
			task.next.prev = task.prev;
			count--;
		}
	}
	
	synchronized void putTask(Task task) {
		enqueue(task);
	}

	/**
	 * Group messages are wrapped as GROUPMESSAGE tasks; one waiter is notified per task.
	 */
	public synchronized void enqueue(Object obj) { // may be GroupMessage or Task
		Task task = null;
		if (obj instanceof GroupMessage)
			task = new Task(Task.GROUPMESSAGE, obj);
		else if (obj instanceof Task)
			task = (Task)obj;
		
		// On an empty list the task becomes head; in both branches next is cleared and tail moved,
		// so a re-queued task carries no stale links.
		if (head == null) {
			head = task;
			head.prev = null;
		} else {
			tail.next = task;
			task.prev = tail;
		}
		task.next = null;
		tail = task;
		count++;
  
		if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
			CacheInternal.logger.log("[OCS4J:CacheMgr]  enqueue a Task=" + task);
		// One waiter per task keeps a single enqueue from waking the whole pool.
		wakeup();
	}
	
	synchronized void waitForWork(int timeout) {
		try {
			// An interrupt is swallowed; the caller's loop re-checks its own condition.
			wait(timeout);
		} catch (InterruptedException e) {}
	}
	
	synchronized void wakeup() {
		notify();
	}
	
	synchronized void wakeupAll() {
		notifyAll();
	}
	
	synchronized void flush() {
		// Drops all queued tasks but leaves dMap and dViewChange untouched.
		head = tail = null;
		count = 0;
	}
	
	/**
	 * Only GROUPMESSAGE tasks are tracked; other task types need no delivery bookkeeping.
	 */
	synchronized void startDeliver(Task task) {
		if (task.taskType != Task.GROUPMESSAGE)
			return;
		GroupMessage msg = (GroupMessage)task.info;
		if (msg.type == 1)
			dViewChange = true;
		else if (msg.type == 0) {
			Packet pack = (Packet)msg.messageInfo;
			dMap.addElement(pack.getSourceAddress());
		}
		if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG)) {
			seqId++;
			CacheInternal.logger.log(CacheInternal.CACHEMGR +
				Thread.currentThread().getName() +
				" DeliverId=" + seqId + " start delivery " +
				" task=" + task + " dMap=" + dMap);
		}
	}
  
	synchronized void endDeliver(Task task) {
		if (task.taskType != Task.GROUPMESSAGE)
			return;
		GroupMessage msg = (GroupMessage)task.info;
		if (msg.type == 1)
			dViewChange = false;
		else if (msg.type == 0) {
			Packet pack = (Packet)msg.messageInfo;
			dMap.removeElement(pack.getSourceAddress());
		}
		// Ending a delivery can make a held-back task deliverable, so one waiter is woken to
		// rescan.
		if (count > 0) // if something in queue, wake it
			wakeup();
		if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
			CacheInternal.logger.log(CacheInternal.CACHEMGR +
				Thread.currentThread().getName() +
				" DeliverId=" + seqId + " end delivery " +
				" task=" + task + " dMap=" + dMap);
	}

	/**
	 * Other tasks: CLEANLOCK always passes, the rest only at LOW_PRIORITY. Group messages: type 2
	 * always; type 1 unless another is in delivery; type 0 only if its source is not in dMap and
	 * priority is at most NORM. E.g. at HIGH_PRIORITY only CLEANLOCK, type 2 and an unblocked type
	 * 1 get through.
	 */
	synchronized boolean isDeliverable(Task task, int priority) {
		if (task.taskType != Task.GROUPMESSAGE) { // not GroupMessage
			if (task.taskType == Task.CLEANLOCK)
				return true;
			// other tasks only at low priority
			if (priority == ThreadPool.LOW_PRIORITY)
				return true;
			else
				return false;
			}

		// GroupMessage
		GroupMessage msg = (GroupMessage)task.info;
		if (msg.type == 2)
			return true;
		if (msg.type == 1 && dViewChange)
			return false;
		if (msg.type == 1)
			return true;
		
		Packet pack = (Packet)msg.messageInfo;
		if (!dMap.contains(pack.getSourceAddress()) && priority <= ThreadPool.NORM_PRIORITY)
			return true;

		if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
			CacheInternal.logger.log(CacheInternal.CACHEMGR +
				Thread.currentThread().getName() +
				" not deliverable, priority=" + priority +
				" task=" + task + " dMap=" + dMap);
		return false;
	}
	
	synchronized void rest() {
		// Waiting threads see this only when woken, for example by wakeupAll.
		iamworking = false;
		tq = null;
	}
}
