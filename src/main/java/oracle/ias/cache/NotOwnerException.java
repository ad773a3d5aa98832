package oracle.ias.cache;

/**
 * Thrown when a synchronized object is changed by a caller that does not own it.
 */
public class NotOwnerException extends CacheException
   {
      public NotOwnerException(String s)
         {
            super(s);
         }
   }
