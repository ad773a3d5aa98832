package oracle.ias.cache;

/**
 * Thrown when an object pool has no free member and is at its maximum.
 */
public class NoObjectAvailableException extends CacheException
   {
      public NoObjectAvailableException(String s)
         {
            super(s);
         }
   }
