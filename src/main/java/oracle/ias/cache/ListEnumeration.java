/*
 * Walks every bucket of CacheInternal.hashtab in order, passing slotId and qual to each bucket's
 * getNext until a slot comes back. hasMoreElements keeps the found slot for the next nextElement;
 * otherwise nextElement searches on its own. Every element returned is the same CacheObjectInfo,
 * refilled from the slot on each call.
 */
package oracle.ias.cache;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public class ListEnumeration implements Enumeration
{

  int slotId;

  int bucknum;

  Mdslot slot = null;

  String qual;

  CacheObjectInfo info;

  ListEnumeration() {
    init(null);
  }

  ListEnumeration(String qual) {
    init(qual);
  }

  private void init(String qual) {
    bucknum = 0;
    slotId = 0;
    this.qual = qual;
    info = new CacheObjectInfo();
  }

  public boolean hasMoreElements() {
    if (bucknum == CacheInternal.HASHSIZE)
      return false;

    if (slot != null)
      return true;

    Bucket bucket = CacheInternal.hashtab[bucknum];

    while ( (slot = bucket.getNext(slotId, qual)) == null) {
      bucknum++;
      slotId = 0;
      if (bucknum == CacheInternal.HASHSIZE)
        return false;
      else
        bucket = CacheInternal.hashtab[bucknum];
    }

    // The next search in this bucket resumes just past the slot found.
    slotId = CacheHandle.findSlot(slot.objid) + 1;
    return true;

  }

  public Object  nextElement() {
    if (bucknum == CacheInternal.HASHSIZE)
      throw new NoSuchElementException();

    Bucket bucket = CacheInternal.hashtab[bucknum];

    if (slot == null)
      while ( (slot = bucket.getNext(slotId, qual)) == null) {
        bucknum++;
        slotId = 0;
        if (bucknum == CacheInternal.HASHSIZE)
          throw new NoSuchElementException();
        else
          bucket = CacheInternal.hashtab[bucknum];
      }
    info.set(slot);
    slotId = CacheHandle.findSlot(slot.objid) + 1;
    slot = null;
    return info;
  }

}
