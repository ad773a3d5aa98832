/*
 * Exercises the group layer without a cache. join initializes GroupCommunication with one
 * discovery address, connects a Channel to group "test" and registers a Queue, where messages,
 * view changes and failures arrive as GroupMessage types 0, 1 and 2. The child JVM runs Node.main,
 * which prints what reaches its queue and turns stdin lines into sends and multicasts, so each
 * test drives it through NodeProcess's send and expect. Every test shuts the group layer down in
 * finally before the next test joins again.
 */
package oracle.ias.cache;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import oracle.ias.cache.group.Address;
import oracle.ias.cache.group.Channel;
import oracle.ias.cache.group.FailureDetected;
import oracle.ias.cache.group.GroupCommunication;
import oracle.ias.cache.group.GroupException;
import oracle.ias.cache.group.GroupMessage;
import oracle.ias.cache.group.MessageQueue;
import oracle.ias.cache.group.Packet;
import oracle.ias.cache.group.Transport;
import oracle.ias.cache.group.ViewChange;

import org.junit.Test;

/**
 * The group layer on its own, without a cache: two JVMs join through one discovery
 * port, multicast and send to each other, and see view changes and failures in their queues.
 */
public class GroupLayerTest
{
  /** A MessageQueue that a test can wait on. */
  static class Queue implements MessageQueue
  {
    /**
     * A blocking queue lets next wait with a timeout and lets Node's printer block on take.
     */
    final LinkedBlockingQueue<GroupMessage> q = new LinkedBlockingQueue<GroupMessage>();

    public void enqueue(Object o)
    {
      // Anything enqueued must be a GroupMessage, or this cast throws.
      q.add((GroupMessage)o);
    }

    /** The next message of the type (others skipped), or null after ms. */
    GroupMessage next(int type, long ms) throws Exception
    {
      // The remaining time is recomputed from one fixed end, so skipped messages of other types do
      // not extend the wait. For example, with ms 10000 and a skipped message at 3000 ms, the next
      // poll waits at most 7000.
      long end = System.currentTimeMillis() + ms;
      for (long left = ms; left > 0; left = end - System.currentTimeMillis())
      {
        GroupMessage m = q.poll(left, TimeUnit.MILLISECONDS);
        if (m != null && m.type == type)
          return m;
      }
      return null;
    }
  }

  static Channel join(int port, Queue q) throws Exception
  {
    Vector dlist = new Vector();
    // The discovery list holds a single address: the local host at the given port.
    dlist.addElement(new Address(InetAddress.getLocalHost(), port));
    GroupCommunication.init(false, dlist);
    Channel ch = new Channel();
    ch.connect("test");
    ch.registerReceivingQueue(q);
    return ch;
  }

  /**
   * The second node: prints what reaches its queue, sends what it is told. A second argument
   * makes it ask hasReceivedAll before it joins.
   */
  public static class Node
  {
    public static void main(String[] args) throws Exception
    {
      if (args.length > 1)
        new Channel().hasReceivedAll(new long[] { 1 });
      final Queue q = new Queue();
      final Channel ch = join(Integer.parseInt(args[0]), q);
      Thread printer = new Thread()
      {
        public void run()
        {
          try
          {
            while (true)
            {
              GroupMessage m = q.q.take();
              // Type 0 carries a Packet and type 1 a ViewChange; other types are dropped.
              if (m.type == 0)
                System.out.println("msg " + ((Packet)m.messageInfo).getMessage());
              else if (m.type == 1)
                System.out.println("view " + ((ViewChange)m.messageInfo).newView.size());
            }
          }
          catch (Exception e)
          {
          }
        }
      };
      // Daemon, so the printer never keeps the JVM alive.
      printer.setDaemon(true);
      printer.start();
      // Prints the view size right after joining: 1 when this node starts the group, 2 when it
      // joins an existing one.
      System.out.println("joined " + ch.getView().size());
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
      // Reads commands until end of input or "quit"; each command needs two words.
      for (String l = in.readLine(); l != null && !l.equals("quit"); l = in.readLine())
      {
        // "send X" sends X point to point to the first member of the view. Otherwise the first
        // word is the mode number for multicast, so "2 fromNodeTotal" multicasts with mode 2.
        String[] w = l.split(" ");
        if (w[0].equals("send"))
          ch.send(ch.getView().getMembers().elementAt(0), w[1]);
        else
          ch.multicast(w[1], Integer.parseInt(w[0]));
      }
      GroupCommunication.term();
      System.exit(0);
    }
  }

  static String text(GroupMessage m)
  {
    // Null-safe, so an assertEquals on a timed-out next reports null instead of throwing a
    // NullPointerException.
    return m == null ? null : (String)((Packet)m.messageInfo).getMessage();
  }

  @Test
  public void twoNodesExchangeMessagesAndSeeViews() throws Exception
  {
    int port = NodeProcess.freePort();
    Queue q = new Queue();
    Channel ch = join(port, q);
    NodeProcess node = new NodeProcess(Node.class, String.valueOf(port));
    try
    {
      assertEquals("joined 2", node.expect("joined ", 20000));
      // Waits for a type 1 message, the view change that the child's join causes in this JVM.
      GroupMessage m = q.next(1, 10000);
      assertNotNull("no view change reached the queue", m);
      assertEquals(2, ((ViewChange)m.messageInfo).newView.size());
      assertEquals(2, ch.getView().size());

      ch.multicast("fromCoordNormal", Channel.NORMAL);
      assertEquals("msg fromCoordNormal", node.expect("msg ", 10000));
      ch.multicast("fromCoordTotal", Channel.TOTAL);
      assertEquals("msg fromCoordTotal", node.expect("msg ", 10000));
      // a total-order multicast is delivered to its sender too
      assertEquals("fromCoordTotal", text(q.next(0, 10000)));

      // Modes 0, 1 and 2 are multicast from the child and the last command is a point-to-point
      // send. Each message must reach this queue as a type 0 message before the next command goes
      // out.
      String[] cmds = { "0 fromNodeNormal", "1 fromNodeAtomic", "2 fromNodeTotal", "send fromNodeSend" };
      for (int i = 0; i < cmds.length; i++)
      {
        node.send(cmds[i]);
        assertEquals(cmds[i].split(" ")[1], text(q.next(0, 10000)));
      }

      // This JVM started the group, so the child is the member at index 1.
      Address child = (Address)ch.getView().getMembers().elementAt(1);
      node.kill();
      // the coordinator installs the view without the dead node, then tells of the failure
      m = q.next(1, 30000);
      assertNotNull("no view change after the failure", m);
      assertEquals(1, ((ViewChange)m.messageInfo).newView.size());
      assertEquals(1, ch.getView().size());
      // Type 2 carries a FailureDetected naming the killed child's address.
      m = q.next(2, 10000);
      assertNotNull("the failure did not reach the queue", m);
      assertEquals(child, ((FailureDetected)m.messageInfo).addr);
    }
    finally
    {
      // Repeats the kill in finally so the child is ended even when an assertion failed before the
      // kill above.
      node.kill();
      GroupCommunication.term();
    }
  }

  @Test
  public void hasReceivedAllBeforeJoinDoesNotBlockViewChanges() throws Exception
  {
    int port = NodeProcess.freePort();
    // the node starts the group; this JVM joins it, so the node must install a view of two
    NodeProcess node = new NodeProcess(Node.class, String.valueOf(port), "early");
    try
    {
      assertEquals("joined 1", node.expect("joined ", 20000));
      join(port, new Queue());
      assertEquals("view 2", node.expect("view ", 10000));
    }
    finally
    {
      node.kill();
      GroupCommunication.term();
    }
  }

  @Test
  public void aClientThatResetsDoesNotStopJoins() throws Exception
  {
    int port = NodeProcess.freePort();
    Channel ch = join(port, new Queue());
    NodeProcess node = null;
    try
    {
      // The port of this node's own address is the text after the last ':'.
      String addr = ((Address)ch.getLocalAddress()).getString();
      Socket s = new Socket(InetAddress.getLocalHost(), Integer.parseInt(addr.substring(addr.lastIndexOf(':') + 1)));
      // A zero linger makes close send a TCP reset instead of a normal shutdown.
      s.setSoLinger(true, 0);
      s.close();
      // Gives the group layer time to handle the reset before the real node tries to join.
      Thread.sleep(500);
      node = new NodeProcess(Node.class, String.valueOf(port));
      assertEquals("joined 2", node.expect("joined ", 20000));
    }
    finally
    {
      if (node != null)
        node.kill();
      GroupCommunication.term();
    }
  }

  @Test
  public void initFailsWhenNoGroupCanBeJoinedOrStarted() throws Exception
  {
    // the discovery port is held by something that is no group node
    final ServerSocket other = new ServerSocket(0);
    Thread closer = new Thread()
    {
      public void run()
      {
        try
        {
          // Accepts and closes every connection, so discovery reaches a listener that never
          // answers as a group node; the loop ends when other.close() makes accept throw.
          while (true)
            other.accept().close();
        }
        catch (Exception e)
        {
        }
      }
    };
    closer.setDaemon(true);
    closer.start();
    try
    {
      // init must fail with GroupException instead of returning without a view.
      join(other.getLocalPort(), new Queue());
      fail("init returned with no view");
    }
    catch (GroupException e)
    {
    }
    finally
    {
      other.close();
      // Only the transport may be running when init failed, so that alone is terminated.
      if (GroupCommunication.isReady())
        GroupCommunication.term();
      else
        Transport.term();
    }
  }
}
