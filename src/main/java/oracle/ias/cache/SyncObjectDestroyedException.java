package oracle.ias.cache;

/**
 * Thrown when a synchronized object is destroyed while it is waited for.
 */
public class SyncObjectDestroyedException extends CacheException
   {
      public SyncObjectDestroyedException(String s)
         {
            super(s);
         }
   }
