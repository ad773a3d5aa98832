package oracle.ias.cache;

/**
 * Thrown when a wait for ownership, a load or a response passes its timeout.
 */
public class TimeoutException extends CacheException
   {
      public TimeoutException()
         {
            super();
         }
   }
