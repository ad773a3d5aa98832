package oracle.ias.cache.group;

import java.io.IOException;
import java.io.Serializable;
import java.util.Vector;

/** Defines the main interface to the group communication package.<p>
 *
 *  It provides methods for multicasting, connecting to a group, and getting the <code>View</code>.
 *  <br>
 *  Applications can start to use the group communication package when
 *  GroupCommunication has been initialized successfully. Invoking methods of a
 *  <code>Channel</code> before that would result in GroupExceptions.
 *  <br>
 *  Messaging between the nodes of a group has a "best effort" reliability.
 *  The extent of this reliability depends on what flag is specified when multicasting.
 */
public class Channel
{
     String    grpName = null;

    /**
     * Used to get "best effort" (optimized) delivery of messages.
     *
     * @see Channel.multicast
     */
    public static final int NORMAL = 0;

    /**
     * Used to get fifo-grouped message reception. Multicasts sent from
     * this node with this flag are serialized.
     *
     * @see Channel.multicast
     */
    public static final int ATOMIC = 1;

    /**
     * Used to get total reception order message delivery. Total ordered
     * messages are multicast by the coordinator.
     *
     * @see Channel.multicast
     */
    public static final int TOTAL   = 2;

    static byte[] atomic_lock      = new byte[0];

    /**
     * Disconnects from the group.<p>
     *
     * From this point the <code>Channel</code> will no longer receive
     * messages from the group or be able to send messages.
     *
     * It works like a call to <code>disconnect()</code> except
     * that no exception is thrown to the caller.
     */
    public void close()
    {
        try
        {
            if (grpName != null) disconnect();
        }
        catch (Exception e) {};
    }

    /**
     * Connects this <code>Channel</code> to the group <code>grpName</code>.
     * <p>
     * From this point this node will be able to receive messages from
     * the group and multicast/msend messages to the group.
     *
     *  @param grpName The string identifying the group we joined before creating this <code>Channel</code> instance.
     */
    public void connect(String grpName) throws GroupException
    {
        this.grpName = grpName;
    }

    /**
     * Disconnects from the group.<p>
     *
     * From this point this <code>Channel</code> instance won't be able to perfom messaging.
     */
    public void disconnect() throws GroupException
    {
        grpName = null;
    }

    /**
     * Sends a message directly to another node in the group.<p>
     * This is not a multicast message.
     * The <code>View</code> is not updated if the peer is not reachable when
     * sending its message. So the caller to <code>send</code> must deal with the
     * reachability of the peer.
     *
     *  @param address The destination <code>Address</code> of the message to be sent.
     *  @param message The <code>Object</code> instance containing our message
     *  @exception oracle.ias.cache.group.GroupException Thrown when the service is not initialized,
     *             the address is invalid or when having internal problems.
     *  @exception java.io.IOException Thrown by the underlying socket-based communication when sending the message.
     */


    public void send(Object address, Serializable message) throws GroupException, IOException
    {
        send(address,message,0);
    }
    public void send(Object address, Serializable message, long entryToUseForCounter) throws GroupException, IOException
    {
        if (GroupCommunication.isReady() == false) throw new GroupException(GroupCommunication.EXP_GRP_NOTINITIALIZED);

        if ((address instanceof Address) == false) throw new GroupException(GroupCommunication.EXP_GRP_INVALIDADDR);

        try
        {
            Packet packTosend = new Packet(address, message);
            if (entryToUseForCounter > 0) packTosend.setSize(entryToUseForCounter);
            Transport.send(packTosend);
        }
        catch (GroupException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new GroupException(GroupCommunication.EXP_GRP_BASE + e.toString(), e);
        }
    }


    /**
     * Same as <code>multicast</code> with the ordering flag
     * assumed to be NORMAL.
     *  @exception oracle.ias.cache.group.GroupException Thrown by (*) multicast.
     *  @exception java.io.IOException Thrown by (*) multicast.
     */
    public ReplyInfo multicast(Serializable message) throws GroupException, IOException
    {
        return multicast(message, NORMAL);
    }


    public ReplyInfo multicast(Serializable message,long entryToUseForCounter) throws GroupException, IOException
    {
        return multicast(message, NORMAL, false, entryToUseForCounter);
    }
    /** Multicasts a message to all the nodes of the group (including the sender).<p>
     *
     * When this method returns it will provide a <code>ReplyInfo</code> as a result in order to help
     * the application know what is the status of its multicast.
     *
     * The "best effort" reliability will allow different nodes to perceive the messages in a different
     * order, so control messages must be sent inside the Object instance specified
     * by <code> message </code> when requiring total order of message reception.
     *
     *
     *  @param message The <code>Object</code> instance containing our message.
     *  @param flag specifies the order of reception for the message to be multicasted (NORMAL, ATOMIC, TOTAL).
     *  @exception oracle.ias.cache.group.GroupException Thrown when the service is not initialized
     *             or when having internal problems.
     *  @exception java.io.IOException Thrown by the underlying socket-based communication when sending the message.
     */
    public ReplyInfo multicast(Serializable message, int flag) throws GroupException, IOException
    {
        return multicast(message, flag, false);
    }


    public ReplyInfo multicast(Serializable message, int flag,long entryToUseForCounter) throws GroupException, IOException
    {
        return multicast(message, flag, false,entryToUseForCounter);
    }
    public ReplyInfo multicast(Serializable message, int flag, boolean nodeCast) throws GroupException, IOException
    {
        return multicast(message,flag,nodeCast,0);
    }


    /**
     * This method is used to implement both <code>nodecast</code> and <code>multicast</code> behaviors.<p>
     * It is different depending on the message ordering parameter <code>flag</code>.
     *  @exception oracle.ias.cache.group.GroupException Thrown when the service is not initialized
     *             or when having internal problems.
     *  @exception java.io.IOException Thrown by the underlying socket-based communication when sending the message.
     */
    public ReplyInfo multicast(Serializable message, int flag, boolean nodeCast, long entryToUseForCounter) throws GroupException, IOException
    {
        ReplyInfo replyInfo = null;

        if (GroupCommunication.isReady() == false) throw new GroupException(GroupCommunication.EXP_GRP_NOTINITIALIZED);
        if (flag == (flag | TOTAL)) flag = TOTAL;

        try
        {
            if ((flag & ATOMIC) != 0)
            {
                synchronized (atomic_lock)       // ATOMIC->synchronized
                {
                    Packet packet = new Packet(flag, grpName, message);
                    if(nodeCast == true) packet.setNodeCast(true);
                    if(entryToUseForCounter > 0) packet.setSize(entryToUseForCounter);
                    replyInfo = Transport.multicast(packet);
                }
            }
            else
            {
                Packet packet = new Packet(flag, grpName, message);
                if(nodeCast == true) packet.setNodeCast(true);
                if(entryToUseForCounter > 0) packet.setSize(entryToUseForCounter);
                if ((flag & TOTAL) != 0)
                {
                    if (Transport.isMyself(FailureDetector.getCoordinator()) == true)
                    {
                        replyInfo = Transport.multicastTotalOrderedMsg(packet);
                    }
                    else
                    {
                        replyInfo = Transport.sendTotalOrderedMsg(packet);
                    }
                }
                else {
                    replyInfo = Transport.multicast(packet);
                }
            }
        }
        catch (GroupException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new GroupException(GroupCommunication.EXP_GRP_BASE + e.toString(), e);
        }

        return replyInfo;
    }


    /** <code> nodecast </code> is similar to <code> multicast </code> except that is guarantees that only one node of each PC that
     * takes part to the group will receive the message.
     *
     * @param message  A <code> Serializable </code> object that is the message
     * @return         A <code> ReplyInfo </code> object similar to the one in <code> multicast </code>
     */
    public ReplyInfo nodecast(Serializable message) throws GroupException, IOException
    {
        return multicast(message, NORMAL, true);
    }


    public ReplyInfo nodecast(Serializable message,long entryToUseForCounter) throws GroupException, IOException
    {
        return multicast(message, NORMAL, true,entryToUseForCounter);
    }

    /** <code> nodecast </code> is similar to <code> multicast </code> except that is guarantees that only one node of each PC that
     * takes part to the group will receive the message.
     * See also <code>ATOMIC</code> and <code>TOTAL</code> ordering flags.
     *
     * @param message  A <code> Serializable </code> object that is the message
     * @return         A <code> ReplyInfo </code> object similar to the one in <code> multicast </code>
     */
    public ReplyInfo nodecast(Serializable message, int flag) throws GroupException, IOException
    {
        return multicast(message, flag, true);
    }


    public ReplyInfo nodecast(Serializable message, int flag, long entryToUseForCounter) throws GroupException, IOException
    {
        return multicast(message, flag, true, entryToUseForCounter);
    }

    /**
     * Not implemented.
     *  @exception oracle.ias.cache.group.GroupException Always thrown.
     */
    public Object receive(long timeout) throws GroupException
    {
        throw new GroupException("Not Implemented Yet.");
    }

    /**
     * Method to register a MessageQueue with this particular group.
     * <P>
     *
     * @param msgQueue Represents an object instance of class MessageQueue.
     */
    public void registerReceivingQueue(MessageQueue msgQueue)
    {
        Transport.registerReceivingQueue(grpName,msgQueue);
    }


    /**
     * Method to deregister a MessageQueue with this particular group.
     * <P>
     *
     * @param msgQueue Represents an object instance of class MessageQueue.
     */
    public void deregisterReceivingQueue(MessageQueue msgQueue)
    {
        Transport.deregisterReceivingQueue(grpName,msgQueue);
    }

    /**
     * @return The current <code>oracle.ias.cache.group.View</code> of this node.
     *
     *  @exception oracle.ias.cache.group.GroupException Thrown when the view can't be read or is null.
     */
    public View getView() throws GroupException
    {
        View view = null;

        try
        {
            GroupManager.getCurrentViewInfoRWLock(this.grpName).acquireReadLock();
            try
            {
                view = GroupManager.getCurrentViewInfo(this.grpName).getView();
            }
            finally
            {
                GroupManager.getCurrentViewInfoRWLock(this.grpName).releaseReadLock();
            }
        }
        catch (Exception e)
        {
            throw new GroupException(GroupCommunication.EXP_GRP_BASE + e.toString(), e);
        }

        if(view == null) throw new GroupException(GroupCommunication.EXP_GRP_INTERNAL + GroupCommunication.EXP_GRP_VIEWNULL);

        return view;
    }

    /**
     * @return The <code>Address</code> associated to this node.
     */
    public Object getLocalAddress()
    {
        return ((Transport.getLocalAddress()));
    }

    /**
     * @return The position of this node in the view's list
     */
    public int getGlobalPosition()
    {
        return (Transport.getLocalAddress().getPosition());
    }

    /**
     * @return The uid associated to this node.
     */
    public long getUid()
    {
        return (Transport.getLocalAddress().getUid());
    }

    /**
     * @return The timeStamp associated to this node.
     */
    public long getTimeStamp()
    {
        return (Transport.getLocalAddress().getTimeStamp());
    }


    /**
     * @return The name of the group we are connected to.
     *  @exception oracle.ias.cache.group.GroupException Thrown when the channel is not connected to the group anymore.
     */
    public Object getGroupAddress() throws GroupException
    {
        if (grpName == null) throw new GroupException(GroupCommunication.EXP_GRP_INVALIDCHANNEL);
        return (grpName);
    }


    /**
     * Tells if the node is connected to the group or not. Calling
     * isAlive without connection results in a false value.
     * <p>
     * This method will not compare the tag associated with address.
     * <p>
     * @param uid The uid associated to the node you want to check.
     * @return A boolean value assessing if the node is connected to the group or not.
     *
     * @see Address#getTag
     */
    public boolean isAlive(long uid)
    {
        return isAlive(uid,0);
    }

    /**
     * Tells if the node is connected to the group or not. Calling
     * isAlive without connection results in a false value.
     * <p>
     * @param uid The uid associated to the node you want to check.
     * @param timeStamp the timeStamp associated to the node you want to check, or 0 to ignore it.
     * @return A boolean value assessing if the node is connected to the group or not.
     *
     */
    public boolean isAlive(long uid,long timeStamp)
    {
        boolean  isAlive = false ;
        boolean  locked = false;

        try
        {
            GroupManager.getCurrentViewInfoRWLock(this.grpName).acquireReadLock();
            locked = true;
            View view = GroupManager.getCurrentViewInfo(this.grpName).getView();

            if (view != null)
            {
                Vector nodes = view.getMembers();

                for (int i = 0; i < nodes.size(); i++)
                {
                    Address addr = (Address)nodes.elementAt(i);
                    if (addr.getUid() == uid)
                    {
                        if ((addr.getTimeStamp() == timeStamp) ||
                            timeStamp == 0)
                        {
                            isAlive = true;
                            break;
                        }
                    }
                }
            }
        }
        catch (Exception e) {}
        finally
        {
            if (locked) GroupManager.getCurrentViewInfoRWLock(this.grpName).releaseReadLock();
        }

        return isAlive;
    }

    /**
     * @param  multicastSequenceNumbers An array of long which represents multicast sequences for which one needs to check whether the node
     *         has received all the messages coresponding to the multicast sequences
     * @return True if reception of messages for all the multicastSequence numbers are done.
     *         False even if one sequence number is missing.
     */
    public boolean hasReceivedAll(long[] multicastSequenceNumbers)
    {
        boolean  receivedStatus = false ;
        boolean  locked = false;

        try
        {
            GroupManager.getCurrentViewInfoRWLock(this.grpName).acquireReadLock();
            locked = true;
            MessageBuffer messageBuffer = GroupManager.getCurrentViewInfo(this.grpName).getMessageBuffer();
            if (messageBuffer != null)
            {
                receivedStatus = messageBuffer.hasReceivedAll(multicastSequenceNumbers);
            }
        }
        catch (Exception e) {}
        finally
        {
            if (locked) GroupManager.getCurrentViewInfoRWLock(this.grpName).releaseReadLock();
        }

        return receivedStatus;
    }


} // end class Channel..
