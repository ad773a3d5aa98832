package oracle.ias.cache;

/**
 * Thrown when a null name is given for an object, group or region.
 */
public class NullObjectNameException extends CacheException
   {
      public NullObjectNameException(String s)
         {
            super(s);
         }
   }
