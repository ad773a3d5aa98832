/*
 * Holds what the cache keeps about one entry slot: name and qualifier, group and parent, counts,
 * time-to-live and idle times, loader and event handlers, disk file details, and a set of state
 * flag bits. free resets most of it for reuse and advances objid through CacheHandle.updateid.
 * printSlot and dump format the same fields, and getStateString turns state into flag names.
 */
package oracle.ias.cache;

import java.util.Hashtable;

public class Mdslot
{
  Object name;

  String qualifier;

  Object object;

  String extension;

  String path;

  String group;

  Child children[];

  BitMap childFreeMap;

  String parent;

  int kidCount;

  int refcount;

  int totalcount;

  OwnerInfo ownerInfo;

  int mygId;

  boolean wasCounted = false;

  /**
   * ListEnumeration passes this to CacheHandle.findSlot to work out where to resume its bucket
   * scan.
   */
  long objid;

  /**
   * flag bits
   */
  long state = 0L;

  long groupId;

  long version;

  long timeToLive;

  long ttlInterval;

  long ttlDefaultInterval;

  long idleTime;

  long createTime;

  // for loading synchronization
  Flag loadLock;

  int regionNumber;

  CacheEventListener[] eventHandlers;

  boolean[] eventDefault;

  CacheLoader loader;

  boolean loaderInherit;

  PoolMgr poolMgr;

  int instNum;

  String fileName;

  int mdRecNum;

  long fileSize;

  boolean isFile;

  long oldObjid;

  long memSize;

  long overFlow;

  Hashtable lockTable;

  /**
   * Constructor.
   */
  public Mdslot() {
    name            = null;
    qualifier       = null;
    object          = null;
    group           = null;
    extension       = null;
    ownerInfo       = null;
    lockTable       = null;
    objid           = 0;
    // loadLock is the only object the constructor creates, and free leaves it in place, so it
    // survives reuse of the slot.
    loadLock        = new Flag();
    groupId         = 0;
    mygId           = -1;
    refcount        = 0;
    totalcount      = 0;
    version         = 0;
    timeToLive      = 0;
    ttlInterval     = 0;
    idleTime        = 0;
    createTime      = 0;
    regionNumber    = 0;
    loaderInherit   = false;
    // mygId and instNum start at -1, the same value that free restores.
    instNum         = -1;
    fileName        = null;
    eventHandlers   = null;
    memSize         = 0;
    oldObjid        = 0;
    isFile          = false;
  }

  /***************************
   * Free: resets this slot to the free state and gives it a new object id.
   */
  void free() {
    // Fields not reset here keep their values when the slot is reused, among them refcount,
    // parent, kidCount, children, loader, poolMgr, loadLock and mdRecNum.
    wasCounted = false;
    name = null;
    qualifier = null;
    object = null;
    group = null;
    extension = null;
    ownerInfo = null;
    lockTable = null;
    // A freed slot holds only the OBJECT_FREE flag, while a new slot's state starts at 0.
    state = CacheInternal.OBJECT_FREE;
    objid = CacheHandle.updateid(objid);
    groupId = 0;
    mygId = -1;
    version = 0;
    timeToLive = 0;
    ttlInterval = 0;
    idleTime = 0;
    totalcount = 0;
    createTime = 0;
    regionNumber = 0;
    loaderInherit = false;
    instNum = -1;
    fileName = null;
    eventHandlers = null;
    memSize = 0;
    oldObjid = 0;
    isFile = false;
  }

  public void printSlot() {
    // A slot without a name prints nothing. dump below has no such check and writes to
    // CacheInternal.trace instead of standard output.
    if (name != null)
      System.out.println(" Qualifier=" + qualifier + " Name=" + name +
                         " ObjId=" + objid + " Group=" + group + " Parent=" +
                         parent + " KidCount=" + kidCount + " RefCount=" +
                         refcount + " Accesses=" + totalcount + " Version=" +
                         version + " TimeToLive=" + timeToLive +
                         " IdleTime=" + idleTime + " TtlInterval=" +
                         ttlInterval + " DefaultTtlInterval=" +
                         ttlDefaultInterval + " CreateTime=" + createTime +
                         " CacheLoader=" + loader + " CacheEventHandlers=" +
                         getEventHandlers() + " State=" +
                         getStateString(state) + " Region id=" +
                         regionNumber + " Object =" + object + " PoolMgr=" + poolMgr +
                         " File name=" + fileName + " instNum=" + instNum +
                         " mdRecNum=" + mdRecNum + " memSize=" + memSize);
  }

  void dump() {
    CacheInternal.trace(" Qualifier=" + qualifier + " Name=" + name +
                        " ObjId=" + objid + " Group=" + group + " Parent=" +
                        parent + " KidCount=" + kidCount + " RefCount=" +
                        refcount + " Accesses=" + totalcount + " Version=" +
                        version + " TimeToLive=" + timeToLive +
                        " IdleTime=" + idleTime + " TtlInterval=" +
                        ttlInterval + " DefaultTtlInterval=" +
                        ttlDefaultInterval + " CreateTime=" + createTime +
                        " CacheLoader=" + loader + " CacheEventHandlers=" +
                        getEventHandlers() + " State=" +
                        getStateString(state) + " Region id=" +
                        regionNumber + " Object =(" + object + ")" + " PoolMgr=" + poolMgr +
                        " File name=" + fileName + " instNum=" + instNum +
                        " mdRecNum=" + mdRecNum + " memSize=" + memSize);
  }

  static String getStateString(long state) {
    final String[] BIT_NAMES = {
        "FREE", "LOADED", "LOADING", "NEEDLOAD", "VALID", "UPDATEALL",
        "INMEMORY", "GROUP", "ONDISK", "DISTRIBUTE", "NEEDVERIFY", "REPLY",
        "DISKONLY", "DISKABLE", "MEMORY", "REPLACED", "ORIGINAL", "SYNCUP",
        "FINDONLY", "ATTRSET", "SYNCDEF", "NOWAIT", "TTLDESTROY", "WRITEONLY",
        "LOADER", "STREAM", "REMOTELOAD", "NOTDEFINED", "REGION", "DISABLED"};
    // The output begins with the hex value, then each set bit's name followed by a comma; for
    // example, state 0x11 gives "11 FREE,VALID," from bits 0 and 4.
    StringBuffer buf = new StringBuffer(Long.toHexString(state) + " ");
    long st = state;
    // bit i (from the lowest) maps to BIT_NAMES[i]
    for (int i = 0; i < Long.SIZE; i++) {
      if ( (st & 0x1) == 1) {
        buf.append(BIT_NAMES[i]).append(",");
      }
      // Shifting right moves the next bit into position 0 for the test above.
      st = st >> 1;
    }
    return buf.toString();
  }

  /**
   * eventHandlers must hold at least CacheEvent.MAX_EVENTS entries. Each index gets a label from
   * its CacheEvent constant, or UNKNOWN, followed by that handler's string form.
   */
  private String getEventHandlers() {
    StringBuffer ret = new StringBuffer();
    if (eventHandlers == null)
      return "None";
    for (int i = 0; i < CacheEvent.MAX_EVENTS; i++) {
      switch (i) {
        case CacheEvent.OBJECT_INVALIDATED:
          ret.append("INVALIDATE:");
          break;
        case CacheEvent.OBJECT_UPDATED:
          ret.append(" UPDATE:");
          break;
        default:
          ret.append("UNKNOWN:");
          break;
      }
      // A null handler appears as "null".
      ret.append(eventHandlers[i]);
    }
    return ret.toString();
  }

}
