package oracle.ias.cache;

/**
 * Thrown when a load meets a conflicting load of the same object.
 */
public class LoadConflictException extends CacheException
   {
      public LoadConflictException(String s)
         {
            super(s);
         }
   }
