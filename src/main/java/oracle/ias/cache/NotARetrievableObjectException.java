package oracle.ias.cache;

/**
 * Thrown when an object that can not be retrieved is asked for.
 */
public class NotARetrievableObjectException extends CacheException
   {
   }
