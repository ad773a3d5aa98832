/*
 * Steps through a fixed array of keys, resolving each through CacheHandle.getNext in the given
 * region and skipping keys that yield null. returned is false while an object fetched by
 * hasMoreElements is waiting for nextElement to hand it out.
 */
package oracle.ias.cache;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public class ListObjectsEnumeration implements Enumeration
{
  CacheHandle handle;
  String      region;
  ListObject  object;
  Object[]    list;
  int         next = 0;
  boolean     returned;

  /**
   * ListObjects Enumeration Constructor
   */
  ListObjectsEnumeration(String region, CacheHandle handle, Object[] list) {
    this.handle = handle;
    this.list = list;
    this.region = region;
    next = 0;
    // Starting true means nothing has been prefetched yet.
    returned = true;
  }

  public boolean hasMoreElements() {
    if (!returned)
      return true;
    do {
      if (next >= list.length)
        return false;
      object = handle.getNext(list[next], region);
      next++;
    }
    while (object == null);
    returned = false;
    return true;
  }

  public Object  nextElement() {
    if (!returned) {
      returned = true;
      return object;
    }
    do {
      if (next >= list.length)
        throw new NoSuchElementException();

      object = handle.getNext(list[next], region);
      next++;
    }
    while (object == null);
    returned = true;
    return object;
  }

}
