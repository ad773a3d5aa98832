package oracle.ias.cache;

/**
 * One record of DefaultCacheLogger's ring buffer.
 */
class LogRecord {
    int recordType;
    String message;
    Throwable ex;
    String time;
    String threadId;
}
