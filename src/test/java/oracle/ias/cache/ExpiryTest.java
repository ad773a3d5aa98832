/*
 * Checks expiry, limits and events against one local cache shared by every test in the class,
 * initialized once and closed at the end. The listener appends "id:name" strings to the static
 * events vector, and waitFor polls that vector, so a test can wait for a given event on a given
 * object. Tests that need an expired object to stay in place raise the clean interval to 60 s with
 * Cache.resetAttributes and set it back to 1 at the end, so other tests keep a cleaner that runs
 * every second.
 */
package oracle.ias.cache;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Expiry, limits and events: a cache of 20 objects whose cleaner runs every second.
 */
public class ExpiryTest
{
  /**
   * Entries read "<event id>:<object name>", so tests look for exact strings such as
   * OBJECT_INVALIDATED + ":short".
   */
  static Vector events = new Vector();

  static CacheEventListener listener = new CacheEventListener()
  {
    public void handleEvent(CacheEvent e)
    {
      events.add(e.getId() + ":" + e.getName());
    }
  };

  @BeforeClass
  public static void init() throws Exception
  {
    CacheAttributes attrs = new CacheAttributes();
    attrs.setCleanInterval(1);
    attrs.setMaxObjects(20);
    attrs.setLogFileName(File.createTempFile("expiry", ".log").getPath());
    Cache.init(attrs);
  }

  @AfterClass
  public static void close()
  {
    Cache.close();
  }

  /**
   * Polls up to 100 times at 100 ms, about 10 s, and returns the final contains check so an event
   * that arrives on the last pass still counts.
   */
  static boolean waitFor(Vector v, Object o) throws Exception
  {
    for (int i = 0; i < 100 && !v.contains(o); i++)
      Thread.sleep(100);
    return v.contains(o);
  }

  @Test
  public void cleanerRemovesExpiredObjectsUnread() throws Exception
  {
    Attributes region = new Attributes();
    region.setCacheEventListener(CacheEvent.OBJECT_INVALIDATED, listener, true);
    CacheAccess.defineRegion("ttl", region);
    CacheAccess ca = CacheAccess.getAccess("ttl");
    Attributes a = new Attributes();
    a.setTimeToLive(1);
    ca.put("short", a, "gone soon");
    ca.put("long", "stays");
    // The count is taken after both puts; once the invalidation event for "short" arrives, the
    // cache must hold exactly one object fewer, even though "short" was never read.
    int count = Cache.getObjectCount();
    assertTrue(waitFor(events, CacheEvent.OBJECT_INVALIDATED + ":short"));
    assertEquals(count - 1, Cache.getObjectCount());
    assertFalse(ca.isPresent("short"));
    assertEquals("stays", ca.get("long"));
    ca.close();
  }

  @Test
  public void idleTimeAndRegionDefaultTimeToLive() throws Exception
  {
    Attributes region = new Attributes();
    region.setDefaultTimeToLive(1);
    CacheAccess.defineRegion("idle", region);
    CacheAccess ca = CacheAccess.getAccess("idle");
    // byDefault gets the region's 1 s default time to live; idler gets a 1 s idle time and is
    // never read.
    ca.put("byDefault", "x");
    Attributes a = new Attributes();
    a.setIdleTime(1);
    ca.put("idler", a, "y");
    // an idle time alone is kept by defineObject, in a region without a default time to live
    CacheAccess def = CacheAccess.getAccess();
    def.defineObject("defined", a);
    def.put("defined", "z");
    def.close();
    // Three seconds covers each 1 s limit plus at least one cleaning round at the 1 s interval.
    Thread.sleep(3000);
    assertFalse(ca.isPresent("byDefault"));
    assertFalse(ca.isPresent("idler"));
    def = CacheAccess.getAccess();
    assertFalse(def.isPresent("defined"));
    def.close();
    ca.close();
  }

  @Test
  public void groupTimeToLiveThroughTheCleaner() throws Exception
  {
    // no cleaning round in this test: the cleaner's timed queue alone expires the groups
    CacheAttributes slow = new CacheAttributes();
    slow.setCleanInterval(60);
    Cache.resetAttributes(slow);
    CacheAccess.defineRegion("groups");
    CacheAccess ca = CacheAccess.getAccess("groups");
    // queued first, expires last
    Attributes a = new Attributes();
    // The 30 s group outlives the 3 s sleep, so its member "l" must still be readable.
    a.setTimeToLive(30);
    ca.defineGroup("long", a);
    a = new Attributes();
    a.setTimeToLive(1);
    ca.defineGroup("short", a);
    a = new Attributes();
    a.setTimeToLive(1);
    // With GROUP_TTL_DESTROY the group itself goes away, not only its members.
    a.setFlags(Attributes.GROUP_TTL_DESTROY);
    ca.defineGroup("destroyed", a);
    ca.put("s", "short", "1");
    ca.put("d", "destroyed", "2");
    ca.put("l", "long", "3");
    ca.close();
    Thread.sleep(3000);
    ca = CacheAccess.getAccess("groups");
    assertFalse(ca.isPresent("s"));
    assertFalse(ca.isPresent("d"));
    assertEquals("3", ca.get("l"));
    // a group loses its members and stays; with GROUP_TTL_DESTROY it is gone
    assertEquals(1, ca.getAttributes("short").getTimeToLive());
    try
    {
      ca.getAttributes("destroyed");
      fail("a GROUP_TTL_DESTROY group is destroyed when its time to live ends");
    }
    catch (ObjectNotFoundException e)
    {
    }
    ca.destroy();
    // Restores the 1 s interval that the other tests expect.
    slow.setCleanInterval(1);
    Cache.resetAttributes(slow);
  }

  @Test
  public void expiredObjectNotYetCleaned() throws Exception
  {
    // no cleaning round in this test: the object has expired but is still in its bucket
    CacheAttributes slow = new CacheAttributes();
    slow.setCleanInterval(60);
    Cache.resetAttributes(slow);
    CacheAccess.defineRegion("expired");
    CacheAccess ca = CacheAccess.getAccess("expired");
    Attributes a = new Attributes();
    a.setTimeToLive(1);
    ca.put("k", a, "v");
    // 1.5 s is past the 1 s time to live, but no cleaning round runs within the 60 s interval.
    Thread.sleep(1500);
    Attributes b = new Attributes();
    b.setVersion(2);
    // resetAttributes on the expired entry must not throw, and the object must still count as
    // absent.
    ca.resetAttributes("k", b);
    assertFalse(ca.isPresent("k"));
    ca.destroy();
    slow.setCleanInterval(1);
    Cache.resetAttributes(slow);
  }

  @Test
  public void replaceTellsTheListener() throws Exception
  {
    CacheAccess.defineRegion("updates");
    CacheAccess ca = CacheAccess.getAccess("updates");
    Attributes a = new Attributes();
    a.setCacheEventListener(CacheEvent.OBJECT_UPDATED, listener);
    ca.put("k", a, "v1");
    // The listener was set on the object's attributes for OBJECT_UPDATED, so the replace must
    // produce "<OBJECT_UPDATED>:k".
    ca.replace("k", "v2");
    assertTrue(waitFor(events, CacheEvent.OBJECT_UPDATED + ":k"));
    ca.close();
  }

  @Test
  public void maxObjectsRefusesAPut() throws Exception
  {
    CacheAccess.defineRegion("full");
    CacheAccess ca = CacheAccess.getAccess("full");
    try
    {
      // The 20-object limit counts every object in the cache, including those other tests left, so
      // the throw can come before the 20th put of this loop.
      for (int i = 0; i < 30; i++)
        ca.put("o" + i, "v" + i);
      fail("a put past maxObjects must throw");
    }
    catch (CacheFullException e)
    {
    }
    // above 85 % of the limit the cleaner frees objects nobody uses
    int full = Cache.getObjectCount();
    // Polls up to about 10 s for the cleaner to bring the count below the level the failed put
    // reached.
    for (int i = 0; i < 100 && Cache.getObjectCount() >= full; i++)
      Thread.sleep(100);
    assertTrue(Cache.getObjectCount() < full);
    ca.destroy();
  }
}
