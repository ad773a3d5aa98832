/*
 * Logs messages into a fixed ring of reusable LogRecord slots and writes them to an append-mode
 * log file in batches. insert fills the slot at nextInsert, and when the index wraps to zero it
 * writes the slots from startFlush to the end of the ring. flushBuffer writes from startFlush up
 * to nextInsert. Each time, startFlush then moves to nextInsert so written records are not
 * repeated. Nothing is logged until init has created the ring; the no-argument constructor leaves
 * that to init(String, int).
 */
package oracle.ias.cache;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Uses a synchronised ring buffer of records to keep
 * the writes to the logfile to a minimum.
 * Call flush to
 * flush the buffers
 * The buffer will be flushed when it wraps around
 **/


public class DefaultCacheLogger extends CacheLogger {

    private static final int STRING_TYPE = 0;
    private static final int EXCPT_TYPE  = 1;
    private static final int BGFLUSH_DELPAY  =5*1000;
    private static final String TAB = "  " ;
    /**
     * Number of slots in the ring, and also the batch size, so a batch is written each time the
     * ring fills.
     */
    private final int DEFAULT_SIZE = 1000;

    private FileOutputStream fd = null;
    private LogRecord buffer[] = null;
    private String defaultLogFile = "javacache.log";
    /**
     * nextInsert is the slot for the next record and startFlush the first slot not yet written to
     * the file; recordPerFlush equals recordCount.
     */
    private int nextInsert,startFlush,recordCount,recordPerFlush;
    private boolean showTimeStamp = false, showThreadId = false;
    
    public DefaultCacheLogger (int severity) 
        throws CacheException {
        setSeverity(severity);
        this.logFileName = null ;
        init (DEFAULT_SIZE);
    }

    public DefaultCacheLogger (int severity, String logFileName) 
        throws CacheException{
        setSeverity(severity);
        this.logFileName = logFileName;
        init (DEFAULT_SIZE);
    }

    public DefaultCacheLogger () throws CacheException { 
    }

    public void init ( String logFileName,int severity) 
        throws CacheException {
        setSeverity(severity);
        this.logFileName = logFileName ;
        init (DEFAULT_SIZE);
    }

    private synchronized void init(int recordCount) 
        throws CacheException {
        // Only the first call builds the ring and opens the file. Later init calls change severity
        // and logFileName but not the open file.
        if (buffer != null)
            return;

        buffer = new LogRecord[recordCount];
        for (int i = 0; i< recordCount; i++) {
            buffer[i] = new LogRecord();
            // A null time marks a slot never filled, which dumpBuffer uses to tell whether the
            // ring has wrapped.
            buffer[i].time = null;
        }
            
        nextInsert = 0 ;
        startFlush = 0 ;
        this.recordCount = recordCount ;
        recordPerFlush = recordCount ;
            
        try {
            if (logFileName != null)
                fd = new FileOutputStream (logFileName,true);
            else {
                logFileName = defaultLogFile;
                fd = new FileOutputStream (defaultLogFile,true);
            }
        }
        catch (IOException e){
            // Failing to open the file becomes a CacheException. Any other exception leaves fd
            // null, and flushRecords then writes nothing while records still collect in the ring.
            throw new CacheException (e.toString());
        }
        catch (Exception e){
            fd = null ;
        }
    }


    public void finalize () {
        try {
            fd.close();
        }
        catch (Exception e){
            fd = null;
        }
    }


    synchronized void flushBuffer () {
        if (buffer == null)
            return ;

        flushRecords ( startFlush, false );
        startFlush = nextInsert;
    }

    void dumpBuffer () {
        if (buffer == null)
            return ;

        BufferedOutputStream bOut = new BufferedOutputStream (System.out,4096);
        PrintWriter p = new PrintWriter (bOut, false);
        // Once the ring has wrapped, the oldest records start at nextInsert, so they are printed
        // first, followed by slots 0 to nextInsert.
        if (buffer[nextInsert].time != null)
            writeRecords (nextInsert, recordCount,p);
        writeRecords (0,nextInsert,p);
        try {
            p.flush();
        }
        catch (Exception e) {
        }
    }

    private void flushRecords (int startFlush, boolean ignoreMod) {

        if (fd == null)
            return ;
        
        BufferedOutputStream bOut = new BufferedOutputStream (fd,4096);
        PrintWriter p = new PrintWriter (bOut, false);
        
        int lastFlush ;
        // With ignoreMod the batch ends at the end of the ring: after the 1000th insert nextInsert
        // has wrapped to 0, so slots startFlush to 1000 are written.
        if (ignoreMod)
            lastFlush = recordPerFlush ;
        else
            lastFlush = nextInsert ;

        writeRecords (startFlush,lastFlush,p);

        try {
            p.flush();
        }
        catch (Exception exception) {
        }
        
    }
    
    private synchronized void insert (int recordType,String message,
                                      Throwable ex) {
        if (buffer == null) 
            return ;

        LogRecord record;
        do {
            record = buffer[nextInsert];
            
            record.recordType = recordType;
            record.message = message;
            record.ex = ex;
            record.time = new Date().toString();
            record.threadId = Thread.currentThread().toString();
            
            // Modulo wraps the index so old slots are overwritten in place. Because recordPerFlush
            // equals recordCount, the test below holds only when nextInsert returns to 0.
            nextInsert = ((nextInsert + 1 )%recordCount) ;
            if (nextInsert%recordPerFlush == 0){
                // This will potentially flush records 
                // and contribute to latency
                flushRecords (startFlush, true);
                startFlush = nextInsert;
            }
        } while (false);
    }
    
    private synchronized void writeRecords (int startRecord,
                                            int lastRecord,PrintWriter p) {

        LogRecord record = buffer[nextInsert];

        for (int i = startRecord; i< lastRecord; i++){
            record = buffer[i];
            
            // Records are printed by type: string records get the optional timestamp and thread
            // prefix, and exception records do not.
            switch (record.recordType){
            case STRING_TYPE :
                dumpString (record, p);
                break;
            case EXCPT_TYPE  :
                dumpException (record,p);
                break;
            }
        }
    }
    
    private void dumpString (LogRecord record,PrintWriter p) {
        if (showTimeStamp) {
            p.print ("[" + record.time + "]");
            p.print (TAB);
        }
        if (showThreadId) {
            p.print ("[" + record.threadId + "]");
            p.print (TAB);
        }
        p.println (record.message);
    }


    private void dumpException (LogRecord record, PrintWriter  p) {
        if (record.message != null) {
            p.println (record.message);
        }
        // log(message, null) gives an EXCPT_TYPE record without ex.
        if (record.ex != null)
            record.ex.printStackTrace (p);
    }

    public void log (String message) {
        if (severity == OFF)
            return;
        insert ( STRING_TYPE,message,null);
    }

    public void log (String message, Throwable ex) {
        if (severity == OFF)
            return;
        insert ( EXCPT_TYPE,message,ex);
    }

    public void setShowTimeStamp (boolean showTimeStamp) {
        this.showTimeStamp = showTimeStamp;
    }

    public void setShowThreadId (boolean showThreadId) {
        this.showThreadId = showThreadId;
    }

    public void flush () {
        if (severity == OFF)
            return;

        flushBuffer();
    }
    
    public void setSeverity(int severity) {
        // DEBUG and higher severities turn on timestamps and thread ids; lower ones leave the
        // current settings unchanged.
        if (severity >= DEBUG) {
            setShowThreadId(true);
            setShowTimeStamp(true);
        }

        super.setSeverity (severity);
    }

}
