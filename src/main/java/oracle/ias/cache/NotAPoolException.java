package oracle.ias.cache;

/**
 * Thrown when the named group is not an object pool.
 */
public class NotAPoolException extends CacheException
   {
      public NotAPoolException(String s)
         {
            super(s);
         }
   }
