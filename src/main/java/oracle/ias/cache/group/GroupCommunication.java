package oracle.ias.cache.group;

import java.io.Serializable;
import java.util.ResourceBundle;
import java.util.Vector;

import oracle.ias.cache.CacheInternal;

/** Defines the module in charge of handling GroupCommunication's initialization and finalization.<p>
 *
 *  Applications must invoke this class's <code>init</code> method before using an <code>Channel</code> instance.<br>
 *  If a client wants to use multiple <code>Channel</code> instances, the <code>init</code>
 *  method must be called only once.
 *
 */
public class GroupCommunication {

    //exception messages that will be read from the exception message file
    static String EXP_GRP_INTERNAL = null;
    static String EXP_GRP_INVALIDADDR = null;
    static String EXP_GRP_BASE = null;
    static String EXP_GRP_INVALIDCHANNEL = null;
    static String EXP_GRP_VIEWINFOEMPTY = null;
    static String EXP_GRP_VIEWNULL = null;
    static String EXP_GRP_NOLOCALHOST = null;
    static String EXP_GRP_PORTINUSE = null;
    static String EXP_GRP_SOCKETINITFAIL = null;
    static String EXP_GRP_INVALIDPAR = null;
    static String EXP_GRP_NULLPOINTER = null;
    static String EXP_GRP_REPLYISNULL = null;
    static String EXP_GRP_NOCONNECTION = null;
    static String EXP_GRP_NOGROUPINFO = null;
    static String EXP_GRP_NOTINITIALIZED = null;


    /**
     * Log levels for non-error messages.  Messages identified by these levels
     * will be logged only if the logger's throttle allows the message to be
     * logged.  OFF is a special level which can be used to turn off logging.
     */
    public final static int OFF = -1;

    /**
     * Log level for messages indicating fatal errors.  Messages identified
     * by this level will be logged regardless of the setting of the
     * throttle.
     */
    public final static int FATAL = 0;

    /**
     * Log level for informing administrator. Messages identified
     * by this level will be logged regardless of the setting of the
     * throttle.
     */
    public final static int ERROR = 3;

    /**
     * Log level for messages identified by this level will not be logged
     * unless the throttle is greater than or equal to this level.  This
     * is the default value of the throttle's value.
     */
    public final static int DEFAULT = 4;

    /**
     * Log level for warnings.  Messages identified by this level will not be
     * logged unless the throttle's value is greater than or equal to this
     * level.
     */
    public final static int WARNING = 6;

    /**
     * Log level for (verbose) tracing messages.  Messages identified by this
     * level will not be logged unless the throttle's value is greater than or
     * equal to this level.
     */
    public final static int TRACE = 7;


    /**
     * Log level for informational messages.  Messages identified by this
     * level will not be logged unless the throttle's value is greater than or
     * equal to this level.
     */
    public final static int INFO = 10;

    /**
     * Log level for internal debugging messages.  Messages identified by this
     * level will not be logged unless the throttle's value is greater than or
     * equal to this level.
     */
    public final static int DEBUG = 15;


    static Vector dlist = null;

    static boolean ready = false;
    static boolean logging = true;
    public static int DEFAULT_GROUP_DAEMON_PORT = 8866;
    static String  logId = null;


    /**
     * Initializes the group communication service.
     * This method should be called once per session.
     * Procedure is as follows.
     * <br>
     * <UL>exception messages are read from the exception locale</UL>
     * <UL>the transport layer is initialized</UL>
     * <UL>the monitor is started</UL>
     * <BR>
     * @param isserver  a boolean passed to the transport initialization
     * @param prop      an application specific <code>Serializable</code> object
     *
     * @exception oracle.ias.cache.group.GroupException Thrown when the initialization fails.
     */
    public static void init(boolean isserver)
        throws GroupException {
        Vector dlist = new Vector();
        dlist.addElement(new Address(12345));
        init (isserver, dlist, null);
    }


    public static void init(boolean isserver, Serializable prop)
        throws GroupException {
        Vector dlist = new Vector();
        dlist.addElement(new Address(12345));
        init (isserver, dlist, prop);
    }



    /**
     * This version of the <code>init</code> method takes the list of
     * addresses to be used by the transport layer.
     *
     * @see GroupCommunication#init
     *
     * @exception oracle.ias.cache.group.GroupException Thrown when the initialization fails.
     */


    public static void init(boolean isserver, Vector dlist)
       throws GroupException {
     init(isserver, dlist, null);
  }

  public static void init(boolean isserver, Vector dlist, Serializable prop)
        throws GroupException {


        if (ready == true) return;

        try {
            ResourceBundle rsbundle = CacheInternal.initExceptionLocale();
            if(rsbundle == null) {
                log("Can't read exception locale.");
            }
            else {
                EXP_GRP_INTERNAL = rsbundle.getString("EXP_GRP_INTERNAL");
                EXP_GRP_INVALIDADDR = rsbundle.getString("EXP_GRP_INVALIDADDR");
                EXP_GRP_BASE = rsbundle.getString("EXP_GRP_BASE");
                EXP_GRP_INVALIDCHANNEL = rsbundle.getString("EXP_GRP_INVALIDCHANNEL");
                EXP_GRP_VIEWINFOEMPTY = rsbundle.getString("EXP_GRP_VIEWINFOEMPTY");
                EXP_GRP_VIEWNULL = rsbundle.getString("EXP_GRP_VIEWNULL");
                EXP_GRP_NOLOCALHOST = rsbundle.getString("EXP_GRP_NOLOCALHOST");
                EXP_GRP_PORTINUSE = rsbundle.getString("EXP_GRP_PORTINUSE");
                EXP_GRP_SOCKETINITFAIL = rsbundle.getString("EXP_GRP_SOCKETINITFAIL");
                EXP_GRP_INVALIDPAR = rsbundle.getString("EXP_GRP_INVALIDPAR");
                EXP_GRP_NULLPOINTER = rsbundle.getString("EXP_GRP_NULLPOINTER");
                EXP_GRP_REPLYISNULL = rsbundle.getString("EXP_GRP_REPLYISNULL");
                EXP_GRP_NOCONNECTION = rsbundle.getString("EXP_GRP_NOCONNECTION");
                EXP_GRP_NOGROUPINFO = rsbundle.getString("EXP_GRP_NOGROUPINFO");
                EXP_GRP_NOTINITIALIZED = rsbundle.getString("EXP_GRP_NOTINITIALIZED");
            }

            GroupCommunication.dlist = dlist;
            Transport.init(GroupCommunication.dlist, isserver,prop);


            Monitor.getInstance().start();




            ready = true;
            logId = "[" + Transport.getLocalAddress().getPosition() + "] ";

            // Logging system initialization.
            if (CacheInternal.logger == null)
                logging = false;
            else
                logging = true;

        } catch (GroupException e) {
            throw e;
        }
        catch (Exception e) {
            throw new GroupException(EXP_GRP_BASE + e.toString(), e);
        }
    } // end init...

    /**
     * Terminates the group communication service.
     * Use to clean up the group communication stuff.
     * Invoked during a shutdown or stop operation.
     */
    public static void term() {

        if (ready == false) return;

        ready = false;

        Monitor.getInstance().stopit();
        Transport.term();

        logId = null;
    }

    public static boolean isReady() {
        return ready;
    }


    /**
     *  A diagnostic method
     */
    public static synchronized void dump() {

        log("<<< Begin Group Communication Internal Data Structure Dump >>>");

        try {
            Transport.dump();
            GroupManager.dump();

        } catch (Exception e) {
            log("dump exception", e);
        } catch (Error e) {
            log("dump error", e);
        }

        log("<<< End Group Communication Internal Data Structure Dump >>>");
    }

    public static void log(String msg) {
        if(logging == true)
            if(logId!=null)
                CacheInternal.log(CacheInternal.GROUP + logId + msg);
            else
                CacheInternal.log(CacheInternal.GROUP + msg);
        else 
            System.err.println(msg);
    }

    public static void log(String msg, Throwable e) {
        if(logging == true)
            if(logId!=null)
                CacheInternal.log(CacheInternal.GROUP + logId + msg,e);
            else
                CacheInternal.log(CacheInternal.GROUP + msg,e);
        else {
            System.err.println(msg);
            e.printStackTrace();
        }
    }

    public static boolean shouldLog(int msgType) {
        boolean log = false;
        if(logging == true)
              log = CacheInternal.shouldLog(msgType);
        else
              if(msgType <= DEFAULT) log = true;
        return(log);
    }



}  // end class GroupCommunication...
