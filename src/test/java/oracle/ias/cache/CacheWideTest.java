/*
 * Tests cache-wide operations: opening from a properties file that names a logger class, the
 * default logger writing its file, and invalidating and destroying every region. Recorder keeps
 * log lines in a static Vector that the dump assertions search. After each test, close shuts the
 * cache and checks it is no longer ready.
 */
package oracle.ias.cache;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * Cache-wide operations and logging; each test opens and closes the cache itself.
 */
public class CacheWideTest
{
  /** A logger class named in the configuration. */
  public static class Recorder extends CacheLogger
  {
    /**
     * Static, so lines from every instance and every test pile up and are never cleared;
     * assertions only test for containment.
     */
    static Vector lines = new Vector();

    /**
     * Keeps the level and file name in CacheLogger's fields; nothing is ever written to that file.
     */
    public void init(String fname, int level)
    {
      severity = level;
      logFileName = fname;
    }

    public void log(String msg)
    {
      lines.add(msg);
    }

    public void log(String msg, Throwable exc)
    {
      lines.add(msg + exc);
    }

    public void flush()
    {
    }
  }

  @After
  public void close()
  {
    Cache.close();
    assertFalse(Cache.isReady());
  }

  @Test
  public void openLayersAFileWithALoggerClass() throws Exception
  {
    File cfg = File.createTempFile("cache", ".properties");
    FileWriter w = new FileWriter(cfg);
    // The logger is named by its binary class name (CacheWideTest$Recorder); maxObjects = 77 is
    // read back through getAttributes to show the file was applied.
    w.write("logger = " + Recorder.class.getName() + "\nlogSeverity = WARNING\nmaxObjects = 77\n");
    w.close();
    Cache.open(cfg.getPath());
    assertTrue(Cache.isReady());
    assertEquals(77, Cache.getAttributes().maxObjects);
    assertTrue(Cache.getCacheLogger() instanceof Recorder);
    assertEquals(CacheLogger.WARNING, Cache.getCacheLogger().getSeverity());
    // Changing the severity after open must reach the already installed logger instance.
    Cache.setLogSeverity(CacheLogger.DEBUG);
    assertEquals(CacheLogger.DEBUG, Cache.getCacheLogger().getSeverity());
    CacheAccess.defineRegion("logged");
    CacheAccess.getAccess("logged").put("shown", "in the dump");
    // The dump goes through Recorder.log, and each object's line holds Name=<key>.
    Cache.dump();
    assertTrue(Recorder.lines.toString().contains("Name=shown"));
  }

  @Test
  public void defaultLoggerWritesTheLogFile() throws Exception
  {
    File log = File.createTempFile("cache", ".log");
    CacheAttributes attrs = new CacheAttributes();
    attrs.setLogFileName(log.getPath());
    Cache.init(attrs);
    CacheAccess.defineRegion("dumped");
    CacheAccess.getAccess("dumped").put("written", "to the log");
    // A null throwable is accepted; the message alone must still reach the file.
    Cache.getCacheLogger().log("logged without a throwable", null);
    Cache.dump();
    // Read without closing the cache, so the assertions need dump to have written through to the
    // file already.
    String text = new String(Files.readAllBytes(log.toPath()));
    assertTrue(text.contains("logged without a throwable"));
    assertTrue(text.contains("Name=written"));
  }

  @Test
  public void invalidateAndDestroyTheWholeCache() throws Exception
  {
    Cache.init(new CacheAttributes());
    CacheAccess.defineRegion("r1");
    CacheAccess.defineRegion("r2");
    CacheAccess r1 = CacheAccess.getAccess("r1");
    CacheAccess r2 = CacheAccess.getAccess("r2");
    r1.put("a", "A");
    r2.put("b", "B");
    // Empties every region but keeps the regions usable, as the put after it shows.
    Cache.invalidate();
    assertFalse(r1.isPresent("a"));
    assertFalse(r2.isPresent("b"));
    r1.put("a", "again");
    r1.close();
    r2.close();
    CacheAccess def = CacheAccess.getAccess();
    def.put("z", "one");
    def.close();
    Cache.destroy();
    // Zero once destroy has removed the objects of all regions.
    assertEquals(0, Cache.getObjectCount());
    // the default region stays, without its objects
    def = CacheAccess.getAccess();
    assertFalse(def.isPresent("z"));
    def.put("z", "three");
    assertEquals("three", def.get("z"));
    def.close();
    try
    {
      // r1 was defined before destroy, so reaching it now throws RegionNotFoundException, which
      // the empty catch accepts.
      CacheAccess.getAccess("r1").put("c", "C");
      fail("destroy removes the regions");
    }
    catch (RegionNotFoundException e)
    {
    }
  }
}
