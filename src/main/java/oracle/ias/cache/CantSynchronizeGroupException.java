package oracle.ias.cache;

/**
 * Thrown when ownership is asked for a group that can not be synchronized.
 */
public class CantSynchronizeGroupException extends CacheException
   {
   }
