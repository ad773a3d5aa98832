package oracle.ias.cache;

/**
 * Thrown when the named object is not in the cache and can not be loaded.
 */
public class ObjectNotFoundException extends CacheException
   {
      public ObjectNotFoundException()
         {
            super();
         }
      public ObjectNotFoundException(String s)
         {
            super(s);
         }
   }
