package oracle.ias.cache;

/**
 * Thrown when a net search is called outside a load of the object.
 */
public class CallbackException extends CacheException
   {
      public CallbackException()
         {
            super();
         }
   }
