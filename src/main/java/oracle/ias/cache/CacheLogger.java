package oracle.ias.cache;

/**
 * Abstract logger object used for writing out Exceptions and error
 * messages.  User defined loggers must implement this interface.
 **/

public abstract class CacheLogger
{
  /**
   * Higher values are more verbose, and shouldLog accepts a level not above the current severity.
   * At DEFAULT (4), FATAL, ERROR and DEFAULT are written but WARNING (6) is not.
   */
  public static final int OFF = -1;
  public static final int FATAL = 0;
  public static final int ERROR = 3;
  public static final int DEFAULT = 4;
  public static final int WARNING = 6;
  public static final int TRACE = 7;
  public static final int INFO = 10;
  public static final int DEBUG = 15;

  /**
   * Function to log a message
   *
   * @param msg    the message to log
   **/
  public abstract void log(String msg);

  /**
   * Function to log a message and throwable
   *
   * @param msg    the message to log
   * @param exc    the throwable
   **/
  public abstract void log(String msg, Throwable exc);

  /**
   * Function to flush the log file
   **/
  public abstract void flush();

  /**
   * Function to init the logger
   *
   * @param fname  name of the log file
   * @param level  maximum debug level to be logged
   *
   * @exception CacheException if error occurs initializing the logger;
   **/
  public abstract void init(String fname, int level) throws CacheException;

  /**
   * In effect until init or setSeverity changes it.
   */
  protected int severity = DEFAULT;

  protected String logFileName = null;

  /**
   * Gets the severity level.
   **/
  public int getSeverity() { return severity; }

  /**
   * Gets the name of the log file.
   **/
  public String getLogFileName() { return logFileName; }

  /**
   * Convenience function to check if the severity level
   * in the msg should be written to the log file
   **/
  public boolean shouldLog(int level)
    { return (level <= severity); }

  /**
   * Sets the severity level.
   **/
  public void setSeverity(int severity)
  {
    // Clamps into OFF..DEBUG. In-range values that match no constant, such as 8, are stored
    // unchanged.
    if (severity > DEBUG)
       this.severity = DEBUG;
    else if (severity < OFF)
       this.severity = OFF;
    else
       this.severity = severity;
  }
}
