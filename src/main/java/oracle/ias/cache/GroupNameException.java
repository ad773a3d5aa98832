package oracle.ias.cache;

/**
 * Thrown when a group is added to itself.
 */
public class GroupNameException extends CacheException
   {
      public GroupNameException(String s)
         {
            super(s);
         }
   }
