package oracle.ias.cache;

/**
 * Handles a ready queue of CacheHandles
 **/
public class CacheHandleQ 
{
  /**
   * Growth step. Successive growths give lists of 16, 32, 48, and so on.
   */
  private static final int ALLOC_SIZE = 16;

  // The list of pre-allocated handles
  private static CacheHandle[] rList = null;

  // The freelist of available Handles
  private static CacheHandle freelist = null;

  private static Object lock = new Object();

  /**
   * Acquires an idle cache handle from the freelist.
   **/
  public static CacheHandle getHandle()
  {
    CacheHandle rh;
    int newSize;

    synchronized(lock) 
    {
      // Grows only when no free handle is left. The new handles then form the whole freelist.
      if(freelist == null) 
      {
        // start with ALLOC_SIZE elements
        newSize = ALLOC_SIZE;
        if(rList != null)
          newSize += rList.length;

        // must grow list
        growCacheHandleList(newSize);
      }

      rh = freelist;

      // take the cacheHandle and link the freelist to it's next element
      freelist = rh.next;
    }

    // Set outside the lock. The handle is already unlinked from the freelist, so only the caller
    // holds it.
    rh.free = false;
    return rh;
  }

  /**
   * Releases a handle back to the free queue.
   **/
  public static void releaseHandle(CacheHandle rh)
      throws CacheException
  {
    // The free flag keeps a handle from being linked in twice, which would loop the freelist.
    if(rh.free) {
      // don't release multiply
      return;
    }

    // release the handle
    rh.releaseHandle();
    rh.free = true;

    synchronized (lock)
    {
      // link open handle to next free handle in list
      rh.next = freelist;
      // now make freelist point to the open handle
      freelist = rh;
    }
  }

  /**
   * Called with lock held and freelist empty. Existing handles are copied but not relinked; only
   * the new ones are chained. Example: growing from 16 to 32 chains indices 16 to 31, and freelist
   * starts at index 16.
   */
  private static void growCacheHandleList(int newSize) 
  {
    CacheHandle[] tempList = new CacheHandle[newSize];
    int cnt, oldSize;

    if(rList != null) 
    {
      oldSize = rList.length;
      for(cnt=0; cnt < rList.length; cnt++)
        tempList[cnt] = rList[cnt];
    } 
    else 
    {
      oldSize = 0;
      cnt = 0;
    }

    // create the new elements and add them to the freelist
    tempList[cnt] = new CacheHandle();
    tempList[cnt++].free = true;

    for(; cnt < newSize; cnt ++) 
    {
      tempList[cnt] = new CacheHandle();
      tempList[cnt].free = true;
      tempList[cnt - 1].next = tempList[cnt];
    }

    // add the new list to freelist
    freelist = tempList[oldSize];

    // replace the old list
    rList = tempList;
  }

  /**
   * rList is null until the first getHandle, so calling this earlier throws NullPointerException.
   */
  public static void dump(String where) 
  {
    CacheHandle rh;
    int count = 0;

    synchronized(lock) 
    {
      System.out.println("----" + where + "----");
      System.out.println("length=" + rList.length);
      for(int i = 0; i < rList.length; i++)
        System.out.println(rList[i]);

      for(rh=freelist; rh != null; rh=rh.next) 
      {
        System.out.println("free: " + rh);
        count++;
      }

      System.out.println("free count=" + count);
      System.out.println("----------------------");
    }
  }
}
