/*
 * Unit of work run by a cache worker: taskType picks the action and info carries its data. Tasks
 * are also serialized between members, and on arrival the transient fields are filled from the
 * carrying packet before the task goes to Net.receive. execute dispatches on the type, sending
 * replies into the response pool and local work to a pooled CacheHandle. Afterwards it returns any
 * handle it took and reports the end of delivery to TaskQ. Exceptions and errors from the work are
 * logged rather than passed on.
 */
package oracle.ias.cache;

import java.io.Serializable;

import oracle.ias.cache.group.GroupMessage;
import oracle.ias.cache.group.Packet;
import oracle.ias.cache.group.ViewChange;

class Task implements Serializable
{
   static final int RESPOND		= 1;
   static final int INVALIDATE		= 2;
   static final int UPDATE		= 3;
   static final int TODISK		= 5;
   static final int DISKUPDATE		= 6;
   static final int NETSEARCH		= 7;
   static final int SEARCHRESULT	= 8;
   static final int GETLOCK		= 9;
   static final int RESPLOCK		= 10;
   static final int NEWVIEW		= 11;
   static final int SEARCHRESULTLIST= 12;
   static final int CACHEWATCH 		= 13;
   static final int DISKSEARCH 		= 14;
   static final int FLUSH 		= 15;
   static final int CLEANLOCK 		= 16;
   static final int DISABLE 		= 17;
   static final int ENABLE 		= 18;
   static final int DISKMAP	 	= 19;
   static final int ASYNCLOAD	 	= 31;
   static final int INVOBJEVENT 	= 32;
   static final int DESTROY 		= 33;
   static final int OBJEVENT 		= 34;
   static final int GROUPMESSAGE 	= 41;
   static final int DEATHDETECTION 	= 51;
   static final int CLEANDISK 		= 52;


   /**
    * Selects the case in execute and the label in toString.
    */
   int     taskType;
   Object  info;
   /**
    * Object id passed to invalidate for INVALIDATE and DESTROY.
    */
   long      id=0;
   long	      maxWaitTime;
    /**
     * Sender address, receive array and view id copied from the received packet; these are not
     * serialized.
     */
    transient Object replyAddr;
    transient long[] receivedVector;
    transient int viewId;
      transient Task prev;
      transient Task next;
      transient boolean session;
      /**
       * True when the packet came from this member; RESPLOCK passes it on, so a member's own reply
       * only marks receipt.
       */
      transient boolean self;


    Task(int typ, Object o)
      {
         taskType=typ;
         info=o;
         id=0;
         session=false;
         self=false;
	 maxWaitTime =0;
      }
    Task(int typ, Object o, boolean sessionFlag)
      {
         taskType=typ;
         info=o;
         id=0;
         session=sessionFlag;
	 maxWaitTime =0;
      }
    Task(int typ, Object o, long oid)
      {
         taskType=typ;
         info=o;
         id=oid;
         session=false;
      }
void execute() throws CacheException
    {
       Message mInfo;
       CacheHandle handle=null;
          if (CacheInternal.shouldLog(CacheLogger.DEBUG))
			CacheInternal.logger.log("[OCS4J:CacheMgr]  Task="+this);

      // get delivered messages from the MessageQueue:
      try {
            if( taskType == GROUPMESSAGE)
              {
                  GroupMessage gMessage = (GroupMessage)info;
                  switch( gMessage.type)
                      {
                    // Type 0 is a packet whose message is another Task; its routing fields are
                    // filled here because serialization does not carry them.
                    case 0:
                             Packet packet = (Packet) gMessage.messageInfo;
                             Task task=(Task)packet.getMessage();
                             task.replyAddr = packet.getSourceAddress();
                             task.self = packet.isFromMyself();
                             task.receivedVector = packet.getReceiveArray();
                             task.viewId = packet.getVid();
                              Net.receive(task);
                          break;
                     // Type 1 reports a membership change and hands both views to Net.resetView;
                     // other types are ignored.
                     case 1:
                             ViewChange vc = (ViewChange)gMessage.messageInfo;
                          Net.resetView(vc.oldView, vc.newView);
			      break;
                      default:
                          break;
                      }
             }
          else
        {
	 // Every non-group task takes a handle, even types that do not use it; finally gives it back.
	 handle = CacheHandleQ.getHandle();
          // Types without a case here, such as UPDATE or NETSEARCH, do nothing.
          switch(taskType)
            {
	     case RESPOND:
	       mInfo = (Message)info;
	       // The message's objectType carries the reply status. A false result means the slot does
	       // not know its participants yet, so the task is queued again and the thread yields
	       // before it is delivered again.
	       if(!CacheInternal.respQ.record(mInfo.messageId,mInfo.senderId,(int)mInfo.objectType) )
		  {
		    CacheInternal.asyncTaskQ.putTask(this);
		    Thread.yield();
		  }
               break;

	     case SEARCHRESULT:
	     case SEARCHRESULTLIST:
	       UpdateMessage um = (UpdateMessage)info;
	       // Search replies are counted against the participant set through record, the same way
	       // as RESPOND.
	       if(!CacheInternal.respQ.record(um.messageId,um.senderId,(int)um.objectType) )
		  {
		    CacheInternal.asyncTaskQ.putTask(this);
		    Thread.yield();
		  }
               break;

	     case RESPLOCK:
	       mInfo = (Message)info;
	       if(!CacheInternal.respQ.awaitOwnership(mInfo.messageId,mInfo.senderId,
			self,(int)mInfo.objectType) )
		  {
		    CacheInternal.asyncTaskQ.putTask(this);
		    Thread.yield();
		  }
	       break;
	      case INVALIDATE:
		 // INVALIDATE and DESTROY differ only in the third flag passed to invalidate.
		 handle.invalidate(id,false,false,false);
	       break;
	     case DESTROY:
		 handle.invalidate(id,false,true,false);
	       break;
	     case ASYNCLOAD:
	         ObjectReq or = (ObjectReq )info;
	         handle.asyncLoad(or);
	       break;
	     case CLEANDISK:
	       CacheInternal.freeDisk();
               break;
	     case DEATHDETECTION:
	       CacheInternal.deathDetect();
               break;
	     case CLEANLOCK:
	       CacheInternal.cleanLock();
               break;
	     case TODISK:
               handle.spoolDisk((Mdslot)info);
               break;
            // The event is handed to its own listener on this worker thread.
            case OBJEVENT:
		 CacheEvent event= (CacheEvent)info;

                 event.listener.handleEvent(event);

             break;
         }
         }
      } catch (Exception e) {
     // Failures of the work, including Errors, are logged and flushed instead of propagating to
     // the caller of execute.
     CacheInternal.logger.log(CacheInternal.CACHEMGR, e);
     CacheInternal.logger.flush();
      } catch (Error e) {
     CacheInternal.logger.log(CacheInternal.CACHEMGR, e);
     CacheInternal.logger.flush();
      } finally {           
	       if (handle!=null) CacheHandleQ.releaseHandle(handle);
		// endDeliver runs for every task, whichever branch ran or failed.
		TaskQ.getInstance().endDeliver(this);
      }
    }

    void setWaitTime(long ms)
    {
       maxWaitTime=ms;
    }

    /**
     * Reuses the task with a new type and payload; id and the routing fields keep their values.
     */
    void update(int typ, Object o)
       {
         taskType=typ;
         info=o;
       }
      /**
       * Types without a label, such as ASYNCLOAD or INVOBJEVENT, show as unknown; the payload's
       * text is appended when present.
       */
      public String toString()
	{
	  String s=null;
	  switch(taskType)
	     {
		case RESPOND: s="Respond"; break;
		case INVALIDATE: s="invalidate"; break;
		case UPDATE: s="update"; break;
		case TODISK: s="write to disk"; break;
		case DISKUPDATE :s="disk update"; break;
		case NETSEARCH :s="net search"; break;
		case SEARCHRESULT :s="search result"; break;
		case GETLOCK :s="get lock"; break;
		case RESPLOCK :s="lock Response"; break;
	        case NEWVIEW  :s="new view"; break;
	        case DESTROY  :s="Destroy"; break;
	        case CLEANDISK  :s="CleanDisk"; break;
	        case DISABLE  :s="Disable"; break;
	        case ENABLE  :s="Enable"; break;
	        case SEARCHRESULTLIST  :s="search list result"; break;
	        case CACHEWATCH	   	 : s="cache watch"; break;
	 	case DISKSEARCH		 : s="disk search"; break;
		case FLUSH			 : s="flush";break;
		case CLEANLOCK			 : s="clean lock";break;
		case DEATHDETECTION	    	 : s="DeathDetection";break;
		case OBJEVENT	    	 : s="object event";break;
		case GROUPMESSAGE	    	 : s="GroupMessage";break;
		case DISKMAP	    	 : s="disk map";break;
		default: s="unknown";
	      }
	    if(info!=null)
	       s=s+" "+info.toString();
	   return s;
	}
}
