/*
 * Runs one local cache with a disk path, a 1 s cleaner and a 40-object limit, shared by every test
 * in the class. Counting records each name its loader is asked for, which lets a test tell a cache
 * hit from a fresh load. diskHolds reads every regular file under the temporary directory, so a
 * test can check that a value was written to disk. The tests cover loaders, spooling, ownership of
 * synchronized objects and pools.
 */
package oracle.ias.cache;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Loaders, the disk cache, ownership and pools, in a cache with a disk directory.
 */
public class LoaderDiskTest
{
  static File disk;

  @BeforeClass
  public static void init() throws Exception
  {
    disk = Files.createTempDirectory("disk").toFile();
    CacheAttributes attrs = new CacheAttributes();
    // The disk cache gets a "cache" subdirectory, and the log file sits beside it in the same
    // temporary directory.
    attrs.setDiskPath(disk.getPath() + "/cache");
    attrs.setCleanInterval(1);
    attrs.setMaxObjects(40);
    attrs.setLogFileName(new File(disk, "cache.log").getPath());
    Cache.init(attrs);
  }

  @AfterClass
  public static void close()
  {
    Cache.close();
  }

  /** Whether a file of the disk cache holds the text. */
  static boolean diskHolds(String text) throws Exception
  {
    // Files.walk descends into every subdirectory, so files written at any depth are checked.
    Object[] files = Files.walk(disk.toPath()).filter(Files::isRegularFile).toArray();
    for (int i = 0; i < files.length; i++)
      if (new String(Files.readAllBytes((java.nio.file.Path)files[i]), "ISO-8859-1").contains(text))
        return true;
    return false;
  }

  static class Counting extends CacheLoader
  {
    /**
     * Names in the order loads happen; repeated names mean repeated loads.
     */
    Vector calls = new Vector();

    public Object load(Object handle, Object arg) throws CacheException
    {
      calls.add(getName(handle));
      // Gives "name/arg"; a get without an argument passes null, so get("k") yields "k/null".
      return getName(handle) + "/" + arg;
    }
  }

  @Test
  public void loaderIsCalledOnAMissAndByPreLoad() throws Exception
  {
    Counting loader = new Counting();
    Attributes a = new Attributes();
    a.setLoader(loader);
    CacheAccess.defineRegion("loaded", a);
    CacheAccess ca = CacheAccess.getAccess("loaded");
    assertEquals("k/null", ca.get("k"));
    // The second get of k is a hit, which is why the expected call list below holds k only once.
    assertEquals("k/null", ca.get("k"));
    assertEquals("j/arg", ca.get("j", "arg"));
    assertEquals(Arrays.asList(new Object[] {"k", "j"}), loader.calls);
    ca.preLoad("p");
    // preLoad may finish later, so presence is polled for up to 5 s before the third load is
    // counted.
    for (int i = 0; i < 50 && !ca.isPresent("p"); i++)
      Thread.sleep(100);
    assertTrue(ca.isPresent("p"));
    assertEquals(3, loader.calls.size());
    ca.close();
  }

  @Test
  public void loaderWritesToDiskOrToAStream() throws Exception
  {
    final byte[] bytes = "seven bytes and some more".getBytes();
    Attributes a = new Attributes();
    a.setLoader(new CacheLoader()
    {
      public Object load(Object handle, Object arg) throws CacheException
      {
        try
        {
          // For "file" the bytes go to the file from createDiskObject, and get returns its path as
          // a String. Every other name writes to createStream, and get returns an InputStream.
          if ("file".equals(getName(handle)))
          {
            OutputStream out = new FileOutputStream(createDiskObject(handle));
            out.write(bytes);
            out.close();
            return null;
          }
          OutputStream out = createStream(handle);
          out.write(bytes);
          out.close();
          return null;
        }
        catch (Exception e)
        {
          // Any failure is wrapped by exceptionHandler and thrown as a CacheException.
          throw exceptionHandler("test", e);
        }
      }
    });
    CacheAccess.defineRegion("streams", a);
    CacheAccess ca = CacheAccess.getAccess("streams");
    String path = (String)ca.get("file");
    assertArrayEquals(bytes, Files.readAllBytes(new File(path).toPath()));
    InputStream in = (InputStream)ca.get("stream");
    byte[] read = new byte[100];
    int n = 0;
    // Keeps reading until read returns -1 or 0; the 100-byte buffer is larger than the 25-byte
    // payload.
    for (int r; (r = in.read(read, n, read.length - n)) > 0;)
      n += r;
    in.close();
    assertArrayEquals(bytes, Arrays.copyOf(read, n));
    ca.close();
  }

  @Test
  public void spooledObjectsComeBackFromDisk() throws Exception
  {
    Attributes a = new Attributes();
    a.setFlags(Attributes.SPOOL);
    CacheAccess.defineRegion("spooled", a);
    CacheAccess ca = CacheAccess.getAccess("spooled");
    ca.put("saved", "written now");
    ca.save("saved");
    assertTrue(diskHolds("written now"));
    // 38 more objects bring the region to 39, close to the 40-object limit, so the cleaner must
    // push some out of memory.
    for (int i = 0; i < 38; i++)
      ca.put("s" + i, "value " + i);
    int full = Cache.getObjectCount();
    for (int i = 0; i < 100 && Cache.getObjectCount() >= full; i++)
      Thread.sleep(100);
    assertTrue(Cache.getObjectCount() < full);
    // Every value must still be readable, so objects pushed out of memory come back from the disk.
    for (int i = 0; i < 38; i++)
      assertEquals("value " + i, ca.get("s" + i));
    assertEquals("written now", ca.get("saved"));
    ca.destroy();
  }

  @Test
  public void ownershipOfASynchronizedObject() throws Exception
  {
    // SYNCHRONIZE is applied to object k through defineObject, not to the region.
    Attributes a = new Attributes();
    a.setFlags(Attributes.SYNCHRONIZE);
    CacheAccess.defineRegion("owned");
    CacheAccess owner = CacheAccess.getAccess("owned");
    // Two handles on the same region act as separate owners.
    CacheAccess other = CacheAccess.getAccess("owned");
    owner.defineObject("k", a);
    // The second argument is how long to wait for the lock, as the 300 ms attempt below shows.
    owner.getOwnership("k", 1000);
    owner.put("k", "v1");
    try
    {
      other.replace("k", "v2");
      fail("a writer that is not the owner must throw");
    }
    catch (NotOwnerException e)
    {
    }
    try
    {
      other.getOwnership("k", 300);
      fail("the owner holds the lock");
    }
    catch (TimeoutException e)
    {
    }
    owner.releaseOwnership("k", 1000);
    other.getOwnership("k", 1000);
    other.replace("k", "v2");
    assertEquals("v2", owner.get("k"));
    other.releaseOwnership("k", 1000);
    owner.close();
    other.close();
  }

  @Test
  public void poolHandsOutAtMostMax() throws Exception
  {
    // A one-element array lets the anonymous factory change the counter, so each member is
    // distinct: "member 0", "member 1".
    final int[] made = new int[1];
    CacheAccess.defineRegion("pools");
    CacheAccess ca = CacheAccess.getAccess("pools");
    ca.createPool("pool", new PoolInstanceFactory()
    {
      public Object createInstance()
      {
        return "member " + made[0]++;
      }
    }, null, 1, 2);
    PoolAccess p1 = ca.getPool("pool");
    PoolAccess p2 = ca.getPool("pool");
    PoolAccess p3 = ca.getPool("pool");
    Object m1 = p1.get();
    Object m2 = p2.get();
    assertFalse(m1.equals(m2));
    try
    {
      p3.get();
      fail("past max the pool has no member");
    }
    catch (NoObjectAvailableException e)
    {
    }
    p1.returnToPool();
    // The member p1 returned is the one handed to p3.
    assertEquals(m1, p3.get());
    p1.close();
    p2.close();
    p3.close();
    ca.close();
  }
}
