package oracle.ias.cache;

/**
 * Thrown when the cache has not been initialized or has been closed.
 */
public class CacheNotAvailableException extends CacheException
   {
      public CacheNotAvailableException(String s)
         {
            super(s);
         }
   }
