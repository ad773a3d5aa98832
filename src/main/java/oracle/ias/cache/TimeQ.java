package oracle.ias.cache;

import java.util.Vector;

/**
 * The cleaner's queue of TimeElements, kept in ascending expireTime, and the
 * monitor the cleaner sleeps on between rounds.
 */
class TimeQ {
    private Vector queue;
    private boolean iamworking;

    TimeQ(){
        queue = new Vector();
        iamworking = true;
    }

    synchronized void putTimeElement(TimeElement te){
        int i = queue.size();
        // equal times keep their queueing order
        while (i > 0 && ((TimeElement)queue.elementAt(i - 1)).expireTime > te.expireTime)
            i--;
        queue.insertElementAt(te, i);
    }

    /** removes and returns the entry that expires first, null when empty */
    synchronized TimeElement getNext(){
        if (queue.size() == 0)
            return null;
        TimeElement te = (TimeElement)queue.elementAt(0);
        queue.removeElementAt(0);
        return te;
    }

    /** the first expire time, 0 when the queue is empty */
    synchronized long getNextTime(){
        if (queue.size() == 0)
            return 0;
        return ((TimeElement)queue.elementAt(0)).expireTime;
    }

    /** removes every entry of the object */
    synchronized void removeElement(long objid){
        for (int i = queue.size() - 1; i >= 0; i--) {
            if (((TimeElement)queue.elementAt(i)).objid == objid)
                queue.removeElementAt(i);
        }
    }

    synchronized void waitForWork(int timeout){
        try {
            wait(timeout);
        } catch (InterruptedException e) {}
    }

    synchronized void wakeup(){
        notify();
    }

    synchronized void rest(){
        iamworking = false;
    }

    synchronized boolean isWorking(){
        return iamworking;
    }
}
