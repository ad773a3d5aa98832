/*
 * Read/write lock built on the object's own monitor: many readers may hold it together, while a
 * writer holds it alone. Waiting writers take priority, because a new reader blocks as soon as any
 * writer waits. Callers must pair each acquire with the matching release.
 */
package oracle.ias.cache.group;

public class RWLock
{
   private int waitingWriters=0;
   private int activeWriters=0;
   private int waitingReaders=0;
   private int activeReaders=0;
   private int id = counter++;
   static int counter=0;

   /**
    * Example: with one reader active and one writer waiting this returns false, so later readers
    * queue behind the writer.
    */
   private boolean allowReader()
   {
      return (waitingWriters==0 && activeWriters==0);
   }

   private boolean allowWriter()
   {
      return (activeReaders==0 && activeWriters==0);
   }

   public synchronized void acquireReadLock()
         throws InterruptedException
   {
      waitingReaders++;
      if(GroupCommunication.shouldLog(GroupCommunication.DEBUG)){
        GroupCommunication.log(this+":::"+Thread.currentThread().getName()+": Acquiring Read Lock");
      }
      try
      {
         while (!allowReader())
         {
            wait();
         }
      }
      catch (InterruptedException e)
      {
         waitingReaders--;
         throw e;
      }
      waitingReaders--;
      activeReaders++;
   }

   public synchronized void releaseReadLock()
   {
      if(GroupCommunication.shouldLog(GroupCommunication.DEBUG)){
        GroupCommunication.log(this+":::"+Thread.currentThread().getName()+": Releaseing Read Lock");
      }
      activeReaders--;
      // notifyAll rather than notify, because readers and writers wait on the same monitor and
      // each rechecks its own condition.
      notifyAll();
   }

   public synchronized void acquireWriteLock()
           throws InterruptedException
   {
      waitingWriters++;
      if(GroupCommunication.shouldLog(GroupCommunication.DEBUG)){
        GroupCommunication.log(this+":::"+Thread.currentThread().getName()+": Acquiring Write Lock");
      }
      try
      {
         while (!allowWriter())
         {
            wait();
         }
      }
      catch (InterruptedException e)
      {
         // Undoes the waiting count before rethrowing, so an interrupted writer no longer holds
         // back new readers.
         waitingWriters--;
         throw e;
      }
      waitingWriters--;
      activeWriters++;
   }

   public synchronized void releaseWriteLock()
   {
      if(GroupCommunication.shouldLog(GroupCommunication.DEBUG)){
        GroupCommunication.log(this+":::"+Thread.currentThread().getName()+": Releasing Write Lock");
      }
      activeWriters--;
      notifyAll();
   }

   public String toString()
   {
      return new String("name: RWLock-" + id + " wr:"+waitingReaders+", ar:"+activeReaders+", ww:"+waitingWriters+", aw:"+activeWriters);
   }
}
