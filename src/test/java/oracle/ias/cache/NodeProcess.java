package oracle.ias.cache;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A second cache node for the tests: a child JVM on this machine running a
 * test main class with the test classpath. The test talks to it by lines on
 * its standard input and output, and stops it itself.
 */
class NodeProcess
{
  private final Process process;
  private final PrintWriter in;
  private final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();

  NodeProcess(Class<?> main, String... args) throws Exception
  {
    List<String> cmd = new ArrayList<String>();
    cmd.add(System.getProperty("java.home") + "/bin/java");
    cmd.add("-cp");
    cmd.add(System.getProperty("java.class.path"));
    cmd.add(main.getName());
    for (String a : args)
      cmd.add(a);
    process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    in = new PrintWriter(process.getOutputStream(), true);
    final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
    Thread reader = new Thread()
    {
      public void run()
      {
        try
        {
          for (String l = out.readLine(); l != null; l = out.readLine())
            lines.add(l);
        }
        catch (Exception e)
        {
        }
      }
    };
    reader.setDaemon(true);
    reader.start();
  }

  /** A port that is free on this machine now. */
  static int freePort() throws Exception
  {
    ServerSocket s = new ServerSocket(0);
    int port = s.getLocalPort();
    s.close();
    return port;
  }

  void send(String line)
  {
    in.println(line);
  }

  /** The next output line that starts with prefix; other lines are skipped. */
  String expect(String prefix, long timeoutMs) throws Exception
  {
    long end = System.currentTimeMillis() + timeoutMs;
    for (long left = timeoutMs; left > 0; left = end - System.currentTimeMillis())
    {
      String l = lines.poll(left, TimeUnit.MILLISECONDS);
      if (l != null && l.startsWith(prefix))
        return l;
    }
    throw new AssertionError("node printed no line starting with \"" + prefix + "\" in " + timeoutMs + " ms");
  }

  /** Kills the node at once, as a crash would. */
  void kill() throws Exception
  {
    process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
  }

  /** Asks the node to close its cache and end, and kills it if it does not. */
  void stop() throws Exception
  {
    send("quit");
    if (!process.waitFor(15, TimeUnit.SECONDS))
      kill();
  }
}
