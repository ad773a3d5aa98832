package oracle.ias.cache;

/**
 * Thrown when a group name is used for a region or an object.
 */
public class GroupNameException extends CacheException
   {
      public GroupNameException(String s)
         {
            super(s);
         }
   }
