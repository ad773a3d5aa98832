package oracle.ias.cache;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.HashMap;

/**
 * A cache node in a child JVM for the distributed tests. Arguments: discovery
 * port, log file, disk path. Reads one command a line and prints one
 * answer line: "> ok ..." or "> err ExceptionClass".
 */
public class DistNode
{
  static CacheAttributes attrs(String port, String log, String disk) throws Exception
  {
    CacheAttributes ca = new CacheAttributes();
    ca.setDistribute(true);
    ca.addCacheAddr(InetAddress.getLocalHost(), Integer.parseInt(port), true);
    ca.setLogFileName(log);
    ca.setLogSeverity(CacheLogger.DEBUG);
    ca.setDiskPath(disk);
    return ca;
  }

  public static void main(String[] args) throws Exception
  {
    Cache.init(attrs(args[0], args[1], args[2]));
    System.out.println("ready " + Cache.getCacheId());
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String l = in.readLine(); l != null && !l.equals("quit"); l = in.readLine())
    {
      try
      {
        System.out.println("> ok " + run(l.split(" ")));
      }
      catch (Exception e)
      {
        System.out.println("> err " + e.getClass().getSimpleName());
      }
    }
    Cache.close();
    System.exit(0);
  }

  static Attributes attributes(long flags)
  {
    Attributes a = new Attributes();
    a.setFlags(flags);
    return a;
  }

  static HashMap<String, CacheAccess> regions = new HashMap<String, CacheAccess>();

  /** The access to a region, defined with the DISTRIBUTE flag when this node lacks it. */
  static CacheAccess region(String name) throws Exception
  {
    CacheAccess ca = regions.get(name);
    if (ca == null)
    {
      try
      {
        CacheAccess.defineRegion(name, attributes(Attributes.DISTRIBUTE));
      }
      catch (ObjectExistsException e)
      {
      }
      regions.put(name, ca = CacheAccess.getAccess(name));
    }
    return ca;
  }

  /**
   * Runs one command: "info", "view", or an operation on a region:
   * "put R K V FLAGS", "define R K FLAGS", "get|save|isdisabled R K",
   * "own R K MS", "release R K MS".
   */
  static String run(String[] c) throws Exception
  {
    String op = c[0];
    if (op.equals("info"))
      return Cache.getCacheId() + " " + Cache.isDistributed() + " " + Cache.getCacheAddress();
    if (op.equals("view"))
      return "" + Net.getView().size();
    CacheAccess ca = region(c[1]);
    if (op.equals("put"))
      ca.put(c[2], attributes(Long.parseLong(c[4])), c[3]);
    else if (op.equals("define"))
      ca.defineObject(c[2], attributes(Long.parseLong(c[3])));
    else if (op.equals("get"))
      return "" + ca.get(c[2]);
    else if (op.equals("save"))
      ca.save(c[2]);
    else if (op.equals("isdisabled"))
      return "" + ca.isDisabled(c[2]);
    else if (op.equals("own"))
      ca.getOwnership(c[2], Integer.parseInt(c[3]));
    else if (op.equals("release"))
      ca.releaseOwnership(c[2], Integer.parseInt(c[3]));
    else
      return "?";
    return "done";
  }
}
