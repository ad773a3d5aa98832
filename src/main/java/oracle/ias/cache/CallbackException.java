package oracle.ias.cache;

/**
 * Thrown when a user callback, such as an event listener, fails.
 */
public class CallbackException extends CacheException
   {
      public CallbackException()
         {
            super();
         }
   }
