package oracle.ias.cache;

/**
 * Thrown when a closed or destroyed CacheAccess or region handle is used.
 */
public class InvalidHandleException extends CacheException
   {
      public InvalidHandleException(String s)
         {
            super(s);
         }
   }
