package oracle.ias.cache.group;

/**
 * Daemon thread that sends the jobs of the <code>AsyncQueue</code> with the synchronous
 * methods of <code>Transport</code>. It lives outside the receiver thread group, so what it
 * sends is never queued again.
 */
class Sender extends Thread
{
    static final int SLEEP_TIME = 1000;

    boolean    run;
    AsyncQueue queue;

    Sender(AsyncQueue queue)
    {
        super(Transport.getRTG().getParent(), "Sender");
        this.run   = true;
        this.queue = queue;
        setDaemon(true);
    }

    public void run()
    {
        while (run)
        {
            Job job = queue.dequeue();
            if (job == null)
            {
                queue.sleep(SLEEP_TIME);
                continue;
            }
            try
            {
                switch (job.type)
                {
                case 0:
                    Transport.syncSend(job.packet);
                    break;
                case 1:
                    Transport.syncSendTotalOrderedMsg(job.packet);
                    break;
                case 2:
                    Transport.syncMulticast(job.packet);
                    break;
                case 3:
                    Transport.syncMulticastTotalOrderedMsg(job.packet);
                    break;
                default:
                    break;
                }
            }
            catch (Exception e)
            {
                if (GroupCommunication.shouldLog(GroupCommunication.ERROR))
                    GroupCommunication.log("Sender can't send " + job, e);
            }
        }
    }

    void stopit()
    {
        run = false;
        queue.wakeup();
    }

} // end class Sender...
