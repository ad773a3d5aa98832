package oracle.ias.cache;

/**
 * Thrown when the disk cache can not be read, written or locked.
 */
public class DiskCacheException extends CacheException
   {
      public DiskCacheException(String s)
         {
            super(s);
         }
      public DiskCacheException(String s, Exception e)
         {
            super(s, e);
         }
   }
