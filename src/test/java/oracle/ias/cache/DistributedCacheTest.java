package oracle.ias.cache;

import static org.junit.Assert.*;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Two caches on this machine: this JVM is node 0 (it binds the discovery
 * port first), a child JVM running DistNode joins as node 1.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DistributedCacheTest
{
  static File dir;
  static String port, disk;
  static NodeProcess node;

  @BeforeClass
  public static void start() throws Exception
  {
    dir = new File("target/dist-" + System.currentTimeMillis()).getAbsoluteFile();
    dir.mkdirs();
    port = "" + NodeProcess.freePort();
    disk = new File(dir, "disk").getPath();
    Cache.init(DistNode.attrs(port, new File(dir, "node0.log").getPath(), disk));
    node = startNode(1);
  }

  @AfterClass
  public static void stop() throws Exception
  {
    try
    {
      if (node != null)
        node.stop();
    }
    finally
    {
      Cache.close();
    }
  }

  static NodeProcess startNode(int id) throws Exception
  {
    NodeProcess n = new NodeProcess(DistNode.class, port, new File(dir, "node" + id + ".log").getPath(), disk);
    try
    {
      assertEquals("ready " + id, n.expect("ready", 30000));
    }
    catch (Throwable t)
    {
      n.kill();
      throw new AssertionError(t);
    }
    return n;
  }

  /** Node 1's answer to a command, "ok ..." or "err ExceptionClass". */
  static String ask(String command) throws Exception
  {
    node.send(command);
    return node.expect("> ", 20000).substring(2);
  }

  static void until(Callable<Boolean> c) throws Exception
  {
    for (long end = System.currentTimeMillis() + 15000; !c.call(); Thread.sleep(100))
      assertTrue("condition not met in time", System.currentTimeMillis() < end);
  }

  @Test
  public void a_join() throws Exception
  {
    assertTrue(Cache.isDistributed());
    assertEquals(0, Cache.getCacheId());
    String[] info = ask("info").split(" ");
    assertEquals("1", info[1]);
    assertEquals("true", info[2]);
    assertTrue(Cache.getCacheAddress().startsWith("127.0.0.1:"));
    assertTrue(info[3].startsWith("127.0.0.1:"));
    assertFalse(info[3].equals(Cache.getCacheAddress()));
    until(() -> Net.getView().size() == 2);
    assertEquals("ok 2", ask("view"));
    NodeProcess third = startNode(2);
    try
    {
      until(() -> Net.getView().size() == 3);
      until(() -> ask("view").equals("ok 3"));
    }
    finally
    {
      third.stop();
    }
    until(() -> Net.getView().size() == 2);
    until(() -> ask("view").equals("ok 2"));
  }

  @Test
  public void b_netSearch() throws Exception
  {
    assertEquals("ok done", ask("put net k1 fromNode1 1"));
    assertEquals("fromNode1", DistNode.region("net").get("k1"));
  }

  @Test
  public void c_replace() throws Exception
  {
    CacheAccess ca = DistNode.region("upd");
    ca.put("u1", "a");
    assertEquals("ok a", ask("get upd u1"));
    ca.replace("u1", "b");
    until(() -> ask("get upd u1").equals("ok b"));
    Attributes reply = new Attributes();
    reply.setFlags(Attributes.DISTRIBUTE | Attributes.REPLY);
    ca.put("u2", reply, "c");
    assertEquals("ok c", ask("get upd u2"));
    ca.replace("u2", "d");
    ca.waitForResponse(10000);
    assertEquals("ok d", ask("get upd u2"));
  }
}
