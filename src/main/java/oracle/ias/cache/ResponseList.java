package oracle.ias.cache;

/**
 * A list of outstanding responses.
 */


public class ResponseList
   {
      /**
       * Initial capacity, and the step the list grows by when full.
       */
      static final int INIT_LIST=16;
      int idx;
      Response[] list;
	/**
         * Constructs a response list
         */

      public ResponseList()
       {
         growRespList(INIT_LIST);
       }

      void addToReplyList(Response rsp)
         {
            // Grows past idx by INIT_LIST, so idx=16 gives a length of 32. Existing entries are
            // kept.
            if (list==null || list.length <= idx)
               growRespList(idx+INIT_LIST);
            list[idx]=rsp;
            idx++;
         }
	/**
         * blocks till all the responses complete. The responses are
         * returned to the free-list.
         * @exception  TimeoutException waits at most within the timeout specified.
         * This timeout is cumulative over all responses.
          */
      void waitForAll(int timeout) throws TimeoutException,
	                                         InterruptedException, CacheException
         {
            long startTime,endTime,timeLeft,tms;
	    tms=(long) timeout;
            startTime=System.currentTimeMillis();
            endTime=tms+startTime;
            timeLeft = timeout;
            // This scans the whole array. If a wait throws, later entries stay in place so
            // cancelAll can still free them.
            for(int i=0; i<list.length; i++)
               if(list[i]!=null)
                  {
                     // The timeout is shared. With 1000 ms and a first wait of 300 ms, the next
                     // wait gets 700 ms.
                     list[i].waitFor((int)timeLeft);
		     // Returning the slot bumps its version, so late replies to it are dropped.
		     CacheInternal.respQ.freeRespSlot(list[i].id);
		     list[i]=null;
                     timeLeft=endTime-System.currentTimeMillis();
		     // Clamped to 0, so each remaining response is only checked and times out if it is not
		     // complete. A negative timeout stays negative, so each wait is practically forever.
		     if(timeLeft <0 && tms >= 0)
		        timeLeft=0;
                  }
	     idx=0;
          }
	/**
 	 * cancels all pending responses and returns them to the free-list.
         */
      void cancelAll()
         {
            for(int i=0; i<list.length; i++)
               if(list[i]!=null)
                  {
		     CacheInternal.respQ.freeRespSlot(list[i].id);
		     list[i]=null;
                  }
                          idx=0;
           }
      /**
       * neededLen must not be below the current length, because every old entry is copied.
       */
      private void growRespList(int neededLen)
         {
            Response[] newlist;
            int oldlen=0;
            newlist=new Response[neededLen];
            if(list!=null)
               {
                 oldlen=list.length;
                 for(int i=0; i<oldlen; i++)
                    newlist[i]=list[i];
               }
             for(int i=oldlen; i< newlist.length; i++)
                newlist[i]=null;
            list=newlist;
         }
   }
