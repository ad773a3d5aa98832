package oracle.ias.cache;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

import oracle.ias.cache.group.Address;
import oracle.ias.cache.group.Channel;
import oracle.ias.cache.group.GroupCommunication;
import oracle.ias.cache.group.GroupException;
import oracle.ias.cache.group.ReplyInfo;
import oracle.ias.cache.group.View;

// Net class handles outgoing broadcasts and direct sends to nodes,
// decoupling the cache from group communication
class Net {
  
    static final String cbName = "Cache callback";
    static Channel chan;
    /**
     * -1 means the view id is not known yet; getVid fetches it lazily from the channel and
     * resetView overwrites it on each view change.
     */
    static int viewId = -1;   
    // initialization of group communication and the cache channel;
    // returns the global position of this node, throws on failure
    static int init(Vector grpAddrs, Serializable cfg) throws NetworkException {
        try {
            // Group communication must be initialised before the channel is created and connected.
            GroupCommunication.init(false, grpAddrs, cfg);
            chan = new Channel();
            chan.connect("Cache");
            // Incoming tasks on the "Cache" channel are delivered to asyncTaskQ. A GroupException
            // from any step is logged and rethrown as a NetworkException.
            chan.registerReceivingQueue(CacheInternal.asyncTaskQ);
            return chan.getGlobalPosition();
        }
        catch(GroupException ge) { 
            throw exceptionHandler(ge);
        }
    }
    
    /**
     * Returns null when init has not run or the channel has no local address.
     */
    static String getLocalAddress() throws NetworkException {
        String str = null;
        if (chan != null) {
            Address addr = (Address) chan.getLocalAddress();
            if (addr != null)
                str = addr.getString();
        }
        return str;
    } 

    static void close() { 
        try { 
            // The channel is closed before group communication is terminated. If init never ran,
            // chan is null; the resulting exception is only logged and term is skipped.
            chan.close();
            GroupCommunication.term();
        } 
        catch (Exception e) {
            CacheInternal.exceptionLog(CacheInternal.NET, e);
        }
    }

    
    /**
     * Sends the task to a group, or nodecasts it, ignoring orderFlag, when nodecast is true. When the
     * message expects a response, a response slot is attached to hndl, so hndl must be non-null in
     * that case.
     */
    static private void broadcast(Task task, CacheHandle hndl, int orderFlag, boolean nodecast) 
    throws NetworkException {
        long len = 0;
        Object updateObj = null;
        Object oPtr = null;
        Response r = null;
        Message msg = (Message) task.info;        
        
        if (msg instanceof UpdateMessage) 
            updateObj = ((UpdateMessage) msg).updateObj;
        if (CacheInternal.logger.shouldLog(CacheLogger.TRACE)) {
            CacheInternal.logger.log(CacheInternal.NET +
                                     "cache = " + CacheInternal.cacheId + " broadcast called task = " + task.toString() +
                                     " name = " + msg.name);
        }        
        try { 
            // serialize object before broadcast
            if (updateObj != null) {
                // The update object is replaced by its serialized bytes, and len carries the byte
                // count to multicast. len stays 0 when there is no update object.
                ByteArrayOutputStream baos = new ByteArrayOutputStream(0);
                ObjectOutputStream oos = new ObjectOutputStream(baos);
                oos.writeObject(updateObj);
                byte[] oBytes = baos.toByteArray();
                len = oBytes.length;
                ((UpdateMessage) msg).updateObj = oBytes;
            }
            if (msg.respond) {
                // The slot must exist before sending, because receivers copy messageId into their
                // replies and the slot is found by it.
                r = CacheInternal.respQ.getRespSlot(task.session);
                r.status = Response.UNKNOWN;
                hndl.resp = r;
                // Packs the slot id into the high 32 bits and the slot version into the low bits.
                // For example, id 5 and version 3 give 5 * 4294967296 + 3 = 21474836483. A
                // messageId of 0 means no reply is expected.
                msg.messageId = ((long) r.id << (long) 32) + (long) r.version; 
            }
            else 
                msg.messageId = 0L;

            ReplyInfo ri = null;

            if (nodecast) 
                ri = chan.nodecast(task);
            else
                ri = chan.multicast(task, orderFlag, len);

            if (msg.respond) {
                // bm is the bitmap of other nodes in  the group
                BitMap bm = (BitMap) ri.getBitMap().clone();
                bm.clearBit(CacheInternal.cacheId); // ignore self
                // With no other member in the view, status OK is set at once, since no reply will
                // ever arrive.
                if (bm.isZero())  //no other node exits
                    r.status = Response.OK;
                // Replies are expected only from the nodes left in bm, for the view the message
                // was sent in.
                CacheInternal.respQ.setParticipants
                    (msg.messageId,bm,ri.viewId);
            }
        }// try
        catch(Exception ge) { 
            // Serialization errors as well as channel errors end up here as a logged
            // NetworkException.
            throw exceptionHandler(ge);
        }
    }

    //Following methods fire a message destined for remote caches. 

    // multicasts a task to the group with the given Channel order flag
    static void broadcast(Task task, CacheHandle hndl, int orderFlag) 
    throws NetworkException {
        broadcast(task, hndl, orderFlag, false);
    } 
    
    // nodecasts a task
    static void nodecast(Task task, CacheHandle hndl) 
    throws NetworkException {
        Net.broadcast(task, hndl, Channel.NORMAL, true);
    }
    
    // sends a task to its reply address, errors are only logged
    static void send(Task task, Object updateObj) {
        long len = 0;
        // Sends are silently dropped until group communication is ready. This method never throws;
        // failures are only logged.
        if (!GroupCommunication.isReady()) return;
        if (CacheInternal.logger.shouldLog(CacheLogger.TRACE)) {
            CacheInternal.logger.log(CacheInternal.NET +
                                     "cache = " + CacheInternal.cacheId + " send called task = " + task.toString() +
                                     " address = " + task.replyAddr + " object = " + updateObj);
        }        
        try { 
            // serialize object before send
            if (updateObj != null) {
                // When updateObj is non-null, task.info must be an UpdateMessage, because its
                // updateObj field is replaced by the serialized bytes.
                ByteArrayOutputStream baos = new ByteArrayOutputStream(0);
                ObjectOutputStream oos = new ObjectOutputStream(baos);
                oos.writeObject(updateObj);
                byte[] oBytes = baos.toByteArray();
                len = oBytes.length;
                ((UpdateMessage) task.info).updateObj = oBytes;
            }
            chan.send(task.replyAddr, task, len); 
        }
        catch(Exception ge) { 
            CacheInternal.exceptionLog(CacheInternal.NET, ge);
        }
    }
    
    // dispatcher method for receiving messages and redirecting to appropriate action object 
    // based on the task type
    static void receive(Task task) {
        // Status sent back in replies: 1 for success, 2 when the local action threw.
        int status = Response.OK; 
        Mdslot slot = null;
        Message msg = (Message) task.info;
        UpdateMessage umsg = null;
        if (CacheInternal.logger.shouldLog(CacheLogger.TRACE)) {
            CacheInternal.logger.log(CacheInternal.NET +
                                     "cache = " + CacheInternal.cacheId + " receive called task = " + task.toString() +
                                     " name = " + msg.name);
        }        
        CacheHandle hndl = null;
        try {
            // The handle is always released in the finally block, whatever the task type or
            // outcome.
            hndl = CacheHandleQ.getHandle(); 

            // convert back to object from byte array
            if (msg instanceof UpdateMessage) {
                ((UpdateMessage) msg).setSerialized();
                umsg = (UpdateMessage) msg;
            }
            switch(task.taskType) {
            // RESPOND is a plain reply. If respQ cannot record it yet, the task is put back on
            // asyncTaskQ to be retried.
            case Task.RESPOND:
                // record the reply
                if (!CacheInternal.respQ.record(msg.messageId, msg.senderId, 
                                                (int) msg.objectType))
                    CacheInternal.asyncTaskQ.putTask(task);
                break;
            case Task.INVALIDATE: // remote invalidate
                try {
                    // objectType 1 is passed on as the boolean flag.
                    hndl.remoteInvalidate(msg.name, msg.qualifier, 
                                          msg.bool1, (msg.objectType == 1L));
                }
                catch (Exception e) {
                    CacheInternal.exceptionLog(CacheInternal.NET, e);
                    status = Response.FAILED;
                }
                // The reply goes back as a RESPOND task carrying the original messageId, so the
                // sender's response slot can match it.
                if (msg.respond) { 
                    // respond always for synchronous calls
                    Message rmsg = new Message(msg.name,msg.qualifier, msg.group,
                                               msg.objectType,false); // false is for noResponse
                    rmsg.update(CacheInternal.cacheId,status,false);
                    rmsg.messageId = msg.messageId;
                    Task rtask = new Task(Task.RESPOND, rmsg);
                    rtask.replyAddr = task.replyAddr;
                    send(rtask, null);
                }    
                break;
            case Task.UPDATE: 
                try {
                    // umsg is set only when task.info is an UpdateMessage.
                    hndl.updateRemote(umsg, task.taskType);
                }
                catch (Exception e) {
                    CacheInternal.exceptionLog(CacheInternal.NET, e);
                    status = Response.FAILED;
                }
                if (umsg.respond) { 
                    // send back response only for synchronous calls
                    Message rmsg = new Message(msg.name,msg.qualifier, msg.group, msg.objectType, false); 
                    // false is for noResponse
                    rmsg.update(CacheInternal.cacheId,status,false);
                    rmsg.messageId = umsg.messageId; 
                    Task rtask = new Task(Task.RESPOND, rmsg);
                    rtask.replyAddr = task.replyAddr;
                    send(rtask, null);
                }
                break;
            case Task.DISKUPDATE:
                DiskMessage dmsg = (DiskMessage) task.info;
                // The disk update is applied only when the tag of the sender's address equals this
                // cache's diskUid.
                if (CacheInternal.arrayEquals(CacheInternal.diskUid,
                                              (byte[]) ((Address) task.replyAddr).getTag()))
                hndl.updateDisk(dmsg);
                break;
            case Task.NETSEARCH: // remote search
                Message searchTask = (Message) task.info;
                // The search is served only if the task comes from an older view, or if this node
                // has already received every update listed in task.receivedVector. Otherwise slot
                // stays null.
                if ((task.viewId < getVid()) || 
                        (chan.hasReceivedAll(task.receivedVector)))  {
                    slot = hndl.remoteSearch(searchTask.name, searchTask.qualifier, searchTask.group, task.taskType);
                } else  if (CacheInternal.logger.shouldLog(CacheLogger.TRACE)) {
                        CacheInternal.logger.log(CacheInternal.NET +
                                "Have not received latest update yet,ignore the net search task=" + task);
                    }
                // A reply is always sent, and an empty one when nothing was found, so the
                // searching node is not left waiting.
                if (slot != null) 
                    send(buildResponse(task,false,slot.createTime,slot.ttlInterval,
                                       slot.idleTime), slot.object);
                else
                    send(buildResponse(task,false,0L,0L,0L), null);
                break;
                
            case Task.SEARCHRESULT:
                // A search reply without an object is recorded like a plain reply; one carrying an
                // object is saved through saveSearch instead.
                if (umsg.updateObj == null) {
                    if (!CacheInternal.respQ.record
                        (umsg.messageId, umsg.senderId, (int) umsg.objectType))
                        CacheInternal.asyncTaskQ.putTask(task);
                } else  
                    CacheInternal.respQ.
                        saveSearch(umsg.messageId, umsg);
                break;            
                
            case Task.GETLOCK: 
                // An ownership request from this cache itself is handled locally without a lookup.
                if (task.self) 
                    CacheInternal.respQ.awaitOwnership
                        (msg.messageId, msg.senderId, task.self,(int) msg.objectType);
                else {
                    int rep = hndl.findOwner(msg.name, msg.qualifier, 
                                             msg.group, task);
                    // No reply is sent when findOwner returns AVAILABLE. Any other result goes
                    // back as a RESPLOCK task.
                    if (rep != OwnerInfo.AVAILABLE) {
                        Message rmsg = new Message(msg.name,msg.qualifier,
                                                   msg.group, msg.objectType, false);
                        rmsg.update(CacheInternal.cacheId,rep,false);
                        rmsg.messageId = msg.messageId;
                        Task rtask = new Task(Task.RESPLOCK,rmsg);
                        rtask.replyAddr = task.replyAddr;
                        send(rtask, null);
                    } // end if owner exists
                } // end else
                break;
	    case Task.RESPLOCK:
                // RESPLOCK is an ownership reply; it is requeued when respQ does not accept it yet.
                if (!CacheInternal.respQ.awaitOwnership
                    (msg.messageId, msg.senderId, task.self,(int) msg.objectType)) 
                    CacheInternal.asyncTaskQ.putTask(task);
                break;
            case Task.SEARCHRESULTLIST:
            	if (umsg.updateObj != null) 
            		CacheInternal.respQ.saveSearchList
            			(umsg.messageId, umsg.updateObj); 
            	// The list, if any, is saved before the reply is recorded.
            	if (!CacheInternal.respQ.record
                        (umsg.messageId, umsg.senderId, (int) umsg.objectType))
                        CacheInternal.asyncTaskQ.putTask(task);
            	break;            
            case Task.CACHEWATCH: 
                // console dump and read commands for debugging 
                Message cmd = (Message) task.info;
                String ostr = null;
                // Console commands are chosen by name. For "severity", objectType carries the new
                // log level.
                if (cmd.name.equals("listobj"))
                    ostr = CacheInternal.dumpToString(cmd.qualifier);
                else if (cmd.name.equals("severity")) {
                    ostr = new String("Cache " +
                                      CacheInternal.cacheId + " at " + CacheInternal.cacheAddress + 
                                      ", set logger severity" + ", old=" +
                            CacheInternal.logger.getSeverity() + ", new="+(int) cmd.objectType);
                    
                    Cache.setLogSeverity((int)cmd.objectType);
                }    
                else if (cmd.name.equals("netdump")) {
                    CacheInternal.dump();
                    ostr = new String("Cache " +
                                      CacheInternal.cacheId + " at " + CacheInternal.cacheAddress + 
                                      ", dump finished. ");
                }
                else if (cmd.name.equals("groupdump")) {
                    GroupCommunication.dump();
                    ostr = new String("Cache " +
                                      CacheInternal.cacheId + " at " + CacheInternal.cacheAddress + 
                                      ", group dump finished. ");
                }
                else if (cmd.name.equals("getconfig")) {
                	ostr = CacheInternal.getConfig();
                }
                else { 
                    ostr = new String(CacheInternal.cacheId + " at " + CacheInternal.cacheAddress + 
                                      ", unknown command: "+cmd.name);
                }
                // The command output goes back as a SEARCHRESULTLIST reply, serialized as the reply object.
                send(buildResponse(task,true,0L,0L,0L), ostr);
                break;
            case Task.DISKSEARCH:
                DiskMessage refmsg = (DiskMessage)task.info;
                Boolean bool = null;
                // Boolean true is returned only when the address tag matches diskUid and the
                // reference check succeeds; otherwise the reply object is null.
                if (CacheInternal.arrayEquals(CacheInternal.diskUid, 
                				(byte[]) ((Address) task.replyAddr).getTag())) {
                    boolean ref = hndl.checkDiskRef(refmsg);
                    if (ref)  bool = new Boolean(true); 
                }
                send(buildResponse(task,false,0L,0L,0L),bool); 
                break;
            case Task.FLUSH:  
                Message cacheCmd = (Message) task.info;
                // Only the names "invalidate" and "destroy" act; no reply is sent for FLUSH.
                if (cacheCmd.name.equals("invalidate")) 
                	CacheInternal.globalInvalidate(false);
                if (cacheCmd.name.equals("destroy")) 
                    CacheInternal.globalDestroy(false);
                break;
            case Task.DISABLE:
                try {
                    hndl.remoteDisable(msg.name, msg.qualifier, (msg.objectType == 1L));
                }
                catch (Exception e) {
                    CacheInternal.exceptionLog(CacheInternal.NET, e);
                    status = Response.FAILED;
                }
                break;
            case Task.ENABLE:
            	try {
                    hndl.remoteEnable(msg.name, msg.qualifier, (msg.objectType == 1L));
                }
                catch (Exception e) {
                    CacheInternal.exceptionLog(CacheInternal.NET, e);
                    status = Response.FAILED;
                }
            	break;
            case Task.DISKMAP:
            	byte[] ref = hndl.getGlobalDiskMap((Message)task.info);
            	send(buildResponse(task,true,0L,0L,0L),ref); 
            	break;
                        
            default:
                // An unknown task type is still answered with status FAILED when a response is
                // expected, so the sender's slot is not left waiting.
                if (msg.respond) { 
                    Message rmsg = new Message(msg.name,msg.qualifier, msg.group, msg.objectType, false); 
                    // false is for noResponse
                    rmsg.update(CacheInternal.cacheId,Response.FAILED,false);
                    rmsg.messageId = msg.messageId;
                    Task rtask = new Task(Task.RESPOND, rmsg);
                    rtask.replyAddr = task.replyAddr;
                    send(rtask, null);
                }
                if (CacheInternal.logger.shouldLog(CacheLogger.ERROR)) {
                    CacheInternal.logger.
                        log(CacheInternal.NET,
                            new CacheException(CacheInternal.EXP_INTERNAL));
                    CacheInternal.logger.flush();
                }
            } // end switch
        } catch (Exception ge) {
                CacheInternal.exceptionLog(CacheInternal.NET, ge);
        } finally {
            try {
        	if (hndl != null) 
        	    CacheHandleQ.releaseHandle(hndl);
        	    } 
            catch (Exception ge) {
        	CacheInternal.exceptionLog(CacheInternal.NET, ge);
            }
        } 
    }
   
    // build the task to be sent back as a reply
    static Task buildResponse(Task task, boolean listReply, long createTime,
                              long ttlInterval, long idleTime) {
        Message msg = (Message) task.info;
        // The reply keeps name, qualifier, group and messageId from the request. The timing values
        // come from the found slot, or are 0 when nothing was found.
        UpdateMessage rmsg = new UpdateMessage(msg.name,msg.qualifier, 
                                               msg.group, null, 0L, null, createTime, false); 
        rmsg.messageId = msg.messageId;
        rmsg.ttlInterval = ttlInterval;
        rmsg.idleTime = idleTime;
        // Status OK marks a successful reply.
        rmsg.update(CacheInternal.cacheId,Response.OK,false);
        // SEARCHRESULTLIST is used for list and command replies, SEARCHRESULT for search replies;
        // each has its case in receive.
        Task rtask = new Task(listReply ? Task.SEARCHRESULTLIST : Task.SEARCHRESULT, rmsg);
        rtask.replyAddr = task.replyAddr;
        return rtask;
    }
            

    // reset the group member bitmap with new view
    static void resetView(View oldView, View view) {
        // Only nodes present in both the old and the new view stay participants of pending
        // responses.
        BitMap bm = (BitMap) oldView.getBitMap().clone();
        bm.andMap(view.getBitMap());
        CacheInternal.respQ.resetParticipants(bm, view.getVid());
        if (CacheInternal.logger.shouldLog(CacheLogger.TRACE)) {
            CacheInternal.logger.log
                (CacheInternal.NET + "viewReset called new map = " + bm.toString() + " viewId " + view.getVid());
            CacheInternal.logger.flush();
        }
        ThreadPool tp = null;
        // Set after the participants are reset, so getVid reports the new view only once pending
        // responses match it.
        viewId = view.getVid();
        if (CacheInternal.diskPath != null && CacheInternal.isDistributed())
            if (CacheInternal.setDiskLeader(oldView, view)) {
        		Task task = new Task(Task.CLEANLOCK, null);
        		CacheInternal.asyncTaskQ.putTask(task);
        	}
	// The thread pool grows to at least the view size and is never shrunk here.
	if (view.size() > ThreadPool.getMaxThread())
                 ThreadPool.setMaxThread(view.size());
    }

    private static NetworkException exceptionHandler(Exception ex) {
        CacheInternal.exceptionLog(CacheInternal.NET, ex);
        // An existing NetworkException is returned as it is; any other exception is wrapped and
        // marked as already logged.
        if (ex instanceof NetworkException)
            return (NetworkException) ex;
        else {
            NetworkException nex = new NetworkException(ex.toString(),ex);
            nex.setLogged();
            return nex;
        }
    }

    // this method is used to send a task to a particular address
    static void send(Address addr, Task task, CacheHandle hndl) 
    throws NetworkException {
        Object o = null;
        Response r = null;
        Message msg = (Message) task.info;
        byte[] bt = null;
        if (CacheInternal.logger.shouldLog(CacheLogger.TRACE)) {
            CacheInternal.logger.log(CacheInternal.NET +
                                     "cache = " + CacheInternal.cacheId + " send(addr...) called task = " + task.toString() +
                                     " name = " + msg.name);
        }        
        try { 
            if (msg.respond) {
                // Unlike broadcast, this always asks for a session response slot.
                r = CacheInternal.respQ.getRespSlot(true);
                r.status = Response.UNKNOWN;
                hndl.resp = r;
                msg.messageId = ((long) r.id << (long) 32) + (long) r.version; 
            }
            else 
                msg.messageId = 0L;
            // No length is passed because nothing is serialized here.
            chan.send(addr, task);
            if (msg.respond) {
                View vw = chan.getView();
                BitMap bm = vw.getBitMap();
                // only the destination node takes part in the response
                for (int i = 0; i < bm.getCapacity(); i++)  
                    bm.clearBit(i);
                // Every bit is cleared first, so the destination's position is the only
                // participant.
                bm.setBit(addr.getPosition());
                if (bm.isZero())  //no other node exits
                    r.status = Response.OK;
                CacheInternal.respQ.setParticipants(msg.messageId,bm,vw.getVid());
            }
        }
        catch(Exception ge) { 
            throw exceptionHandler(ge);
        }
   }

    static int getVid() {
        // Cached after the first successful lookup. It stays -1 while the channel or view is
        // missing, and lookup errors are only logged.
        if (viewId == -1)
            try {
                if (chan != null) {
                    View view = chan.getView();
                    if (view != null)
                        viewId = view.getVid();
                }
            } catch (GroupException ge) {
                CacheInternal.exceptionLog(CacheInternal.NET, ge);
            }
        return viewId;
    }

    // get the view or membership from group communication layer 
    static View getView() throws GroupException {
        return chan.getView();
    }  
    
    static long getUid() {
        return chan.getUid();
    }
    
    static long getTimeStamp() {
        return chan.getTimeStamp();
    }
    
    static boolean isAlive(long uid, long ts) {
        return chan.isAlive(uid, ts);
    }
}
