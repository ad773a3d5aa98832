package oracle.ias.cache;

/**
 * Thrown when the named region or sub-region is not defined.
 */
public class RegionNotFoundException extends CacheException
   {
      public RegionNotFoundException()
         {
            super();
         }
      public RegionNotFoundException(String s)
         {
            super(s);
         }
   }
