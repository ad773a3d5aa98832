package oracle.ias.cache;

/**
 * Thrown when the distributed cache's network layer fails.
 */
public class NetworkException extends CacheException
   {
      public NetworkException(String s, Exception e)
         {
            super(s, e);
         }
   }
