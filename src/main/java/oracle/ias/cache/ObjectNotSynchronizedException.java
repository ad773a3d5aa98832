package oracle.ias.cache;

/**
 * Thrown when ownership is asked for an object that is not SYNCHRONIZE.
 */
public class ObjectNotSynchronizedException extends CacheException
   {
      public ObjectNotSynchronizedException(String s)
         {
            super(s);
         }
   }
