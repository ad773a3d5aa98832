package oracle.ias.cache;

/**
 * Thrown when an object is used in a way its kind does not allow.
 */
public class InvalidObjectException extends CacheException
   {
      public InvalidObjectException(String s)
         {
            super(s);
         }
   }
