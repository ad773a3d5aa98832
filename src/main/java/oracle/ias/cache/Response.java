/*
 * Tracks one outstanding request. A thread blocks in waitFor while reply handlers record answers
 * from other members, and the object is reused after free. Each reply carries a version that must
 * equal the current version, so answers to an earlier use of the same object are dropped. A set of
 * participant bits records who still has to answer, and each reply clears its sender's bit. The
 * wait ends when that set is empty, a single expected reply has arrived, a search has finished, or
 * a failure is reported.
 */
package oracle.ias.cache;

import java.util.Vector;

class Response
   {
      static final int OK=1;
      static final int FAILED=2;
      static final int WAITING=3;
      static final int NOTOWNER=4;
      static final int REJECTED=5;
      static final int INVALID=6;
      static final int LOCKWAITER=7;
      static final int UNKNOWN=0;
      /**
       * Generation counter compared with the version part of each reply; free raises it, so late
       * replies to a previous use are ignored.
       */
      int	version=0;
      int	id;
      int	viewId=0;
      /**
       * Members that still owe a reply, one bit per member id; null until setParticipants runs for
       * the current version.
       */
      BitMap participants;
      /**
       * Result of a search, or a Vector of results when saveSearchList collects several.
       */
      Object retObj;
      int	status;
      boolean singleReply;
      boolean replyReceived;
      boolean searchComplete;
      /**
       * Link in the free list kept by ResponseQ.
       */
      Response next;

      public Response(int id)
         {
            this.id=id;
            this.next=null;
            this.retObj=null;
            this.singleReply=false;
            this.replyReceived=false;
            this.searchComplete=false;
            this.status=UNKNOWN;
            this.participants=null;
         }

      /**
       * Returns true when the reply is consumed or stale. It returns false only when more than one
       * reply is expected and the participant set is not yet known, so the caller can deliver it
       * again later. The status parameter hides the field here, so the tests below look at the
       * incoming reply's status.
       */
      synchronized boolean recordResponse(int srcId,int status,int msgId)
         {
            if (version != msgId)
                 {
                    return (true);
                 }
// responses to invalidate and to update with no participants
//  for retObj/or search complete
// responses to flush or destroy  with participants but no return object
//
            replyReceived=true;
            if(status== FAILED)
               this.status=status;
            // A single expected reply, or any failure, ends the wait at once without touching the
            // participant set.
            if( singleReply || status==FAILED )
                 {
                    wakeup();
                    return(true);
                 }
            else if( participants==null)
                 {
                    return(false);
                 }
            else
                 {
                    // For example, with members 2 and 5 pending, a reply from 5 leaves bit 2 set;
                    // the later reply from 2 empties the set, marks OK and wakes the waiter.
                    participants.clearBit(srcId);
                    if (participants.isZero())
                       {
                        this.status=OK;
                        wakeup();
                       }
                    return(true);
                 }
         }

      /**
       * Handles a reply to an ownership request, with reject carrying the sender's answer. A reply
       * from this same member only marks replyReceived. Returns false only when the answer does
       * not settle the request and no participant set is known yet.
       */
      synchronized boolean awaitOwnership(int srcId,boolean fromMyself,int msgId,int reject)
         {
            if (version != msgId)
                 {
                    return (true);
                 }
            if (fromMyself)
                 {
// this is used as flag that it has been received
                    replyReceived=true;
                    return (true);
                 }
            if (reject==FAILED || reject== INVALID)
               this.status=reject;
            else if (reject == OK || reject == LOCKWAITER)
               {
// status could be failed if shunned before reply to lottery
                  if (!(this.status==FAILED || this.status==INVALID))
                     this.status = reject;
               }
            // Here status is the field, so OK, FAILED, INVALID or LOCKWAITER from any earlier
            // reply settles the request. Any other answer, such as NOTOWNER, only clears its
            // sender's bit, and the request becomes OK once every participant has answered that
            // way.
            if (status==OK || status==FAILED|| status == INVALID|| status==LOCKWAITER)
                 {
                    searchComplete=true;
                    wakeup();
                    return(true);
                 }
            else
                 {
                    if (participants==null)
                         return(false);
                    participants.clearBit(srcId);
                    if (participants.isZero())
                         {
                            status=OK;
                            wakeup();
                         }
                    return(true);
                 }
         }

      /**
       * The long version is compared with the int field, so only a result for the current
       * generation is stored.
       */
      synchronized void saveSearch(long msgVersion,Object obj)
         {
            if(msgVersion!= version)
               return;
            this.retObj=obj;
            searchComplete=true;
            wakeup();
         }

      /**
       * Appends one result to a Vector kept in retObj and creates the Vector on the first call. It
       * does not wake the waiter, so completion must be signalled by another call such as
       * recordResponse.
       */
      synchronized void saveSearchList(long msgVersion,Object obj)
         {
            if(msgVersion!= version)
               return;
	    Vector v = (Vector) retObj;
	    if(( null ==v ))
	       {
	         v=new Vector();
	         retObj=v;
	       }
	     v.addElement(obj);
         }

      /**
       * Installs the members expected to answer and the view they were computed in; ignored for a
       * stale version.
       */
      synchronized void setParticipants(long msgVersion,BitMap map,int vid)
         {
            if(msgVersion!= version)
               return;
            participants=map;
            viewId=vid;
         }
//
// for a newer view, drops participants that are not in map
//
      synchronized void resetPmap(BitMap map,int vid)
         {
           // Applies only to a newer view, and only while the request has not failed or become
           // invalid. The live members are ANDed into the pending set, so replies owed by members
           // that left are no longer awaited. For example, pending {1,4} and live {1,2,3} leave
           // {1}; an empty result completes the request as OK.
           if(  (vid>viewId)  && (status!= FAILED) && ( status != INVALID ) )
             {
              participants.andMap(map);
              if(participants.isZero())
                 {
                  status=OK;
                  wakeup();
                 }
             }
         }

      /**
       * FAILED, REJECTED, INVALID and LOCKWAITER wake the waiter so it re-checks its conditions;
       * other values are stored without waking it.
       */
      synchronized void setStatus(int rsp)
         {
            status=rsp;
            if(status==FAILED || status==REJECTED
            || status == INVALID || status == LOCKWAITER )
               wakeup();
         }
      /**
       * Blocks on this object's monitor until the request completes. Throws on failure or an
       * invalid object, and throws TimeoutException when ms runs out. wait releases the monitor so
       * the record and save methods can run. The loop re-checks every condition after each wake,
       * so an early wake just waits again for the remaining time.
       */
      synchronized void waitFor(int ms)throws ResponseFailedException,
         InvalidObjectException,TimeoutException,InterruptedException
         {

            long startTime,endTime,timeLeft,tms;
	    tms=(long) ms;
            startTime=System.currentTimeMillis();
            // For example, ms=5000 started at 1000 gives a deadline of 6000. After each wakeup the
            // remaining time is recomputed from it, unless ms is negative.
            endTime=tms+startTime;
            timeLeft = tms;
            // a negative timeout waits practically forever
            if( tms < 0)
                   timeLeft=999999999L;
            while ( true )
               {
                  if(status== FAILED)
                          throw new ResponseFailedException(CacheInternal.EXP_RESPFAIL);
                  if ( status == INVALID )
                          throw new InvalidObjectException(CacheInternal.EXP_INVALOBJ);
                  if( participants.isZero() || ( singleReply && replyReceived ) )
                     break;
                  if(searchComplete)
                      break;
                   // The logged state includes the participant set that is still pending.
                   if ( timeLeft <=0 )
                         {
                           if ( CacheInternal.logger.shouldLog(CacheLogger.DEBUG) )
                             {
                                 CacheInternal.logger.log(toString());
                             }
                          throw new TimeoutException();
                         }
                  wait(timeLeft);
                 if( tms >= 0)
                    timeLeft=endTime-System.currentTimeMillis();
                 }
         }
	/**
	 * notify wakes one thread waiting on this object, the caller blocked in waitFor.
	 */
	synchronized void wakeup()
            {
                notify();
            }
	/**
	 * Raising version makes any reply still in flight for the previous request fail the version
	 * check; next is left for ResponseQ to set.
	 */
	synchronized void free()
            {
                version++;
                participants=null;
                retObj=null;
                singleReply=false;
                replyReceived=false;
                searchComplete=false;
	        status=UNKNOWN;
            }
      public String toString()
      { return(new String("version="+version+" id="+id+" viewId="+viewId+" BitMap="+
          participants+" status="+status+" singleReply="+singleReply+" replyReceived="+
          replyReceived+" searchComplete="+searchComplete));
      }
   }
