import oracle.ias.cache.Attributes;
import oracle.ias.cache.Cache;
import oracle.ias.cache.CacheAccess;

/**
 * Puts a value into the cache or gets one from it, in the region "example".
 *
 *   java -cp target/classes example/CacheExample.java put KEY VALUE [SECONDS]
 *   java -cp target/classes example/CacheExample.java get KEY
 *
 * The cache is opened with Cache.open(), so an OCS4J.properties in the working
 * directory applies (distribute=true and discoveryAddress=:PORT join the nodes
 * of this machine). put keeps the cache open SECONDS seconds before it closes.
 */
public class CacheExample
{
  public static void main(String[] args) throws Exception
  {
    if (args.length < 2 || (args[0].equals("put") && args.length < 3))
    {
      System.out.println("usage: put KEY VALUE [SECONDS] | get KEY");
      return;
    }
    Cache.open();
    try
    {
      Attributes attrs = new Attributes();
      attrs.setFlags(Attributes.DISTRIBUTE);
      CacheAccess.defineRegion("example", attrs);
      CacheAccess ca = CacheAccess.getAccess("example");
      if (args[0].equals("put"))
      {
        ca.put(args[1], args[2]);
        System.out.println(args[1] + " = " + ca.get(args[1]) + " (cache id " + Cache.getCacheId() + ")");
        Thread.sleep(1000L * (args.length > 3 ? Integer.parseInt(args[3]) : 0));
      }
      else
        System.out.println(args[1] + " = " + ca.get(args[1]));
      ca.close();
    }
    catch (Exception e)
    {
      System.out.println(e.getMessage());
    }
    finally
    {
      Cache.close();
    }
  }
}
