package oracle.ias.cache.group;

import java.util.Enumeration;
import java.util.Vector;

public class AsyncQueue
{
    // implemented as a fifo queue

    Vector queue = new Vector();

    synchronized Job dequeue()
    {
        Job job = null;
        if (queue.size() != 0)
        {
            try
            {
                job = (Job)queue.firstElement();
                queue.removeElementAt(0);
            }
            catch (Exception e) {}
        }
        return job;
    }

    synchronized void enqueue(Job job)
    {
        queue.addElement(job);
        wakeup();                    // notify a thread may be waiting on the queue
    }

    synchronized void sleep(int time)
    {
        try
        {
            if (queue.size() == 0) wait(time);
        }
        catch (InterruptedException e)
        {
          // The thread may have been interrupted by another thread.
          // Ignore it.
        }
    }

    synchronized void wakeup()
    {
        notifyAll();
    }


    synchronized void dump()
    {
        GroupCommunication.log("--- AsyncQueue Dump---");
        for (Enumeration dl = queue.elements(); dl.hasMoreElements();)
        {
            Job job = (Job)dl.nextElement();
            GroupCommunication.log(job.toString());
        }
    }

} // end class AsyncQueue...
