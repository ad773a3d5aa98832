package oracle.ias.cache;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs of one JVM's cache, as a program uses it: Cache.open(), then CacheAccess.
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

  @Test
  public void putAndGetInARegion() throws Exception
  {
    CacheAccess.defineRegion("objects");
    CacheAccess ca = CacheAccess.getAccess("objects");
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
}
