/*
 * Tests DiskCache.main, the tool that prints one bucket of a node's disk cache. open starts a
 * single cache for the whole class with its diskPath under a temp directory. The tests put objects
 * into SPOOL regions and save them to disk, then capture the tool's stderr or check file sizes and
 * existence.
 */
package oracle.ias.cache;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The DiskCache tool prints one bucket's records and its index from a node's disk
 * cache directory.
 */
public class DiskDumpTest
{
  static File root;

  @BeforeClass
  public static void open() throws Exception
  {
    // A fresh temp directory per run, so the single node directory found under disk belongs to
    // this JVM.
    root = Files.createTempDirectory("dump").toFile();
    CacheAttributes ca = new CacheAttributes();
    ca.setDiskPath(new File(root, "disk").getPath());
    ca.setLogFileName(new File(root, "cache.log").getPath());
    Cache.init(ca);
  }

  @AfterClass
  public static void close()
  {
    Cache.close();
  }

  @Test
  public void dumpShowsASavedRecord() throws Exception
  {
    Attributes a = new Attributes();
    a.setFlags(Attributes.SPOOL);
    CacheAccess.defineRegion("spooled", a);
    CacheAccess ca = CacheAccess.getAccess("spooled");
    String key = "dumped-key";
    ca.put(key, "a value to spool");
    ca.put("other-key", "another value");
    ca.save(key);
    ca.close();

    // a node's own directory is a number under diskPath; buckets are hash % 523
    File[] nodes = new File(root, "disk").listFiles();
    assertEquals(1, nodes.length);
    // The mask clears the sign bit so the remainder is never negative: a hashCode of -5 becomes
    // 2147483643 before % 523.
    int bucket = (key.hashCode() & 0x7FFFFFFF) % 523;
    PrintStream err = System.err;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The tool prints to stderr; an autoflushing stream into a byte buffer captures it, and
    // finally puts the real stream back even if main throws.
    System.setErr(new PrintStream(out, true));
    try
    {
      DiskCache.main(new String[] { nodes[0].getPath(), String.valueOf(bucket) });
    }
    finally
    {
      System.setErr(err);
    }
    String dump = out.toString();
    // The space after the key keeps a longer key with the same prefix from matching.
    assertTrue(dump, dump.contains("Qualifier=spooled Name=" + key + " "));
    assertTrue(dump, dump.contains("\n" + bucket + " "));
  }

  @Test
  public void indexGrowsByOneBlockPastItsFirst() throws Exception
  {
    Attributes a = new Attributes();
    a.setFlags(Attributes.SPOOL);
    CacheAccess.defineRegion("many", a);
    CacheAccess ca = CacheAccess.getAccess("many");
    // the first index block holds 8 records of 64 entries: the 513th object of a bucket adds one
    int saved = 0;
    // Tries keys m0, m1 and so on, putting and saving only those that fall in bucket 7, until 513
    // are saved.
    for (int i = 0; saved < 513; i++)
    {
      String key = "m" + i;
      if ((key.hashCode() & 0x7FFFFFFF) % 523 == 7)
      {
        ca.put(key, "v");
        ca.save(key);
        saved++;
      }
    }
    // The index size is checked after destroy, so the test expects the grown file to stay on disk.
    ca.destroy();
    // The index is file 3 inside bucket directory 7 of the node's directory.
    File idx = new File(new File(root, "disk").listFiles()[0], "7/3");
    // two blocks of 8 records of 223 bytes
    assertEquals(2 * 8 * 223, idx.length());
  }

  @Test
  public void dumpCreatesNoDirectory() throws Exception
  {
    File missing = new File(root, "missing");
    // A path that does not exist must not be created by the tool.
    DiskCache.main(new String[] { missing.getPath(), "0" });
    assertFalse(missing.exists());
  }
}
