package oracle.ias.cache;

/**
 * Thrown when an operation is not allowed on the object or region.
 */
public class InvalidOperationException extends CacheException
   {
      public InvalidOperationException(String s)
         {
            super(s);
         }
   }
