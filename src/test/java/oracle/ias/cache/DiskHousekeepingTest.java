package oracle.ias.cache;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A node whose JVM died leaves its disk directory under the shared diskPath; a live
 * node finds it by its stale time stamp and removes it.
 */
public class DiskHousekeepingTest
{
  static File root;

  static void init(String disk, String log) throws Exception
  {
    CacheAttributes ca = new CacheAttributes();
    ca.setDiskPath(disk);
    ca.setPingInterval(1);
    ca.setCleanInterval(1);
    ca.setLogFileName(log);
    Cache.init(ca);
  }

  /** The second node: opens a disk cache on args[0] and prints its own directory. */
  public static class Node
  {
    public static void main(String[] args) throws Exception
    {
      init(args[0], args[1]);
      System.out.println("dir " + CacheInternal.diskPath);
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
      for (String l = in.readLine(); l != null && !l.equals("quit"); l = in.readLine())
        ;
      Cache.close();
      System.exit(0);
    }
  }

  @BeforeClass
  public static void open() throws Exception
  {
    root = Files.createTempDirectory("housekeeping").toFile();
    init(new File(root, "disk").getPath(), new File(root, "cache.log").getPath());
  }

  @AfterClass
  public static void close()
  {
    Cache.close();
  }

  @Test
  public void deadNodesDirectoryIsRemoved() throws Exception
  {
    NodeProcess node = new NodeProcess(Node.class, new File(root, "disk").getPath(),
                                       new File(root, "node.log").getPath());
    File dir;
    try
    {
      dir = new File(node.expect("dir ", 20000).substring(4));
      assertTrue(dir.isDirectory());
      // alive past a detection round (10 * pingInterval apart): its directory stays
      Thread.sleep(12000);
      assertTrue(dir.isDirectory());
    }
    finally
    {
      node.kill();
    }
    long end = System.currentTimeMillis() + 40000;
    while (dir.exists() && System.currentTimeMillis() < end)
      Thread.sleep(200);
    assertFalse("dead node's directory " + dir + " is still there", dir.exists());
    assertTrue(new File(CacheInternal.diskPath).isDirectory());
  }
}
