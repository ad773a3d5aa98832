/*
 * Exception thrown by Response.waitFor when a reply reports that the request failed.
 */
package oracle.ias.cache;

public class ResponseFailedException extends CacheException
   {
      public ResponseFailedException()
         {
            super();
         }
      public ResponseFailedException(String s)
         {
            super(s);
         }
   }
