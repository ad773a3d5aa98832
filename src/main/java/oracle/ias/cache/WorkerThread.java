/*
 * Runs as a daemon thread in a shared group, repeatedly taking a task from the pool's TaskQ and
 * marking itself busy around each execute. It leaves its loop when shouldRun is cleared, getTask
 * returns null, or an exception escapes.
 */
package oracle.ias.cache;

class WorkerThread extends Thread {
	static ThreadGroup WORKER_GRP = new ThreadGroup("Worker-Thread-Group");

	int id;
	volatile boolean shouldRun = true;
	volatile boolean stop = false;

	WorkerThread(int i) {
		super(WORKER_GRP, "Worker-" + i);
		id = i;
		setDaemon(true);
	}

	void setShouldRun(boolean flag) {
		shouldRun = flag;
	}

	boolean isShouldRun() {
		return shouldRun;
	}

	boolean isStop() {
		return stop;
	}

	public void run() {
		try {
			while (shouldRun) {
				Task task = ThreadPool.taskQ.getTask();
				if (task == null)
					break;
				// The busy report comes after getTask returns, so a thread blocked waiting counts
				// as idle.
				ThreadPool.setBusy(id, true);
				task.execute();
				ThreadPool.setBusy(id, false);
			}
		} catch (Exception ex) {
			CacheInternal.exceptionLog(CacheInternal.MEM, ex);
		}
		// Set on every exit path so startNewThread can reuse this slot.
		stop = true;
	}
}
