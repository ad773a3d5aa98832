/*
 * Manages a static pool of WorkerThreads that all pull from one TaskQ. init starts the minimum
 * number of threads. Each worker reports busy and idle through setBusy, which starts or revives a
 * thread when every running thread is busy, and stops at most one thread that has idled past
 * IDLE_TIME when there is more than one spare. Threads are stopped by clearing their shouldRun
 * flag, so a flagged thread that has not exited yet can be revived in its old slot.
 * getAcceptPriority turns the busy count into the priority TaskQ uses to hold back work.
 */
package oracle.ias.cache;

public class ThreadPool {
	static final int DEFAULT_MIN = 5;
	static final int DEFAULT_MAX = 10;
	static final int LOW_PRIORITY = 0;
	static final int NORM_PRIORITY = 1;
	static final int HIGH_PRIORITY = 2;
	static final int IDLE_TIME = 5000; // millisecond
	static final int JOIN_TIME = 2000; // 2 seconds timeout for threads to die

	static int minThreads = DEFAULT_MIN;
	static int maxThreads = DEFAULT_MAX;

	/**
	 * Indexed by worker id; slots above those started stay null until startNewThread fills them.
	 */
	static WorkerThread workers[];

	static TaskQ taskQ;

	static boolean[] busy;		// busy queue of workers
	static long[] time;		// idle time queue of workers

	/**
	 * runThreads counts workers currently meant to run, adjusted when a flag is set, not when a
	 * thread actually ends.
	 */
	static int busyThreads = 0;
	static int runThreads = 0;

	static boolean ready = false;

	// init should be called from a synchronized context
	static void init(int min, int max, TaskQ tq) throws CacheException{
		if (ready)
			return;

		// Non-positive arguments keep the current values, which are the defaults on a first call.
		if (min > 0)
			minThreads = min;
		if (max > 0)
			maxThreads = max;
		if (minThreads > maxThreads) {
			throw new InvalidArgumentException(CacheInternal.EXP_INVALARG+": min, max");
		}

		taskQ = tq;
		// One spare slot: a max of 10 gives arrays of 11, and from here on maxThreads holds 11,
		// which getMaxThread returns and getAcceptPriority offsets by one.
		maxThreads += 1;

		workers = new WorkerThread[maxThreads];
		busy = new boolean[maxThreads];
		time = new long[maxThreads];

		long ctrtime = System.currentTimeMillis();
		for (int i=0; i<minThreads; i++) {
			workers[i] = new WorkerThread(i);
			time[i] = ctrtime;
			runThreads++;
			workers[i].start();
		}
		ready = true;
	}
	
	// term should be called from a synchronized context
	static void term() {
		if (!ready)
			return;

		// Workers check shouldRun only between tasks; wakeupAll lets waiting ones rescan the
		// queue.
		for (int i=0; i <maxThreads; i++)	// tell all threads to stop
			if (workers[i] != null)
				workers[i].setShouldRun(false);
		taskQ.wakeupAll();

		for (int i=0; i < maxThreads; i++)	// wait for them to stop
			try {
				if (workers[i] != null)
					workers[i].join(JOIN_TIME);
			} catch (InterruptedException e) { }
		ready = false;
	}

	static void setMaxThread(int max) {
		// Only the value changes; arrays sized by init keep their length.
		maxThreads = max;
	}

	static int getMaxThread() {
		return maxThreads;
	}

	/**
	 * id must be a slot index given out by init or startNewThread. Example with min 5: when a
	 * fifth of five running threads goes busy, 5 >= 5 starts another. With 7 running and 5 left
	 * busy after an idle report, 7 > 5 and 7 > 6, so one idle thread may be stopped.
	 */
	static synchronized void setBusy(int id, boolean flag) {
		if (flag) {	// busy
			busy[id] = true;
			busyThreads++;

			if (busyThreads >= runThreads)
				startNewThread();
		} else {	// idle
			busy[id] = false;
			busyThreads--;
			time[id] = System.currentTimeMillis();

			if (runThreads > minThreads &&
					runThreads > busyThreads+1)
				shrinkThread();
		}
	}

	private static void startNewThread() {
		int id;
		// Prefers a thread already told to stop but still alive, since it only needs its flag set
		// back.
		for (id=0; id < maxThreads; id++)
			if (workers[id] != null &&
					!workers[id].isShouldRun() &&
					!workers[id].isStop()) // restart a thread told to stop that has not ended yet
				break;

		if (id < maxThreads) { // restart
			if (CacheInternal.shouldLog(CacheLogger.DEBUG))
				CacheInternal.logger.log("[OCS4J:Memory]  restart thread=" + id +
					" busy=" + busyThreads + " run=" + runThreads);
			workers[id].setShouldRun(true);
			time[id] = System.currentTimeMillis();
			runThreads++;
			return;
		}

		// A slot is free if never used or its thread has finished.
		for (id=0; id<maxThreads; id++) // start
			if (workers[id] == null || workers[id].isStop())
				break;

		// With every slot taken, nothing starts and runThreads stays as it is.
		if (id<maxThreads) {
			if (CacheInternal.shouldLog(CacheLogger.DEBUG))
				CacheInternal.logger.log("[OCS4J:Memory]  start thread=" + id +
					" busy=" + busyThreads + " run=" + runThreads);
			workers[id] = new WorkerThread(id);
			time[id] = System.currentTimeMillis();
			runThreads++;
			workers[id].start();
			return;
		}
	}

	private static void shrinkThread() {
		long ctrtime = System.currentTimeMillis();
		// Stops at most one thread, and only one idle longer than IDLE_TIME; it leaves its loop
		// once its current getTask returns.
		for (int id=0; id<maxThreads; id++)
			if (workers[id] != null &&
					busy[id] == false &&
					workers[id].isShouldRun() &&
					(ctrtime-time[id]>IDLE_TIME)) {
				workers[id].setShouldRun(false);
				runThreads--;
				if (CacheInternal.shouldLog(CacheLogger.DEBUG))
				CacheInternal.logger.log("[OCS4J:Memory]  shrink thread=" + id +
					" busy=" + busyThreads + " run=" + runThreads);
				return;
			}
	}

	/**
	 * Example with min 5 and max 10 (maxThreads 11): up to 5 busy gives LOW, 6 to 9 give NORM, 10
	 * or more give HIGH.
	 */
	static synchronized int getAcceptPriority() {
		int priority;

		if (busyThreads <= minThreads)
			// no danger, deliver everything
			priority = ThreadPool.LOW_PRIORITY;
		else if (busyThreads < maxThreads-1)
			priority = ThreadPool.NORM_PRIORITY;
		else
			// in danger
			priority = ThreadPool.HIGH_PRIORITY;

		if (CacheInternal.shouldLog(CacheLogger.DEBUG))
			CacheInternal.logger.log(CacheInternal.MEM +
				Thread.currentThread().getName() + " priority=" + priority +
				" busy=" + busyThreads);
		return priority;
	}
}
