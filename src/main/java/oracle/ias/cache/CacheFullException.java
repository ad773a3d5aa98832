package oracle.ias.cache;

/**
 * Thrown when the cache has no room left for a new object.
 */
public class CacheFullException extends CacheException
   {
      public CacheFullException(String s)
         {
            super(s);
         }
   }
