package oracle.ias.cache;

/**
 * Thrown when an argument is out of its range.
 */
public class InvalidArgumentException extends CacheException
   {
      public InvalidArgumentException()
         {
            super();
         }
      public InvalidArgumentException(String s)
         {
            super(s);
         }
   }
