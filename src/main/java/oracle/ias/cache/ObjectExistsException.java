package oracle.ias.cache;

/**
 * Thrown by put when the name is already in the cache.
 */
public class ObjectExistsException extends CacheException
   {
      public ObjectExistsException()
         {
            super();
         }
      public ObjectExistsException(String s)
         {
            super(s);
         }
   }
