package oracle.ias.cache;

/**
 * Thread that periodically cleans the cache.  It will wake up
 * periodically and look through the TTL queue for expired slots.
 * It will also look for disk spillover and objects that should be
 * purged.
 **/
class CacheCleaner extends Thread 
{
  /**
   * Upper bound on one sleep in milliseconds. The loop uses the smaller of this and intvllen.
   */
  final static int MAXWAIT = 5000;

  public CacheCleaner() 
  {
    setName("CacheCleaner");
    // Daemon, so this thread alone never keeps the JVM running.
    setDaemon(true);
  }

  public void run()
  {
    CacheHandle rh = new CacheHandle();
    long detectTime, curTime;
    long pTime, nextTime, diskClean; 
    boolean force;
    int waitTime, maxWait;

    pTime = detectTime = 0;

    // compute the target max disk space
    diskClean = (long)((float)CacheInternal.diskMaxSize * CacheInternal.HIGHWATER);
  
    // compute a sensable sleep time
    maxWait = (CacheInternal.intvllen < MAXWAIT ? 
                CacheInternal.intvllen : MAXWAIT);

    // Runs until the TTL queue stops working, then releases the cleaner slot.
    while(CacheInternal.ttlQ.isWorking())
    {
      // start a new interval if we need to
      force = CacheInternal.newInterval();

      // Do we need to do a more elaborate cleaning
      if(force || CacheInternal.curObjCnt > (int)(CacheInternal.HIGHWATER * (float)CacheInternal.objectMax) ||
          CacheInternal.curCacheSize > (long)(CacheInternal.HIGHWATER * (float)CacheInternal.cacheMaxSize) 
	  || CacheInternal.globalDiskSize > diskClean 
	  || CacheInternal.localDiskSize > diskClean) 
      {
        // cleanup the cache
        CacheInternal.cleanCache(force);
      }
  
      // cleanup any Idle CacheIterators
      CacheInternal.cleanIdle();
  
      // decide how long we will sleep by peeking into the TTL Queue
      nextTime = CacheInternal.ttlQ.getNextTime();

      if(nextTime == 0)
        // wait the maximum time if queue is empty
        waitTime = maxWait;
      else
      {
        waitTime = (int)(nextTime - System.currentTimeMillis());
        // An entry already due gives a 1 ms wait, so waitForWork never gets zero or a negative
        // time.
        if(waitTime <= 0) {
          waitTime = 1;
        }
        // don't sleep longer than the maximum wait
        if(waitTime > maxWait) {
          waitTime = maxWait;
        }
      }

      if(CacheInternal.logger != null)
        CacheInternal.logger.flush();

      // now sleep
      CacheInternal.ttlQ.waitForWork(waitTime);

      curTime = System.currentTimeMillis();

      // Distributed cache 

      if(CacheInternal.rootDiskPath != null) 
      {
         if(!CacheInternal.isDistributed())
         {
            if(curTime - pTime > CacheInternal.pingInterval)
            {
               CacheInternal.writeOurTimeStamp(false);
               pTime = curTime;
            }
         }

         // make the events detection go through a separate thread
         if(curTime - detectTime > CacheInternal.detectInterval)
         {
            Task newTask = new Task(Task.DEATHDETECTION, null);

            CacheInternal.asyncTaskQ.putTask(newTask);

            if(CacheInternal.invalidationList != null && 
               CacheInternal.invalidationList.size() != 0)
            {
               newTask = new Task(Task.CLEANDISK, null);

               CacheInternal.asyncTaskQ.putTask(newTask);
            }

            detectTime = curTime;
         }

         // Refreshed because the work above takes time, and the expiry loop below must compare
         // against the current time.
         curTime = System.currentTimeMillis();
      }

      // invalidate the entries whose time to live has expired
      for(nextTime = CacheInternal.ttlQ.getNextTime();
          nextTime > 0 && curTime >= nextTime; 
          nextTime = CacheInternal.ttlQ.getNextTime(), curTime = System.currentTimeMillis())
      {
        TimeElement te = CacheInternal.ttlQ.getNext();

        try 
        {
          // Invalidates only if the slot's timeToLive still equals the queued expiry. An entry
          // whose TTL changed after queueing is dropped without action.
          if(te.slot.timeToLive == te.expireTime)
            rh.invalidate(te.objid, false, te.destroy, false);
        }
        catch (Exception e)
        {
          // A failure on one entry is logged and the remaining expired entries are still
          // processed.
          CacheInternal.exceptionLog(CacheInternal.CACHEMGR, e);
          // ignore any problems while iterating over the slot
        }
      }

    } // while loop

    // release the thread back to the system
    CacheInternal.cleanerThr = null;
  } 
}
