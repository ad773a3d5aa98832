package oracle.ias.cache;

/**
 * Thrown when the caller lacks the permission for a cache operation.
 */
public class CachePermissionsException extends CacheException
   {
   }
