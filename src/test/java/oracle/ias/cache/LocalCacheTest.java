/*
 * Checks the single-JVM API against one cache opened once for the class and closed afterward.
 * region defines a region and returns an access to it. Most tests use a region named for
 * themselves, so their objects stay apart, and each closes its CacheAccess at the end. The
 * cache-wide counts and sizes read in observeAndTune include objects that other tests left behind.
 */
package oracle.ias.cache;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One JVM's cache, as a program uses it: Cache.open(), then CacheAccess.
 */
public class LocalCacheTest
{
  @BeforeClass
  public static void open() throws Exception
  {
    Cache.open();
  }

  @AfterClass
  public static void close()
  {
    Cache.close();
  }

  static CacheAccess region(String name) throws Exception
  {
    CacheAccess.defineRegion(name);
    return CacheAccess.getAccess(name);
  }

  @Test
  public void openedFromTheDefaultConfig() throws Exception
  {
    assertTrue(Cache.isReady());
    assertEquals("1.0", Cache.getVersion());
    // OCS4J.properties of the test classpath over the shipped defaults
    assertEquals(4321, Cache.getAttributes().maxObjects);
    // A cache that is not distributed reports id -1, whereas the first node of a group reports 0.
    assertEquals(-1, Cache.getCacheId());
    assertFalse(Cache.isDistributed());
  }

  @Test
  public void putAndGetInARegion() throws Exception
  {
    CacheAccess ca = region("objects");
    ca.put("k1", "one");
    ca.put("k2", new Integer(2));
    assertEquals("one", ca.get("k1"));
    assertEquals(new Integer(2), ca.get("k2"));
    try
    {
      ca.get("missing");
      fail("a missing key must throw");
    }
    catch (ObjectNotFoundException e)
    {
    }
    ca.close();
  }

  @Test
  public void putIsInsertOnlyAndReplaceChanges() throws Exception
  {
    CacheAccess ca = region("insert");
    ca.put("k", "v1");
    try
    {
      // put only inserts, so a second put of the same key throws and changing the value takes
      // replace.
      ca.put("k", "v2");
      fail("a second put of a key must throw");
    }
    catch (ObjectExistsException e)
    {
    }
    ca.replace("k", "v3");
    assertEquals("v3", ca.get("k"));
    assertTrue(ca.isPresent("k"));
    ca.destroy("k");
    assertFalse(ca.isPresent("k"));
    try
    {
      ca.put("n", null);
      fail("a null value must throw");
    }
    catch (NullObjectException e)
    {
    }
    ca.close();
  }

  @Test
  public void regionsAndSubRegions() throws Exception
  {
    CacheAccess ca = region("parent");
    // Besides the subregion a group is defined, and listRegions must still return only "child", so
    // groups are not listed as regions.
    ca.defineSubRegion("child");
    ca.defineGroup("members");
    CacheAccess sub = ca.getSubRegion("child");
    assertEquals("parent", sub.getParent());
    sub.put("k", "in child");
    assertEquals("in child", sub.get("k"));
    assertEquals(Arrays.asList(new String[] {"child"}), Arrays.asList(ca.listRegions()));
    sub.destroy();
    // After the subregion is destroyed the parent lists no regions.
    assertEquals(0, ca.listRegions().length);
    ca.close();
  }

  @Test
  public void groupInvalidateAndDestroyReachEveryMember() throws Exception
  {
    CacheAccess ca = region("groups");
    ca.defineGroup("g");
    ca.put("a", "g", "A");
    ca.put("b", "g", "B");
    ca.put("c", "C");
    // Invalidating the group name reaches its members a and b; c was put without a group and
    // stays.
    ca.invalidate("g");
    assertFalse(ca.isPresent("a"));
    assertFalse(ca.isPresent("b"));
    assertTrue(ca.isPresent("c"));
    ca.put("d", "g", "D");
    // d joined the group after the invalidation and goes with the destroyed group.
    ca.destroy("g");
    assertFalse(ca.isPresent("d"));
    assertTrue(ca.isPresent("c"));
    ca.close();
  }

  @Test
  public void objectAttributes() throws Exception
  {
    CacheAccess ca = region("attrs");
    Attributes a = new Attributes();
    a.setVersion(7);
    // The last three arguments count hours, minutes and seconds: 1*3600 + 2*60 + 3 = 3723.
    a.setTimeToLive(Attributes.timeToSeconds(0, 1, 2, 3));
    ca.defineObject("k", a);
    ca.put("k", "v");
    assertEquals(7, ca.getAttributes("k").getVersion());
    assertEquals(3723, ca.getAttributes("k").getTimeToLive());
    Attributes b = new Attributes();
    b.setVersion(8);
    ca.resetAttributes("k", b);
    assertEquals(8, ca.getAttributes("k").getVersion());
    ca.close();
  }

  @Test
  public void invalidateDisableEnable() throws Exception
  {
    CacheAccess ca = region("states");
    ca.put("a", "A");
    ca.put("b", "B");
    ca.invalidate("a");
    assertFalse(ca.isPresent("a"));
    assertTrue(ca.isPresent("b"));
    ca.defineGroup("g");
    ca.disable("g");
    assertTrue(ca.isDisabled("g"));
    ca.enable("g");
    assertFalse(ca.isDisabled("g"));
    // disable, enable and invalidate without a name act on the whole region.
    ca.disable();
    assertTrue(ca.isDisabled());
    ca.enable();
    assertFalse(ca.isDisabled());
    ca.invalidate();
    assertFalse(ca.isPresent("b"));
    ca.close();
  }

  @Test
  public void listing() throws Exception
  {
    CacheAccess ca = region("listed");
    ca.put("x", "X");
    ca.put("y", "Y");
    List names = Arrays.asList(ca.listNames());
    assertTrue(names.contains("x") && names.contains("y"));
    Vector objects = new Vector();
    for (Enumeration e = ca.listObjects(); e.hasMoreElements();)
    {
      // listObjects gives ListObject entries with the name and the object itself.
      ListObject lo = (ListObject)e.nextElement();
      objects.add(lo.name + "=" + lo.object);
    }
    assertTrue(objects.contains("x=X") && objects.contains("y=Y"));
    Vector infos = new Vector();
    // Cache.listCacheObjects takes the region name and gives CacheObjectInfo entries.
    for (Enumeration e = Cache.listCacheObjects("listed"); e.hasMoreElements();)
      infos.add(((CacheObjectInfo)e.nextElement()).name);
    assertTrue(infos.contains("x") && infos.contains("y"));
    ca.close();
  }

  @Test
  public void listingSortedByValidity() throws Exception
  {
    CacheObjectInfo valid = new CacheObjectInfo();
    CacheObjectInfo invalid = new CacheObjectInfo();
    valid.valid = true;
    // Built with 4, the comparator orders by the valid flag: valid sorts after invalid.
    CacheInfoComp byValidity = new CacheInfoComp(4);
    assertEquals(1, byValidity.compare(valid, invalid));
    assertEquals(-1, byValidity.compare(invalid, valid));
  }

  @Test
  public void bitMapOfInts() throws Exception
  {
    // the first int is the high half of a unit, the second the low half
    BitMap map = new BitMap(new int[] {1, -1});
    // Bits are numbered from the most significant end. The 1 in the high half is its lowest bit,
    // which is bit 31; bit 0, the top bit, is clear; -1 fills the low half, bits 32 to 63.
    assertTrue(map.testBit(31));
    assertFalse(map.testBit(0));
    assertTrue(map.testBit(32) && map.testBit(63));
  }

  @Test
  public void observeAndTune() throws Exception
  {
    CacheAccess ca = region("counted");
    int before = Cache.getObjectCount();
    ca.put("one", "1");
    // The count is cache-wide, so it is compared with the value read just before the put.
    assertEquals(before + 1, Cache.getObjectCount());
    CacheAttributes attrs = new CacheAttributes();
    attrs.setMaxSize(12);
    // A fresh CacheAttributes that sets only maxSize leaves maxObjects at the configured 4321.
    Cache.resetAttributes(attrs);
    assertEquals(12, Cache.getAttributes().maxSize);
    assertEquals(4321, Cache.getAttributes().maxObjects);
    long size = Cache.getCacheSize();
    Attributes big = new Attributes();
    // A size of 3 * 1024 * 1024 bytes raises getCacheSize by 3, so the cache size counts whole
    // megabytes.
    big.setSize(3 * 1024 * 1024);
    ca.put("big", big, "3 MB");
    assertEquals(size + 3, Cache.getCacheSize());
    Cache.dump();
    ca.close();
  }

  @Test
  public void errorPaths() throws Exception
  {
    CacheAccess ca = region("errors");
    try
    {
      ca.put(null, "v");
      fail("a null name must throw");
    }
    catch (NullObjectNameException e)
    {
    }
    try
    {
      CacheAccess.getAccess("undefined").put("k", "v");
      fail("an unknown region must throw");
    }
    catch (RegionNotFoundException e)
    {
    }
    try
    {
      // A negative minute count is rejected.
      Attributes.timeToSeconds(0, 0, -1, 0);
      fail("a negative time must throw");
    }
    catch (InvalidArgumentException e)
    {
    }
    try
    {
      // A minimum of 3 above a maximum of 2 is rejected before the null factory is used.
      ca.createPool("bad", null, null, 3, 2);
      fail("min above max must throw");
    }
    catch (InvalidArgumentException e)
    {
    }
    ca.close();
  }
}
