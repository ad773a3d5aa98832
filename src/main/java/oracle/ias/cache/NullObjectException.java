package oracle.ias.cache;

/**
 * Thrown when a null object is put or returned by a loader.
 */
public class NullObjectException extends CacheException
   {
      public NullObjectException(String s)
         {
            super(s);
         }
   }
