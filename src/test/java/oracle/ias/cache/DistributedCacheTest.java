/*
 * Runs a distributed cache across JVMs. start() builds this JVM's cache from DistNode's attributes
 * and then launches node 1, which the tests drive with text commands through ask. The tests run in
 * name order, a_ to i_, so later tests rely on node 1 still being up and on the regions earlier
 * tests left behind. The static dir, port, disk and node fields are shared by every test.
 * Replication between nodes does not finish inside a call, so checks on the other side poll with
 * until rather than asserting once.
 */
package oracle.ias.cache;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.util.Vector;
import java.util.concurrent.Callable;

import oracle.ias.cache.group.Channel;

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
  /**
   * Per-run directory under target, named with the current time so repeated runs keep separate
   * logs and disk files; every node's log and the shared disk directory are created inside it.
   */
  static File dir;
  /**
   * port is the discovery port as text, handed to both DistNode.attrs and every NodeProcess; disk
   * is one path given to all nodes, which e_sharedDisk and f_cacheWatch depend on.
   */
  static String port, disk;
  static NodeProcess node;

  @BeforeClass
  public static void start() throws Exception
  {
    dir = new File("target/dist-" + System.currentTimeMillis()).getAbsoluteFile();
    dir.mkdirs();
    // Concatenating with "" turns the int into the String form the process arguments take.
    port = "" + NodeProcess.freePort();
    disk = new File(dir, "disk").getPath();
    // The local cache must be up before node 1 is launched, since node 1 is told the same port and
    // disk path.
    Cache.init(DistNode.attrs(port, new File(dir, "node0.log").getPath(), disk));
    node = startNode(1);
  }

  @AfterClass
  public static void stop() throws Exception
  {
    try
    {
      // node stays null when startNode failed in start(), so there is no process to stop.
      if (node != null)
        node.stop();
    }
    finally
    {
      // In finally so the local cache is closed even when stopping the child process throws.
      Cache.close();
    }
  }

  /**
   * Launches DistNode in a child JVM with the shared port and disk and its own log file, then
   * waits up to 30 s for the line "ready <id>". On any failure the process is killed so it cannot
   * outlive the test, and the cause is rethrown as an AssertionError.
   */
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
    return ask(node, command);
  }

  static String ask(NodeProcess n, String command) throws Exception
  {
    n.send(command);
    // Waits up to 20 s for the reply line that begins with the two-character prompt "> " and drops
    // it, so "> ok 2" yields "ok 2".
    return n.expect("> ", 20000).substring(2);
  }

  /** Waits up to 15 s for c to give the expected value. */
  static void until(Object expected, Callable<Object> c) throws Exception
  {
    // The first value is read before the deadline starts, so a callable that is already right
    // returns without sleeping.
    Object v = c.call();
    // Polls every 100 ms; on timeout the assertEquals below reports the last value seen.
    for (long end = System.currentTimeMillis() + 15000; !expected.equals(v) && System.currentTimeMillis() < end; v = c.call())
      Thread.sleep(100);
    assertEquals(expected, v);
  }

  /** Waits up to 15 s for node 1 to give the expected answer to a command. */
  static void until(String answer, String command) throws Exception
  {
    // An int expected value such as 2 resolves to the Object overload instead, with the lambda as
    // the Callable.
    until(answer, () -> ask(command));
  }

  @Test
  public void a_join() throws Exception
  {
    assertTrue(Cache.isDistributed());
    assertEquals(0, Cache.getCacheId());
    // The info answer is split on spaces: field 1 is node 1's cache id, field 2 its distributed
    // flag and field 3 its address.
    String[] info = ask("info").split(" ");
    assertEquals("1", info[1]);
    assertEquals("true", info[2]);
    String host = java.net.InetAddress.getLocalHost().getHostAddress() + ":";
    assertTrue(Cache.getCacheAddress().startsWith(host));
    assertTrue(info[3].startsWith(host));
    // Both addresses share the local host prefix, so they can only differ after the colon, and
    // they must differ.
    assertFalse(info[3].equals(Cache.getCacheAddress()));
    until(2, () -> Net.getView().size());
    assertEquals("ok 2", ask("view"));
    // A second child joins, both views must grow to 3, and after it stops, in finally, both must
    // shrink back to 2.
    NodeProcess third = startNode(2);
    try
    {
      until(3, () -> Net.getView().size());
      until("ok 3", "view");
    }
    finally
    {
      third.stop();
    }
    until(2, () -> Net.getView().size());
    until("ok 2", "view");
  }

  @Test
  public void b_netSearch() throws Exception
  {
    // This JVM never puts k1, so the local get below can only succeed by fetching the value from
    // node 1.
    assertEquals("ok done", ask("put net k1 fromNode1 1"));
    assertEquals("fromNode1", DistNode.region("net").get("k1"));
  }

  @Test
  public void c_replace() throws Exception
  {
    CacheAccess ca = DistNode.region("upd");
    ca.put("u1", "a");
    assertEquals("ok a", ask("get upd u1"));
    // A plain replace is not waited for, so node 1's copy is polled until it changes.
    ca.replace("u1", "b");
    until("ok b", "get upd u1");
    // u2 is put with REPLY, so after its replace waitForResponse blocks up to 10 s for node 1's
    // reply and a single ask must already see "d".
    ca.put("u2", DistNode.attributes(Attributes.DISTRIBUTE | Attributes.REPLY), "c");
    assertEquals("ok c", ask("get upd u2"));
    ca.replace("u2", "d");
    ca.waitForResponse(10000);
    assertEquals("ok d", ask("get upd u2"));
  }

  @Test
  public void d_ownership() throws Exception
  {
    CacheAccess ca = DistNode.region("own");
    // o1 is defined with DISTRIBUTE and SYNCHRONIZE on both nodes before either asks for
    // ownership.
    ca.defineObject("o1", DistNode.attributes(Attributes.DISTRIBUTE | Attributes.SYNCHRONIZE));
    assertEquals("ok done", ask("define own o1 5"));
    ca.getOwnership("o1", 5000);
    long t = System.currentTimeMillis();
    // While this JVM owns o1, node 1's request with a 1000 ms wait fails, and the elapsed-time
    // check shows it waited the full second.
    assertEquals("err TimeoutException", ask("own own o1 1000"));
    assertTrue(System.currentTimeMillis() - t >= 1000);
    ca.releaseOwnership("o1", 5000);
    assertEquals("ok done", ask("own own o1 5000"));
    // The roles are now swapped: node 1 holds o1, so this JVM's 1000 ms attempt must time out.
    try
    {
      ca.getOwnership("o1", 1000);
      fail("node 1 holds the lock");
    }
    catch (TimeoutException e)
    {
    }
    assertEquals("ok done", ask("release own o1 5000"));
    ca.getOwnership("o1", 5000);
    ca.releaseOwnership("o1", 5000);
  }

  @Test
  public void e_sharedDisk() throws Exception
  {
    // node 2 saves the object and leaves, so only the disk holds it
    NodeProcess third = startNode(2);
    try
    {
      // Node 2 creates s1 in region "disk" and saves it, so a copy exists under the shared disk
      // path.
      assertEquals("ok done", ask(third, "put disk s1 saved 9"));
      assertEquals("ok done", ask(third, "save disk s1"));
    }
    finally
    {
      third.stop();
    }
    // Node 2 must have left the view before the read, so the get below cannot be answered by it.
    until(2, () -> Net.getView().size());
    // The saved object sits under a "global" directory of the shared disk path.
    assertTrue(new File(disk, "global").isDirectory());
    assertEquals("saved", DistNode.region("disk").get("s1"));
  }

  /** Sends a cache-watch command to the cluster as a console does; the answers. */
  static Vector watch(String command, String region) throws Exception
  {
    // The handle is cancelled and released in finally, so it is reused even when waitFor throws.
    CacheHandle h = CacheHandleQ.getHandle();
    try
    {
      // The CACHEWATCH task goes to every node with ATOMIC ordering, and the handle gathers the
      // replies; retObj holds them as a Vector.
      Net.broadcast(new Task(Task.CACHEWATCH, new Message(command, region, null, 0, true)), h, Channel.ATOMIC);
      h.resp.waitFor(10000);
      return (Vector) h.resp.retObj;
    }
    finally
    {
      h.cancelResponse();
      CacheHandleQ.releaseHandle(h);
    }
  }

  static String answerOfNode1(Vector answers) throws Exception
  {
    // An answer belongs to node 1 when its text opens with "1@", node 1's address from info, and a
    // newline.
    String addr = ask("info").split(" ")[3];
    for (Object a : answers)
    {
      // each answer comes as the serialized bytes of a String
      String text = (String) new ObjectInputStream(new ByteArrayInputStream((byte[]) a)).readObject();
      if (text.startsWith("1@" + addr + "\n"))
        return text;
    }
    throw new AssertionError("no answer of node 1 in " + answers);
  }

  @Test
  public void f_cacheWatch() throws Exception
  {
    assertEquals("ok done", ask("put watch w1 seen 1"));
    // The getconfig answer lists node 1's settings between '|' separators, so its own log path and
    // the shared disk path both appear fenced by bars.
    String config = answerOfNode1(watch("getconfig", null));
    assertTrue(config, config.contains("|" + new File(dir, "node1.log").getPath() + "|"));
    assertTrue(config, config.contains("|" + disk + "|"));
    String objects = answerOfNode1(watch("listobj", "watch"));
    // The listobj answer for region "watch" names the region and object as "watch|w1|".
    assertTrue(objects, objects.contains("watch|w1|"));
  }

  @Test
  public void g_invalidateDestroyDisable() throws Exception
  {
    CacheAccess ca = DistNode.region("inv");
    // Three objects are put locally and each is confirmed on node 1 before any is invalidated.
    for (int i = 1; i <= 3; i++)
    {
      ca.put("i" + i, "v" + i);
      assertEquals("ok v" + i, ask("get inv i" + i));
    }
    // Invalidating i1 here must make node 1 report it as not found.
    ca.invalidate("i1");
    until("err ObjectNotFoundException", "get inv i1");
    ca.defineObject("d1", DistNode.attributes(Attributes.DISTRIBUTE));
    assertEquals("ok done", ask("define inv d1 1"));
    // d1 is defined on both nodes; disable, enable and destroy are each checked on node 1 through
    // isdisabled.
    ca.disable("d1");
    until("ok true", "isdisabled inv d1");
    ca.enable("d1");
    until("ok false", "isdisabled inv d1");
    ca.destroy("d1");
    until("err ObjectNotFoundException", "isdisabled inv d1");
    // Cache.invalidate() acts on every object, so i2 also disappears on node 1.
    Cache.invalidate();
    until("err ObjectNotFoundException", "get inv i2");
    // After Cache.destroy() node 1 no longer has region "inv" at all.
    Cache.destroy();
    until("err RegionNotFoundException", "get inv i3");
  }

  @Test
  public void h_negativeWaitWaitsForEveryReply() throws Exception
  {
    // two requests waiting for node 1, the first woken early before its reply
    final Response first = CacheInternal.respQ.getRespSlot(false);
    final Response second = CacheInternal.respQ.getRespSlot(false);
    ResponseList list = new ResponseList();
    for (Response r : new Response[] {first, second})
    {
      BitMap from = new BitMap();
      from.setBit(1);
      r.participants = from;
      list.addToReplyList(r);
    }
    // Each reply must carry the version its slot was handed out with, so the versions are captured
    // before the thread starts.
    final int v1 = first.version, v2 = second.version;
    // Timeline: at 200 ms the first slot is woken with no reply, at 400 ms its reply is recorded,
    // and at 600 ms the second slot's reply is recorded.
    Thread replies = new Thread()
    {
      public void run()
      {
        try
        {
          Thread.sleep(200);
          first.wakeup();
          Thread.sleep(200);
          first.recordResponse(1, Response.OK, v1);
          Thread.sleep(200);
          second.recordResponse(1, Response.OK, v2);
        }
        catch (InterruptedException e)
        {
        }
      }
    };
    replies.start();
    // a negative timeout waits until every reply is in
    list.waitForAll(-1);
    // Joined so the reply thread has finished before the test ends.
    replies.join();
  }

  @Test
  public void i_lockBeingTakenIsKept() throws Exception
  {
    // a node has made the lock directory and makes its owner entry a moment later
    final File lock = new File(dir, "taken" + File.separator + FileLock.LOCK_NAME);
    // mkdirs returns false if the directory already exists, so this proves the lock directory is
    // new.
    assertTrue(lock.mkdirs());
    Thread taker = new Thread()
    {
      public void run()
      {
        try
        {
          Thread.sleep(200);
        }
        catch (InterruptedException e)
        {
        }
        // The owner entry is a directory inside the lock, named with this node's uid and a
        // timestamp joined by "_".
        new File(lock, Net.getUid() + "_" + Net.getTimeStamp()).mkdir();
      }
    };
    taker.start();
    // cleanLock runs during the 200 ms when the lock directory exists with no owner entry inside
    // it.
    FileLock.cleanLock(lock.getParent());
    taker.join();
    // The lock directory must survive that window.
    assertTrue(lock.isDirectory());
  }
}
