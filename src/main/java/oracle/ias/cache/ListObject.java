package oracle.ias.cache;

/**
 * A name and its object, as handed out by the enumeration of
 * <code>CacheAccess.listObjects()</code>.
 */
public class ListObject
{
  public Object name;

  public Object object;
}
