/*
 * Keeps the metadata slots (Mdslot) for cached objects whose names hash into one bucket, stored in
 * a SlotTree keyed by name hash. Bitmaps indexed by element id record which slots are valid,
 * unreferenced, idle, or untouched in the current and previous interval, and parallel disk bitmaps
 * indexed by mdRecNum do the same for distributed objects on the global disk. findSlot finds or
 * creates a slot and takes a reference, which objRelease, objInvalidate or deccounts later gives
 * back; a slot with no references, no children and OBJECT_VALID cleared is freed in objRelease.
 * Periodic passes call resetmaps to roll the activity maps, then clean, cleanLocalDisk and
 * cleanGlobalDisk pick slots unused for two intervals, while cleanTtl and cleanIdle queue expiry
 * tasks. Object locks pass between local threads and other caches through OwnerInfo states, and
 * waiters block on the bucket's own monitor, which all synchronized methods here share.
 */
package oracle.ias.cache;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Vector;

import oracle.ias.cache.group.Channel;

final class Bucket {
  /**
   * Initial size handed to the SlotTree constructor.
   */
  final static int ALLOCSIZE = 10;
  /**
   * A group's children array starts with this many entries and grows by this many whenever it is
   * full (see addChild).
   */
  final static int CHILDLISTSIZE = 32;
  /**
   * Combined with an element id by CacheHandle.makeid to build each new slot's objid, and passed
   * to each DiskCache this bucket opens.
   */
  int bucknum;
  /**
   * Bucket-wide reference count: findSlot and inccounts raise it, and objRelease (with release
   * true) and deccounts lower it.
   */
  int refcount;
  SlotTree slotList;
  /**
   * A bit per element id, set when a slot is created and cleared when it is freed or invalidated;
   * cleanTtl and getNext walk it.
   */
  BitMap validslots;
  /**
   * activeslots starts all set and findSlot clears a slot's bit on each reference; intvl1 holds
   * the previous interval's copy made by resetmaps.
   */
  BitMap activeslots, intvl1;
  /**
   * Disk counterparts indexed by mdRecNum rather than element id, used only for distributed
   * objects on disk.
   */
  BitMap diskZeroref, diskValidslots;
  BitMap diskActiveslots, diskIntvl1;
  /**
   * Set by objRelease when a slot has no references and no children; cleared by findSlot.
   */
  BitMap zeroref;
  /**
   * Marks unreferenced slots that have an idle deadline in timeToLive; cleanIdle checks only
   * these.
   */
  BitMap idleslots;
  /**
   * Capacity of the in-memory bitmaps; an element id at or above it triggers growMaps before its
   * bits are set.
   */
  int mapCapacity;
  /**
   * diskCache holds local objects and globalDiskCache distributed ones; initFromDisk creates both,
   * the global one only when a global disk path is configured.
   */
  DiskCache diskCache, globalDiskCache;

  Bucket(int num) {
    slotList = new SlotTree(ALLOCSIZE);
    zeroref = new BitMap();
    validslots = new BitMap();
    activeslots = new BitMap();
    // Filling with set bits makes every slot count as unreferenced in this interval until findSlot
    // clears its bit.
    activeslots.initMap(0x01);
    intvl1 = new BitMap();
    // The disk maps exist only with a global disk path, so every use of them sits behind a check
    // for a distributed object that is on disk.
    if (CacheInternal.globalDiskPath != null) {
      diskZeroref = new BitMap();
      diskValidslots = new BitMap();
      diskActiveslots = new BitMap();
      diskActiveslots.initMap(0x01);
      diskIntvl1 = new BitMap();
    }
    idleslots = new BitMap();
    // Read from intvl1, the same map growMaps reads it from after growing.
    mapCapacity = intvl1.getCapacity();
    refcount = 0;
    bucknum = num;
  }

  /**
   * True only when the name exists and isExpired says the slot has not expired; no counts or
   * bitmaps change.
   */
  synchronized boolean isPresent(Object name, String qualifier, int regnum, int namehash) {
    Element el = slotList.findElement(namehash, name, qualifier, regnum, false);
    if (el == null) return (false);
    if (isExpired(el.slot)) return(false);
    else return (true);
  }

  synchronized int canDefine(Object name, String qualifier, int regnum, int namehash) {
    Element el = slotList.findElement(namehash, name, qualifier, regnum, false);
    if (el == null) return (0);
    Mdslot slot = el.slot;
    if (isExpired(slot)) return (0);
    // Returns 0 when the name is absent or expired. Returns 1 only when both OBJECT_ONDISK and
    // OBJECT_DISTRIBUTE are set and OBJECT_LOADED is clear, otherwise -1.
    if ((slot.state & CacheInternal.OBJECT_LOADED) != 0) return (-1);
    if ((slot.state & 0x300L) == 0x300L) return(1);
    return (-1);
  }

  /**
   * A region is looked up with its own name as qualifier and region number 0; 0 is returned when
   * the region is missing or expired.
   */
  synchronized int getRegionNumber(String regionname, int namehash) {
    Element el = slotList.findElement(namehash, regionname, regionname, 0, false);
    if (el == null) return (0);
    Mdslot rec = el.slot;
    if (isExpired(rec)) return (0);
    return (rec.regionNumber);
  }

  /**
   * Unlike getRegionNumber, a missing or expired region throws RegionNotFoundException instead of
   * returning a default.
   */
  synchronized String getParent(String regionname, int namehash) throws RegionNotFoundException {
    Element el = slotList.findElement(namehash, regionname, regionname, 0, false);
    if (el == null) {
      throw new RegionNotFoundException(CacheInternal.EXP_NOREGION + ": \"" + regionname + "\"");
    }
    Mdslot rec = el.slot;
    if (isExpired(rec)) {
      throw new RegionNotFoundException(CacheInternal.EXP_NOREGION + ": \"" + regionname + "\"");
    }
    return (rec.parent);
  }

  /**
   * Looks up the slot by hash, name, qualifier and qualId, passing autodefine when OBJECT_LOADER
   * is requested, or creates one for a missing name. presp.mask tells the caller what to do next:
   * NEEDLOAD, LOADING, LOADED, or the DiskCache's answer for a disk-only request. Every non-null
   * return has raised rec.refcount, rec.totalcount and the bucket refcount by one, which the
   * caller must later give back through objRelease or deccounts.
   */
  synchronized Mdslot findSlot(ObjectReq obpt, int namehash, Flag presp) throws LoadConflictException, CacheFullException, ObjectExistsException, IOException, SecurityException, DiskCacheException, CacheException {
    Mdslot rec = null;
    Element el;

    boolean autodefine = ((obpt.type & CacheInternal.OBJECT_LOADER) != 0);
    el = slotList.findElement(namehash, obpt.name, obpt.qualifier, obpt.qualId, autodefine);
    // Reset first so that a FINDONLY miss and a plain lookup of an existing slot both return a
    // mask of 0.
    presp.mask = 0;

    if (el == null) {
      // With OBJECT_FINDONLY a missing name yields null instead of a new slot.
      if ((obpt.type & CacheInternal.OBJECT_FINDONLY) != 0) return (null);
      el = slotList.getFreeElement();
      el.key = namehash;
      slotList.insertElement(el);

      // An element from getFreeElement may still carry an earlier Mdslot; it is then reused with
      // its existing objid and no capacity check.
      if (el.slot == null) {
        el.slot = new Mdslot();
        el.slot.objid = CacheHandle.makeid(bucknum, el.elid);
        // Example: with capacity 10, element id 10 grows every in-memory map before
        // validslots.setBit(10) below.
        if (el.elid >= mapCapacity) {
          growMaps();
        }
      }
      rec = el.slot;
      validslots.setBit(el.elid);
      rec.qualifier = obpt.qualifier;
      rec.name = obpt.name;
      // OBJECT_VALID is set on every new slot and cleared by objInvalidate; getLock and
      // setAttributes reject slots without it.
      rec.state = obpt.type | CacheInternal.OBJECT_VALID;
      rec.state &= ~0x200200L;

      // A disk-only request on a configured disk asks the DiskCache that matches the object
      // (global for distributed ones) what it holds; every other new slot must be loaded.
      if ((obpt.type & CacheInternal.OBJECT_DISKONLY) == CacheInternal.OBJECT_DISKONLY &&
      CacheInternal.rootDiskPath != null) {
        if (CacheInternal.isDistributedObject(rec))
          presp.mask = globalDiskCache.checkDisk(rec);
        else
          presp.mask = diskCache.checkDisk(rec);
      }
      else presp.mask = CacheInternal.OBJECT_NEEDLOAD;
    }

    else {
      // A write-only request on an existing slot throws unless that slot has expired, in which
      // case it is taken over; the message quotes the name, or shows a single space when the name
      // is null.
      if ((obpt.type & CacheInternal.OBJECT_WRITEONLY) != 0) {
        if (!isExpired(el.slot)) {
          String idstr = (el.slot.name == null) ? " " : " \"" + el.slot.name + "\"";
          throw (new ObjectExistsException(CacheInternal.EXP_OBJEXISTS + idstr));
        }
      }
      // update may return another element (a fresh copy that replaces the old one), the same one,
      // or null, which findSlot passes on without taking a reference.
      if ((obpt.type & CacheInternal.OBJECT_REPLACE) != 0) {
        if ((el = update(obpt, el)) == null) {
          return(null);
        }
      }
      rec = el.slot;
      if ((obpt.type & CacheInternal.OBJECT_NOWAIT) != 0 &&
      (rec.state & CacheInternal.OBJECT_LOADING) != 0) {
        throw (new LoadConflictException( CacheInternal.EXP_LDCONFL));
      }
      // With OBJECT_FINDONLY set and OBJECT_REPLACE clear the mask stays 0, so a plain lookup of an
      // existing slot never sets OBJECT_LOADING.
      if ((obpt.type & 0x48000L)
      != CacheInternal.OBJECT_FINDONLY) {
        if ((rec.state & CacheInternal.OBJECT_LOADING) == CacheInternal.OBJECT_LOADING) {
          presp.mask = CacheInternal.OBJECT_LOADING;
        }
        else if ((rec.state & CacheInternal.OBJECT_LOADED) ==
        CacheInternal.OBJECT_LOADED) {
          presp.mask = CacheInternal.OBJECT_LOADED;
        }
        else presp.mask = CacheInternal.OBJECT_NEEDLOAD;
      }
    }

    // OBJECT_NEEDLOAD in the mask sets OBJECT_LOADING, and while that bit is set an OBJECT_NOWAIT
    // request throws LoadConflictException.
    if ((presp.mask & CacheInternal.OBJECT_NEEDLOAD) != 0)
      rec.state |= CacheInternal.OBJECT_LOADING;
    // Clearing these bits marks the slot as referenced in this interval, so clean and the disk
    // passes skip it until two resets go by without a reference.
    zeroref.clearBit(el.elid);
    activeslots.clearBit(el.elid);
    if ((rec.state & CacheInternal.OBJECT_ONDISK) != 0 &&
    CacheInternal.isDistributedObject(rec)) {
      diskZeroref.clearBit(rec.mdRecNum);
      diskActiveslots.clearBit(rec.mdRecNum);
    }
    rec.refcount++;
    rec.totalcount++;
    // On the first reference to a slot with an idle time, the slot leaves idleslots, and the idle
    // deadline objRelease stored in timeToLive is dropped if it has not yet passed.
    if (rec.idleTime != 0 && rec.refcount == 1) {
      idleslots.clearBit(el.elid);
      if (rec.timeToLive >= System.currentTimeMillis()) {
        // Object hasn't expired yet
        rec.timeToLive = 0; 
      }
    }
    refcount++;
    return(rec);
  }

  /**
   * True only when a slot matches the disk message's name, qualifier, instance, record and file
   * and someone still holds a reference to it.
   */
  synchronized boolean checkObjectRef(DiskMessage m) throws CacheException {
    Element el = slotList.getElement(m.name, m.qualifier, m.instNum, m.mdId, m.fileName);
    if (el != null && el.slot.refcount > 0) return (true);
    return (false);
  }

  /**
   * Releases everything a slot holds. A local on-disk file is freed and its size subtracted from
   * the local total (and from the global total when distributed), a memory-resident slot is
   * uncounted, and the element goes back to slotList. A failed disk free is only logged, so the
   * slot is still freed. rec.state is read after freeElement, so it must not be cleared before
   * this point.
   */
  synchronized void freeSlot(int elid) {
    Element el = slotList.getElement(elid);
    Mdslot rec = el.slot;
	long fileSize;

    if ((rec.state & CacheInternal.OBJECT_ONDISK) != 0L &&
    !CacheInternal.isDistributedObject(rec)) {
      try {
        fileSize = diskCache.freeSlot(rec.name, rec.fileName, rec.mdRecNum, rec.instNum);
        CacheInternal.updateLocalDiskSize(fileSize, false);
        if (CacheInternal.isDistributed()) {
          CacheInternal.updateGlobalDiskSize(fileSize, false);
        }
      }
      catch (CacheException e) {
		CacheInternal.exceptionLog(CacheInternal.MEM, e);
      }
    }
    if ((rec.state & CacheInternal.OBJECT_INMEMORY) != 0) {
      CacheInternal.decCurCnt(rec);
    }
    slotList.freeElement(elid);
    validslots.clearBit(elid);
    if ((rec.state & CacheInternal.OBJECT_ONDISK) != 0 &&
    CacheInternal.isDistributedObject(rec)) {
      diskValidslots.clearBit(rec.mdRecNum);
    }
  }

  /**
   * Frees a global disk entry by identity alone, with no memory slot involved, and subtracts its
   * size from the global disk total.
   */
  synchronized void freeDiskSlot(Object name, String fileName, int mdId,
  int instNum) throws CacheException {
    long fileSize;
    fileSize = globalDiskCache.freeSlot(name, fileName, mdId, instNum);
    CacheInternal.updateGlobalDiskSize(fileSize, false);
  }

  /**
   * With check true, a stale objid throws InvalidObjectException and the final objRelease also
   * gives back one reference; with check false, a stale id returns quietly and objRelease only
   * re-runs the zero-reference handling, which frees a slot that is now invalid and unreferenced.
   */
  synchronized void objInvalidate(int slotid, long idnum, boolean check,
  boolean isDestroy) throws CacheException {
    Mdslot rec;
    Element el;

    el = slotList.getElement(slotid);
    rec = el.slot;
    if (rec.objid != idnum) {
      if (!check) return;
      else throw (new InvalidObjectException(CacheInternal.EXP_BADID));
    }
    if ((rec.state & CacheInternal.OBJECT_VALID) != 0) {
      if ((rec.state & CacheInternal.OBJECT_GROUP) != 0 &&
      !isDestroy) {
        // A group member (OBJECT_GROUP) that is not being destroyed stays valid. Its TTL restarts
        // from ttlInterval seconds, e.g. 30 gives now + 30000 ms, and is queued again.
        if (rec.timeToLive != 0L) {
          rec.timeToLive =
            System.currentTimeMillis() + (rec.ttlInterval * 1000);
          TimeElement telem = new TimeElement(rec);
          CacheInternal.ttlQ.putTimeElement(telem);
        }
      }
      else {
        rec.state &= ~0x4000010L;
        // Once removed, name lookups miss, but the Mdslot stays reachable by slot id until
        // objRelease frees it.
        slotList.removeElement(slotid);
        if ((rec.state & CacheInternal.OBJECT_ONDISK) != 0) {
          DiskCache dc;
          if (CacheInternal.isDistributedObject(rec))
            dc = globalDiskCache;
          else
            dc = diskCache;
          dc.invalidate(rec);
        }
        if (isDestroy) {
          // On destroy, the lock holder's lockTable gets a marker for this name. notifyAll wakes
          // getLock waiters, which see OBJECT_VALID cleared and throw InvalidObjectException.
          if (rec.ownerInfo != null && rec == rec.ownerInfo.slot) {
            CacheHandle hndl = rec.ownerInfo.lockHolder;
            if (hndl != null) {
              if (hndl.lockTable != null) {
                hndl.lockTable.put(rec.name, CacheInternal.DESTROYED);
              }
              notifyAll();
            }
          }
        }
        validslots.clearBit(slotid);
        if ((rec.state & CacheInternal.OBJECT_ONDISK) != 0 &&
        CacheInternal.isDistributedObject(rec)) {
          diskValidslots.clearBit(rec.mdRecNum);
        }
      }
      // Raised for a kept group member as well as for a slot that was really invalidated.
      setEvent(rec, CacheEvent.OBJECT_INVALIDATED);
    }
    objRelease(slotid, idnum, check);
  }

  /**
   * With release true, a stale objid throws and the counts drop by one; with release false, a
   * stale id returns null and no count changes. At zero references, a slot without children enters
   * zeroref and is freed if invalid or gets an idle deadline; a group slot with live children
   * keeps its slot and drops only its object.
   */
  synchronized GroupInfo objRelease(int slotid, long idnum, boolean release)
  throws CacheException {
    Mdslot rec;
    Element el;
    GroupInfo gi = null;

    el = slotList.getElement(slotid);
    rec = el.slot;
    if (rec.objid != idnum) {
      if (release) {
        throw (new CacheException(CacheInternal.EXP_BADID));
      }
      else return (null);
    }
    if (release) {
      rec.refcount--;
      refcount--;
      // The counts have already been lowered when this throws.
      if (rec.refcount < 0) {
        throw (new CacheException(CacheInternal.EXP_NEGREFCNT+" "+rec.name+" "+rec.refcount));
      }
    }

    if (rec.refcount == 0) {
      if (rec.kidCount == 0) {
        zeroref.setBit(slotid);
        if ((rec.state & CacheInternal.OBJECT_ONDISK) != 0 &&
        CacheInternal.isDistributedObject(rec)) {
          diskZeroref.setBit(rec.mdRecNum);
        }
        // A slot with OBJECT_VALID clear and no references or children is freed now. For a group
        // member a GroupInfo is returned so the caller can clear its group entry.
        if ((rec.state & CacheInternal.OBJECT_VALID) == 0) {
          if ((rec.state & CacheInternal.OBJECT_GROUP) != 0 && rec.groupId > 0) {
            gi = new GroupInfo(rec.groupId, rec.mygId);
          }
          freeSlot(slotid);
        }
        else if (rec.idleTime != 0 &&
        (rec.state & CacheInternal.OBJECT_GROUP) == 0) {
          idleslots.setBit(slotid);
          // Example: idleTime 60 gives now + 60000 ms; cleanIdle queues expiry once that passes,
          // and the next findSlot drops the deadline.
          rec.timeToLive = System.currentTimeMillis() + (1000 * rec.idleTime);
        }
      }
      else {
        rec.object = null;
      }
    }
     return (gi);
  }

  /**
   * The event is queued as an OBJEVENT task on asyncTaskQ, so the handler runs later rather than
   * under this bucket's monitor.
   */
  synchronized void setEvent(Mdslot rec, int eventId) {
    // No event is raised without a handler, nor for a group member (OBJECT_GROUP) whose handler
    // is a default one. Without an object the name is the event source.
    if (rec.eventHandlers == null || rec.eventHandlers[eventId] == null ||
    ((rec.state & CacheInternal.OBJECT_GROUP) != 0 &&
      rec.eventDefault[eventId]))
      return;
    CacheEvent event;
    if (rec.object == null) event = new CacheEvent(eventId, rec.name, rec.name, rec.eventHandlers[eventId]);
    else event = new CacheEvent(eventId, rec.name, rec.object, rec.eventHandlers[eventId]);
    Task task = new Task(Task.OBJEVENT, event);
	CacheInternal.asyncTaskQ.putTask(task);
    return;
  }

  /**
   * Empties the group's child entry at groupInfo.index and frees that index for addChild. It does
   * nothing when the group slot's objid is no longer groupInfo.id, when it has no children, or
   * when the entry is already empty, so a repeated call has no effect.
   */
  synchronized void objReleaseGroup(int slotid, GroupInfo groupInfo, long idnum) {
    Mdslot rec;
    Element el;

    el = slotList.getElement(slotid);
    rec = el.slot;
    if (rec.objid != groupInfo.id) return;
    if (rec.children == null) return;
    if (rec.children[groupInfo.index].id == 0) return;
    rec.kidCount--;
    rec.children[groupInfo.index].id = 0;
    rec.children[groupInfo.index].slot = null;
    rec.childFreeMap.setBit(groupInfo.index);
  }

  /**
   * Turns a slot id plus objid into the slot, throwing InvalidObjectException when the slot was
   * reused or replaced since the id was handed out.
   */
  synchronized Mdslot getSlot(int slotId, long objId) throws InvalidObjectException {
    Mdslot rec;
    Element el;

    el = slotList.getElement(slotId);
    rec = el.slot;
    if (rec.objid != objId) {
      throw new InvalidObjectException(CacheInternal.EXP_BADID);
    }
    return (rec);
  }

  /**
   * Applies a replace request. It returns null for a find-only request on an unloaded slot or a
   * distribute request on a non-distributed slot, and returns el unchanged while a load is
   * running. A slot that is referenced or on disk is copied into a new element carrying loadArgs,
   * and the old one is invalidated. Otherwise the slot is reused in place under a new objid, so
   * handles taken before the replace no longer match.
   */
  private synchronized Element update(ObjectReq obpt, Element el) throws IOException, CacheException {
    Mdslot mypt = el.slot;
    Element elnew;
    Mdslot rotbl;

    if ((obpt.type & CacheInternal.OBJECT_FINDONLY) != 0 &&
    (mypt.state & CacheInternal.OBJECT_LOADED) == 0) return(null);
    if ((mypt.state & CacheInternal.OBJECT_LOADING) != 0) return(el);
    if ((mypt.state & CacheInternal.OBJECT_MEMORY) == 0) {
      throw new InvalidOperationException(
          CacheInternal.EXP_INVALUPDATE + mypt.name);
    }
    // A local replace of an object with OBJECT_SYNCUP set is allowed only to the caller holding
    // its lock.
    if ((obpt.type & CacheInternal.OBJECT_DISTRIBUTE) == 0 &&
    (mypt.state & CacheInternal.OBJECT_SYNCUP) != 0 && mypt.ownerInfo.lockHolder != obpt.caller) {
      throw new NotOwnerException(CacheInternal.EXP_NOTOWNER + mypt.name);
    }
    if ((obpt.type & CacheInternal.OBJECT_DISTRIBUTE) != 0 &&
    (mypt.state & CacheInternal.OBJECT_DISTRIBUTE) == 0) return (null);

    obpt.group = mypt.group;
    // Recorded so that setGroup can move the group's child entry from the old objid to the new
    // one.
    mypt.oldObjid = mypt.objid;
    if (mypt.refcount != 0 || (mypt.state & CacheInternal.OBJECT_ONDISK)!= 0) {
      elnew = slotList.getFreeElement();
      elnew.key = el.key;
      if (elnew.slot == null) {
        elnew.slot = new Mdslot();
        elnew.slot.objid = CacheHandle.makeid(bucknum, elnew.elid);
        if (elnew.elid >= mapCapacity) {
          growMaps();
        }
      }
      rotbl = elnew.slot;
      validslots.setBit(elnew.elid);
      rotbl.oldObjid = mypt.objid;
      rotbl.qualifier = mypt.qualifier;
      rotbl.parent = mypt.parent;
      rotbl.name = mypt.name;
      rotbl.group = mypt.group;
      rotbl.state = mypt.state;
      rotbl.mygId = mypt.mygId;
      rotbl.groupId = mypt.groupId;
      rotbl.object = obpt.loadArgs;
      rotbl.ownerInfo = mypt.ownerInfo;
      rotbl.idleTime = mypt.idleTime;
      rotbl.ttlInterval = mypt.ttlInterval;
      rotbl.regionNumber = mypt.regionNumber;
      rotbl.state |= CacheInternal.OBJECT_REPLACE;
      rotbl.state &= ~0x102L;
      rotbl.memSize = mypt.memSize;
      // incrCurCnt returning false means the memory limit would be exceeded.
      if (!CacheInternal.incrCurCnt(rotbl)) {
        throw new CacheFullException(CacheInternal.EXP_FULL);
      }
      if (mypt.eventHandlers != null) {
        // The handlers go into new arrays, so nulling the old slot's array below leaves the copy's
        // handlers intact.
        rotbl.eventHandlers = new CacheEventListener[CacheEvent.MAX_EVENTS];
        rotbl.eventDefault = new boolean[CacheEvent.MAX_EVENTS];
        int k;
        for (k = 0; k < CacheEvent.MAX_EVENTS; k ++) {
          rotbl.eventHandlers[k] = mypt.eventHandlers[k];
          rotbl.eventDefault[k] = mypt.eventDefault[k];
        }
      }
      // With the old slot's handlers nulled, the setEvent call inside objInvalidate below
      // returns early, so a replacement fires only the update event, not an invalidate event.
      mypt.eventHandlers = null;
   // A local replace of a distributed object on disk records an invalidation for it through
   // CacheInternal.addInvalidation.
   if ((obpt.type & CacheInternal.OBJECT_DISTRIBUTE) == 0 &&
      CacheInternal.isDistributedObject(mypt) &&
      (mypt.state & CacheInternal.OBJECT_ONDISK) != 0) {
        CacheInternal.addInvalidation(mypt);
      }
      // check false: the old slot is removed from slotList here, and objRelease frees it at once
      // if nobody references it.
      objInvalidate(CacheHandle.findSlot(mypt.objid), mypt.objid, false,
        false);
      slotList.findElement(elnew.key, rotbl.name, rotbl.qualifier, rotbl.regionNumber, false);
      slotList.insertElement(elnew);
      // A copy without a deadline restarts its TTL, e.g. ttlInterval 30 gives now + 30000 ms.
      if (rotbl.ttlInterval > 0 && rotbl.timeToLive == 0L) {
        rotbl.timeToLive =
          System.currentTimeMillis() + (rotbl.ttlInterval * 1000);
      }
      setEvent(rotbl, CacheEvent.OBJECT_UPDATED);
	  return elnew;
    }
    else {
      // With OBJECT_LOADED cleared and no load running, the next findSlot for this name reports
      // NEEDLOAD and sets OBJECT_LOADING.
      mypt.objid = CacheHandle.updateid(mypt.objid);
      mypt.object = obpt.loadArgs;
      mypt.state |= CacheInternal.OBJECT_REPLACE;
      mypt.state &= ~CacheInternal.OBJECT_LOADED;
      setEvent(mypt, CacheEvent.OBJECT_UPDATED);
	  return el;
    }
  }

  /**
   * After a replace, repoints the group entry. If the entry still holds oldObjid and rec is valid,
   * it now holds the new objid; otherwise an occupied entry is emptied and a valid rec is added
   * again as a new child. getSlot throws when the group slot no longer has objid rec.groupId.
   */
  synchronized void setGroup(int slotid, Mdslot rec) throws InvalidObjectException, CacheException {

    Mdslot gslot = getSlot(slotid, rec.groupId);

    if (gslot.children[rec.mygId].id == rec.oldObjid && rec.oldObjid != 0 && (rec.state & CacheInternal.OBJECT_VALID) != 0) {
      gslot.children[rec.mygId].id = rec.objid;
      gslot.children[rec.mygId].slot = rec;
    }
    else if (gslot.children[rec.mygId].id != 0) {
      gslot.kidCount--;
      gslot.children[rec.mygId].id = 0;
      gslot.children[rec.mygId].slot = null;
      gslot.childFreeMap.setBit(rec.mygId);
      if ((rec.state & CacheInternal.OBJECT_VALID) != 0) {
        addChild(gslot, rec);
      }
    }
    rec.oldObjid = 0;
  }

  /**
   * Only a region slot, whose name equals its qualifier, accepts a number; the first number set is
   * kept, and later calls return it unchanged.
   */
  synchronized int setRegionNumber(Mdslot rec, int regionNumber) throws RegionNotFoundException {
    if (!rec.name.equals(rec.qualifier)) {
      throw new RegionNotFoundException(CacheInternal.EXP_NOREGION);
    }
    if (rec.regionNumber == 0) {
      rec.regionNumber = regionNumber;
    }
    return(rec.regionNumber);
  }

  /**
   * The global DiskCache is opened only with a global disk path and, when available, checked for
   * updates at once; the local one is always opened on diskPath.
   */
  synchronized void initFromDisk() throws DiskCacheException, NullObjectNameException {
    if (CacheInternal.globalDiskPath != null) {
      globalDiskCache = new DiskCache(CacheInternal.globalDiskPath, bucknum);
      if (globalDiskCache.available()) globalDiskCache.checkForUpdates();
    }
    diskCache = new DiskCache(CacheInternal.diskPath, bucknum);
  }

  /**
   * Builds a new slot from the global DiskCache's current record, copying its strings and timers,
   * and marks it valid in both validslots and diskValidslots. It is not synchronized itself;
   * updateDisk, its only caller, holds the bucket monitor.
   */
  private void loadSlot(DiskCache dc, int namehash) throws DiskCacheException {
    Element el;
    Mdslot rec;

    el = slotList.findElement(namehash, dc.name, dc.qualifier, 0, false);
    el = slotList.getFreeElement();
    el.key = namehash;
    slotList.insertElement(el);

    if (el.slot == null) {
      el.slot = new Mdslot();
      el.slot.objid = CacheHandle.makeid(bucknum, el.elid);
      if (el.elid >= mapCapacity) {
        growMaps();
      }
    }
    rec = el.slot;
    rec.qualifier = new String(dc.qualifier);
    rec.name = dc.name;
    rec.fileName = new String(dc.fileName);
    rec.path = new String(dc.path);
    rec.timeToLive = dc.timeToLive;
    rec.ttlInterval = dc.ttlInterval;
    rec.idleTime = dc.idleTime;
    rec.version = dc.version;
    rec.instNum = dc.instNum;
    rec.mdRecNum = dc.mdRecNum;
    rec.fileSize = dc.fileSize;
    // OBJECT_NOTDEFINED marks a slot built from disk. setAttributes leaves its timers and version
    // alone, and addChild does not give it the group's TTL or version.
    rec.state = CacheInternal.OBJECT_NOTDEFINED;
    validslots.setBit(el.elid);
    diskValidslots.setBit(rec.mdRecNum);
    if (dc.flags != 0) rec.state |= dc.flags;
    if (dc.isLoading())  rec.state |= CacheInternal.OBJECT_REMOTELOAD;
    rec.state |= 0x110L | dc.storType;

    // A record with no TTL deadline is marked OBJECT_NEEDVERIFY.
    if (rec.timeToLive == 0) rec.state |= CacheInternal.OBJECT_NEEDVERIFY;
    if ((rec.state & CacheInternal.OBJECT_DISKONLY) != 0) {
      // With OBJECT_DISKONLY the object is the file's path string.
      rec.object = rec.path + File.separator + rec.fileName;
    }
  }

  /**
   * Copies the global DiskCache's current record into an existing slot. The ONDISK and REMOTELOAD
   * changes are made under rec.loadLock, and threads waiting on that lock are woken once the
   * remote load is no longer running.
   */
  private void setOnDisk(Mdslot rec) {
    DiskCache dc = globalDiskCache;
    rec.fileName = new String(dc.fileName);
    rec.path = new String(dc.path);
    rec.instNum = dc.instNum;
    rec.mdRecNum = dc.mdRecNum;
    rec.fileSize = dc.fileSize;
    rec.state |= dc.storType;
    if (dc.flags != 0) rec.state |= dc.flags;
    synchronized (rec.loadLock) {
      rec.state |= CacheInternal.OBJECT_ONDISK;
      if (dc.isLoading()) {
        rec.state |= CacheInternal.OBJECT_REMOTELOAD;
      }
      else {
        rec.state &= ~CacheInternal.OBJECT_REMOTELOAD;
        rec.loadLock.notifyAll();
      }
    }
  }

  /**
   * Only a valid slot whose name is serializable and whose object is null or serializable is sent
   * to its DiskCache; it is then marked ONDISK and takes a reference that updateDiskSlot gives
   * back. Any other slot returns -1 with nothing changed.
   */
  synchronized long checkDiskSlot(Mdslot rec) throws DiskCacheException {
    long src;

    if (((rec.state & CacheInternal.OBJECT_VALID) != 0) && ((rec.object == null) || (rec.object instanceof Serializable)) && (rec.name instanceof Serializable)) {
      DiskCache dc;
      if (CacheInternal.isDistributedObject(rec))
        dc = globalDiskCache;
      else
        dc = diskCache;
      src = dc.checkDisk(rec);
      if (src == CacheInternal.OBJECT_LOADING) {
        rec.state |= CacheInternal.OBJECT_REMOTELOAD;
      }
      rec.state |= CacheInternal.OBJECT_ONDISK;
      rec.refcount++;
    }
    else src = -1;
    return(src);
  }

  /**
   * Writes the slot to the DiskCache chosen for it and adds its size to the disk totals; a global
   * entry also becomes valid in diskValidslots. Ends by giving back the reference checkDiskSlot
   * took, so calls must come in pairs.
   */
  synchronized void updateDiskSlot(Mdslot rec) throws DiskCacheException {
    DiskCache dc;

    if (CacheInternal.isDistributedObject(rec))
      dc = globalDiskCache;
    else
      dc = diskCache;
    dc.updateSlot(rec);
    if (dc == diskCache) {
      CacheInternal.updateLocalDiskSize(rec.fileSize, true);
    }
    else {
      diskValidslots.setBit(rec.mdRecNum);
    }
    if (CacheInternal.isDistributed()) {
      CacheInternal.updateGlobalDiskSize(rec.fileSize, true);
    }
    rec.refcount--;
  }

  /**
   * When nobody else holds the slot after spooling, its object is dropped from memory and
   * OBJECT_LOADED cleared, so the next findSlot reports NEEDLOAD and reloads it.
   */
  synchronized void updateSpooledSlot(Mdslot rec) throws CacheException {
    updateDiskSlot(rec);
    if (rec.refcount == 0) {
      rec.state &= ~CacheInternal.OBJECT_LOADED;
      rec.object = null;
    }
  }

  /**
   * True means ch holds the lock as OWNER. False means ch holds it locally and must still ask
   * other caches for ownership, then report the answer through checkOwnershipResponse. Waiting
   * uses wait on the bucket monitor and ends when lockHolder becomes null.
   */
  synchronized boolean getLock(Mdslot rec, OwnerInfo ownerInfo,
  CacheHandle ch, boolean tryToLock, int timeout) throws InvalidObjectException, TimeoutException, ResponseFailedException {
	long maxWaitTime = 0;

    if ((rec.state & CacheInternal.OBJECT_VALID) == 0)
      throw new InvalidObjectException(CacheInternal.EXP_INVALOBJ);
    // AVAILABLE, which releaseLock sets when nobody waits, and UNKNOWN under tryToLock grant the
    // lock at once as OWNER.
    if (ownerInfo.state == OwnerInfo.AVAILABLE ||
    (tryToLock && ownerInfo.state == OwnerInfo.UNKNOWN)) {
      ownerInfo.lockHolder = ch;
      ownerInfo.state = OwnerInfo.OWNER;
      return (true);
    }
    else if (ownerInfo.state == OwnerInfo.OWNER && ownerInfo.lockHolder == ch)
      return (true);
    else if (((ownerInfo.state == OwnerInfo.OWNER) ||
    (ownerInfo.state == OwnerInfo.WAITOWNER)) && (ownerInfo.lockHolder != ch)){
      /* Wait for lock to be released. */
      ownerInfo.lockWaiters++;
      // Example: timeout 5000 at t=0 gives a deadline of 5000; woken at 3000, the loop waits again
      // for at most 2000, and a remaining time of 0 or less throws TimeoutException.
      maxWaitTime = System.currentTimeMillis() + timeout;
      while (ownerInfo.lockHolder != null) {
        if (timeout <= 0) {
          ownerInfo.lockWaiters--;
          throw new TimeoutException();
        }
        try {
          wait(timeout);
        }
        catch (InterruptedException e) {
          timeout = (int)(maxWaitTime - System.currentTimeMillis());
        }
        finally {
          timeout = (int)(maxWaitTime - System.currentTimeMillis());
        }
        if ((rec.state & CacheInternal.OBJECT_VALID) == 0) {
          ownerInfo.lockWaiters--;
          throw (new InvalidObjectException(CacheInternal.EXP_INVALOBJ));
        }
      }
      ownerInfo.lockWaiters--;
      // checkOwnershipResponse leaves UNKNOWN after a refused request unless the status was
      // LOCKWAITER and waiters were queued; all waiters then fail here.
      if (ownerInfo.state == OwnerInfo.UNKNOWN)
        throw (new ResponseFailedException(CacheInternal.EXP_RESPFAIL));
      ownerInfo.lockHolder = ch;
      if (ownerInfo.state == OwnerInfo.OWNER) {
        return (true);
      }
      else {
        // Woken into WAITOWNER or AVAILABLE, the caller holds the local lock but must still gain
        // ownership, so retry is flagged and false returned.
        ownerInfo.retry = true;
        return (false);
      }
    }
    // Reached with UNKNOWN and no tryToLock, or WAITOWNER already held by ch; false tells the
    // caller that ownership still has to be requested.
    ownerInfo.lockHolder = ch;
    ownerInfo.state = OwnerInfo.WAITOWNER;
    return (false);
  }

  /**
   * OK makes the state OWNER and keeps lockHolder. Any refusal frees the local holder and wakes
   * waiters, which then either fail in getLock (state UNKNOWN) or take over the pending request.
   */
  synchronized void checkOwnershipResponse(OwnerInfo ownerInfo, Response resp) {
    ownerInfo.retry = false;
    if (resp.status == Response.OK) {
      ownerInfo.state = OwnerInfo.OWNER;
      return;
    }
    ownerInfo.lockHolder = null;
    if (resp.status != Response.LOCKWAITER || ownerInfo.lockWaiters == 0)
      ownerInfo.state = OwnerInfo.UNKNOWN;
    if (ownerInfo.lockWaiters > 0) notifyAll();
  }

  /**
   * Decides whether this cache gives up an object to another cache. It returns 1 after changing
   * AVAILABLE to UNKNOWN and 3 after registering task as the remote waiter. It returns 7 when a
   * live remote waiter already exists or the WAITOWNER holder already has its reply, and 4
   * otherwise.
   */
  synchronized int giveupOwnership(OwnerInfo ownerInfo, Task task) {
    CacheHandle ch;

    if (ownerInfo.state == OwnerInfo.AVAILABLE) {
      ownerInfo.state = OwnerInfo.UNKNOWN;
      return (1);
    }
    else if (ownerInfo.state == OwnerInfo.OWNER) {
      /* Waiting on another cache */
      if (ownerInfo.remoteWaiter != null && ownerInfo.remoteWaiter.maxWaitTime >=
      System.currentTimeMillis()) {
        /* Already have a live waiter - let that one fail */
        return (7);
      }
      ownerInfo.remoteWaiter = task;
      // maxWaitTime arrives as a relative wait and becomes an absolute deadline, e.g. 2000 gives
      // now + 2000; releaseLock and the live-waiter check compare it with the current time.
      task.maxWaitTime += System.currentTimeMillis();
      return (3);
    }
    else if (ownerInfo.state == OwnerInfo.WAITOWNER) {
      if (ownerInfo.lockHolder == null ||
      ownerInfo.lockHolder.resp == null)
        return (4);
      if ((ch = ownerInfo.lockHolder).resp.replyReceived)
          return (7);
      // A WAITOWNER holder whose request is still unanswered gets its response marked LOCKWAITER,
      // which lets checkOwnershipResponse keep the state for its local waiters.
      ch.resp.setStatus(Response.LOCKWAITER);
    }
    return (4);
  }

  /**
   * Local waiters get the lock first, but while a remote waiter exists, localCount limits them to
   * MAXLOCAL handoffs in a row before ownership goes to the remote cache. With nothing waiting,
   * the state becomes AVAILABLE.
   */
  synchronized void releaseLock(OwnerInfo ownerInfo, CacheHandle ch) {
    Task task;
    Message smsg;
    Message rmsg;

    if (ownerInfo == null) return;
    ownerInfo.lockHolder = null;
    if (ownerInfo.lockWaiters > 0 && ownerInfo.localCount < OwnerInfo.MAXLOCAL) {
      if (ownerInfo.remoteWaiter != null) ownerInfo.localCount++;
      notifyAll();
      return;
    }
    if (ownerInfo.remoteWaiter != null) {
      // A remote waiter past its deadline is dropped and the state becomes AVAILABLE. Otherwise
      // ownership is given away (UNKNOWN) with a reply, and WAITOWNER makes the next local waiter
      // request it again.
      if (ownerInfo.remoteWaiter.maxWaitTime > System.currentTimeMillis()) {
        task = ownerInfo.remoteWaiter;
        rmsg = (Message) task.info;
        ownerInfo.state = OwnerInfo.UNKNOWN;
        ownerInfo.localCount = 0;
        try {
          // The reply copies the request's name, qualifier, group, type and messageId so the
          // requester can match it, and goes to the stored replyAddr; a send failure is only
          // logged, and remoteWaiter is still cleared.
          smsg = new Message(rmsg.name, rmsg.qualifier,
          rmsg.group, rmsg.objectType, false);
          smsg.update(CacheInternal.cacheId, Response.OK,
          false);

          smsg.messageId = rmsg.messageId;
          task = new Task(Task.RESPLOCK, smsg);
          task.replyAddr = ownerInfo.remoteWaiter.replyAddr;
          Net.send(task, null);

          if (ownerInfo.lockWaiters > 0) {
            ownerInfo.state = OwnerInfo.WAITOWNER;
            notifyAll();
          }
        }
        catch(Exception e) {
          CacheInternal.exceptionLog(CacheInternal.MEM, e);
        }
      }
      else {
        ownerInfo.state = OwnerInfo.AVAILABLE;
      }
      ownerInfo.remoteWaiter = null;
      return;
    }
    ownerInfo.state = OwnerInfo.AVAILABLE;
  }

  /**
   * For slots not built from disk, a positive ttl sets a new deadline and zeroes idleTime, e.g. 30
   * gives now + 30000 ms, and ttl 0 removes an existing deadline. For a non-group slot, a negative
   * ttl falls back to defaultTtl, which is then disabled. Group slots with a deadline are queued
   * on ttlQ, and memSize always takes attr.size.
   */
  synchronized void setAttributes(int slotid, long idnum, Attributes attr)
  throws InvalidObjectException, CantSynchronizeGroupException, IOException {
    int i;
    long newTimer = 0L;
    boolean setCaching = false;
    long flags;
    Mdslot rec;

    flags = CacheInternal.setFlags(attr);
    rec = getSlot(slotid, idnum);
    if ((rec.state & CacheInternal.OBJECT_VALID) == 0 ||
    rec.objid != idnum) {
      throw new InvalidObjectException(CacheInternal.EXP_INVALOBJ);
    }
    if ((rec.state & CacheInternal.OBJECT_GROUP) == 0) {
      if (attr.ttl < 0)  attr.ttl = attr.defaultTtl;
      attr.defaultTtl = -1;
    }
    if ((rec.state & CacheInternal.OBJECT_NOTDEFINED) == 0) {
      if (attr.ttl > 0) {
        newTimer = System.currentTimeMillis() + (attr.ttl * 1000);
        rec.timeToLive = newTimer;
      }
      if (attr.versionSet) rec.version = attr.version;
      if (rec.timeToLive > 0) {
        if (attr.ttl == 0) {
          setCaching = true;
          rec.timeToLive = 0;
        }
      }

      if (newTimer == 0 && attr.idleTime >= 0) rec.idleTime = attr.idleTime;
      else if (newTimer > 0) rec.idleTime = 0;

      if (attr.ttl >= 0) rec.ttlInterval = attr.ttl;
      if (attr.defaultTtl >= 0) rec.ttlDefaultInterval = attr.defaultTtl;
    }
    // An unreferenced non-group slot with an idle time and no new TTL gets an idle deadline and
    // joins idleslots at once, as objRelease would have done.
    if (newTimer == 0 && rec.refcount == 0 && rec.idleTime != 0 &&
    (rec.state & CacheInternal.OBJECT_GROUP) == 0) {
      rec.timeToLive = System.currentTimeMillis() + (rec.idleTime * 1000);
      idleslots.setBit(slotid);
    }
    // OBJECT_ATTRSET marks attributes as explicitly set; addChild does not overwrite them.
    if (attr.flagsSet) {
      // The flags from the attributes replace every OBJECT_ATTRIBUTES bit rather than adding to
      // them.
      rec.state &= ~CacheInternal.OBJECT_ATTRIBUTES;
      rec.state |= (flags | CacheInternal.OBJECT_ATTRSET);
    }
    if (attr.handlers != null) {
      if (rec.eventHandlers == null) {
        rec.eventHandlers = new CacheEventListener[CacheEvent.MAX_EVENTS];
        rec.eventDefault = new boolean[CacheEvent.MAX_EVENTS];
      }
      for (i = 0; i < CacheEvent.MAX_EVENTS; i++) {
        if (attr.handlerSet[i]) {
          rec.eventHandlers[i] = attr.handlers[i];
          rec.eventDefault[i] = attr.handlerDefault[i];
        }
      }
    }
    if ((rec.state & CacheInternal.OBJECT_GROUP) != 0) {
      if (rec.timeToLive > 0) {
        TimeElement telem = new TimeElement(rec);
        CacheInternal.ttlQ.putTimeElement(telem);
      }
      else if (setCaching) {
        CacheInternal.ttlQ.removeElement(rec.objid);
      }
    }
    rec.memSize = attr.size;
  }

  /**
   * Lowers both counts without objRelease's zero-reference handling, so no zeroref bit, idle
   * deadline or free results.
   */
  synchronized void deccounts(Mdslot rec) {
    refcount--;
    rec.refcount--;
  }

  /**
   * Takes a reference like findSlot does but leaves the activity and zeroref bitmaps unchanged.
   */
  synchronized void inccounts(Mdslot rec) {
    refcount++;
    rec.refcount++;
    rec.totalcount++;
  }

  /**
   * Puts child into the lowest free entry of the group's children array and returns that index,
   * which the child keeps as mygId. The array is created with CHILDLISTSIZE free entries and grows
   * by CHILDLISTSIZE when kidCount reaches its length, e.g. 32 to 64, with the new entries free.
   * Only direct self-membership is rejected.
   */
  synchronized int addChild(Mdslot rec, Mdslot child) throws CacheException {
    Child [] kids;

    if (rec == child)
      throw new GroupNameException(CacheInternal.EXP_GRPLOOP);

    if (rec.children == null) {
      int i;
      rec.kidCount = 0;
      rec.children = new Child[CHILDLISTSIZE];
      kids = rec.children;
      for (i = 0; i < CHILDLISTSIZE; i++) {
        kids[i] = new Child();
      }
      rec.childFreeMap = new BitMap(CHILDLISTSIZE);
      rec.childFreeMap.initMap(1);
    }
    else {
      kids = rec.children;
      int childListLen = rec.children.length;
      if (rec.kidCount == childListLen) {
        int newLen = childListLen + CHILDLISTSIZE;
        Child[] newenu = new Child[newLen];
        for (int i = 0; i < childListLen; i++) {
          newenu[i] = kids[i];
        }
        for (int i = childListLen; i < newLen; i++) {
          newenu[i] = new Child();
        }
        rec.children = newenu;
        kids = newenu;
        newenu = null;
        rec.childFreeMap.growMap(newLen, 1);
      }
    }
    int newLoc = rec.childFreeMap.nextBit(0);
    rec.childFreeMap.clearBit(newLoc);
    kids[newLoc].id = child.objid;
    kids[newLoc].slot = child;
    rec.kidCount++;
    // A non-region child takes the group's region number, while a region child records the group's
    // qualifier as its parent.
    if ((child.state & CacheInternal.OBJECT_REGION) == 0)
      child.regionNumber = rec.regionNumber;
    else
      child.parent = rec.qualifier;
    child.group = new String((String) rec.name);
    child.groupId = rec.objid;
    child.mygId = newLoc;
    // Attributes are inherited only by children without explicit ones. The OBJECT_ATTRSET set
    // below stops a later addChild from applying them again.
    if ((child.state & CacheInternal.OBJECT_ATTRSET) == 0) {
      if ((child.state & CacheInternal.OBJECT_GROUP) != 0) {
        child.ttlDefaultInterval = rec.ttlDefaultInterval;
        child.lockTable = rec.lockTable;
      }
      else {
        child.ttlInterval = rec.ttlDefaultInterval;
      }
      if ((child.state & CacheInternal.OBJECT_NOTDEFINED) == 0)
        child.version = rec.version;
      child.idleTime = rec.idleTime;
      long timerValue = System.currentTimeMillis();
      if ((child.state & CacheInternal.OBJECT_NOTDEFINED) == 0 && child.ttlInterval > 0 &&
      (child.state & CacheInternal.OBJECT_LOADER) == 0)
        child.timeToLive = timerValue +
          (child.ttlInterval * 1000);
      // Group state bits selected by this mask pass to the child.
      long mask = rec.state & 0x20532a00L;
      child.state |= (mask | CacheInternal.OBJECT_ATTRSET);
      child.loader = rec.loader;
      if (rec.ownerInfo != null) child.ownerInfo = rec.ownerInfo;
      // With a lockTable, children with the same name share one OwnerInfo; a new one is built from
      // rec.ownerInfo.slot, so rec.ownerInfo must be non-null here.
      if (rec.lockTable != null) {
        if ((child.ownerInfo = (OwnerInfo)rec.lockTable.get(child.name)) == null) {
          child.ownerInfo = new OwnerInfo(rec.ownerInfo.slot);
          rec.lockTable.put(child.name, child.ownerInfo);
        }
      }
      // Only the group's default handlers pass down, still marked default, so setEvent ignores
      // them for children that are themselves groups.
      if (rec.eventHandlers != null) {
        int i;
        child.eventHandlers = new CacheEventListener[CacheEvent.MAX_EVENTS];
        child.eventDefault = new boolean[CacheEvent.MAX_EVENTS];
        for (i = 0; i < CacheEvent.MAX_EVENTS; i++) {
          if (rec.eventDefault[i]) {
            child.eventHandlers[i] = rec.eventHandlers[i];
            child.eventDefault[i] = true;
          }
        }
      }
    }
    return (newLoc);
  }

  /**
   * Returns the ids of every entry in index order, with 0 for empty ones, and then empties the
   * entries it may clear. rec.children must be non-null, unlike in getChildList.
   */
  synchronized long[] clearChildList(Mdslot rec, boolean preload) {
    int i;
    long[] groupList;
    Child[] kids;

    kids = rec.children;
    groupList = new long[kids.length];
    for (i = 0; i < groupList.length; i++) {
      groupList[i] = kids[i].id;
      // Ids are copied before clearing. Without preload, children with OBJECT_LOADER or
      // OBJECT_GROUP (0x1000080) set keep their entry.
      if (kids[i].slot == null || (!preload && (kids[i].slot.state & 0x1000080L) != 0)) {
        continue;
      }
      kids[i].id = 0;
      kids[i].slot = null;
      rec.kidCount--;
      rec.childFreeMap.setBit(i);
    }
    return (groupList);
  }

  /**
   * Returns an empty array for a slot without children; empty entries show as 0.
   */
  synchronized long[] getChildList(Mdslot slotpt) {
    int i;
    long[] groupList = null;
    Child kids[];

    kids = slotpt.children;
    if (kids == null) {
      groupList = new long[0];
    }
    else {
      groupList = new long[kids.length];
    }
    for (i = 0; i < groupList.length; i++) {
      groupList[i] = kids[i].id;
    }
    return(groupList);
  }

  /**
   * Only queues INVALIDATE or DESTROY tasks for expired valid slots through checkTtl, measured
   * against one timestamp taken at the start; nothing is freed here.
   */
  synchronized void cleanTtl() {
    long timer = System.currentTimeMillis();
    int current = 0;

    while ((current = validslots.nextBit(current)) > 0) {
      checkTtl(current, timer);
      current++;
    }
  }

  /**
   * Like cleanTtl but walks only idleslots, whose deadlines objRelease and setAttributes set from
   * idleTime.
   */
  synchronized void cleanIdle() {
    long timer = System.currentTimeMillis();
    int current = 0;
    while ((current = idleslots.nextBit(current)) > 0) {
      checkTtl(current, timer);
      current++;
    }
  }

  /**
   * A slot is reclaimed only when it is set in both activeslots and intvl1 (no findSlot during
   * this or the previous interval), valid, and at zero references. Working on a clone leaves the
   * live activeslots map untouched.
   */
  synchronized void clean() {
    BitMap unused;
    int j;
    j = 0;
    unused = (BitMap) activeslots.clone();
    unused.andMap(intvl1);
    unused.andMap(validslots);
    unused.andMap(zeroref);
    while ((j = unused.nextBit(j)) > 0) {
      checkObjUse(j);
      j++;
    }
  }

  /**
   * Over the same unused set as clean, invalidates local on-disk slots; the first exception is
   * logged and ends the scan.
   */
  synchronized void cleanLocalDisk() {
    BitMap unused;
    int j;
    Mdslot slot;
    j = 0;

    try {
      unused = (BitMap) activeslots.clone();
      unused.andMap(intvl1);
      unused.andMap(validslots);
      unused.andMap(zeroref);
      while ((j = unused.nextBit(j)) >= 0) {
        slot = slotList.getElement(j).slot;
        if ((slot.state & CacheInternal.OBJECT_ONDISK) != 0 &&
        !CacheInternal.isDistributedObject(slot)) {
          if (CacheInternal.shouldLog(CacheLogger.TRACE)) {
            CacheInternal.logger.log(CacheInternal.MEM+"cleanLocalDisk freed "+slot.name);
          }
          objInvalidate(CacheHandle.findSlot(slot.objid),
            slot.objid, false, false);
        }
        j++;
      }
    }
    catch (Exception e) {
      CacheInternal.exceptionLog(CacheInternal.MEM, e);
    }
  }

  /**
   * A distributed on-disk slot is freed only when its disk record is unused here and at every peer
   * that answered. The local disk map is ANDed with each peer's reply to a DISKMAP broadcast, and
   * each slot that survives is announced with an INVALIDATE broadcast and then invalidated
   * locally.
   */
  synchronized void cleanGlobalDisk() {
    BitMap unused, spooledBitMap;
    int j;
    Mdslot slot;
    CacheHandle ch = null;
    Message msg;
    Task task;
    Vector resp;

    unused = (BitMap) activeslots.clone();
    unused.andMap(intvl1);
    unused.andMap(validslots);
    unused.andMap(zeroref);
    // Both early returns come before a handle is taken, so nothing needs releasing on them.
    if (unused.isZero()) return;

    try {
      spooledBitMap = getGlobalDiskMap();
      if (spooledBitMap.isZero()) return;
      ch = CacheHandleQ.getHandle();
      msg = new Message("diskmap", null, null, bucknum, true);
      task = new Task(Task.DISKMAP, msg);
      Net.broadcast(task, ch, Channel.ATOMIC);
      // Waits up to 10000 ms for replies; without a reply vector, only the local map filters the
      // candidates.
      ch.resp.waitFor(10000);
      resp = (Vector) ch.resp.retObj;
      if (resp != null) {
        for (int i = 0; i < resp.size(); i++) {
          spooledBitMap.andMap(new BitMap((byte[])resp.elementAt(i)));
        }
      }

      j = 0;
      while ((j = unused.nextBit(j)) >= 0) {
        slot = slotList.getElement(j).slot;
        if ((slot.state & CacheInternal.OBJECT_ONDISK) != 0 &&
        CacheInternal.isDistributedObject(slot) &&
        spooledBitMap.testBit(slot.mdRecNum)) {
          if (CacheInternal.shouldLog(CacheLogger.TRACE)) {
            CacheInternal.logger.log(CacheInternal.MEM+"cleanGlobalDisk freed "+slot.name);
          }
          // Each freed slot is also announced to peers with an INVALIDATE broadcast.
          CacheInternal.addInvalidation(slot);
          msg = new Message(slot.name, slot.qualifier, slot.group, 0, false);
          task = new Task(Task.INVALIDATE, msg);
          Net.broadcast(task, ch, Channel.ATOMIC);
          objInvalidate(CacheHandle.findSlot(slot.objid),
            slot.objid, false, false);
        }
        j++;
      }
    }
    catch (Exception e) {
      CacheInternal.exceptionLog(CacheInternal.MEM, e);
    }
    finally {
      // The handle goes back to the pool on every path, also when a broadcast or wait throws.
      try {
        if (ch != null) CacheHandleQ.releaseHandle(ch);
      }
      catch (Exception e) {
        CacheInternal.exceptionLog(CacheInternal.MEM, e);
      }
    }
  }

  /**
   * Same rule as clean, applied to the disk maps indexed by mdRecNum, returned as a new map.
   */
  synchronized BitMap getGlobalDiskMap() {
    BitMap spooledBitMap;
    spooledBitMap = (BitMap) diskActiveslots.clone();
    spooledBitMap.andMap(diskIntvl1);
    spooledBitMap.andMap(diskValidslots);
    spooledBitMap.andMap(diskZeroref);
    return (spooledBitMap);
  }


  /**
   * Starts a new interval. Example: a slot referenced since the last reset has a clear bit in
   * activeslots, so it is clear in the new intvl1 and stays out of the unused set until two resets
   * go by without a findSlot.
   */
  synchronized void resetmaps() {
    intvl1 = (BitMap) activeslots.clone();
    activeslots.initMap(0x01); // May be reset by activity

    if (CacheInternal.globalDiskPath != null) {
      diskIntvl1 = (BitMap) diskActiveslots.clone();
      diskActiveslots.initMap(0x01);
    }
  }

  /**
   * Lets the global DiskCache pick up changes; does nothing without a global disk path.
   */
  synchronized void updateDiskNotify() throws DiskCacheException {
    if (globalDiskCache != null) {
      globalDiskCache.checkForUpdates();
    }
  }

  /**
   * Applies the global DiskCache's current record. An unknown name is loaded when the record is
   * valid; a known slot with any of the masked state bits set takes the new disk details through
   * setOnDisk; any other known slot is invalidated and loaded again from the record.
   */
  synchronized void updateDisk() throws DiskCacheException, NullObjectNameException, IOException, CacheException {
    int namehash;
    Element el;
    Mdslot rec;

    namehash = CacheInternal.hashName(globalDiskCache.name);
    el = slotList.findElement(namehash, globalDiskCache.name,
      globalDiskCache.qualifier, 0, false);
    if (el == null) {
      if (globalDiskCache.isValid()) {
        loadSlot(globalDiskCache, namehash);
      }
      return;
    }
    rec = el.slot;
    if ((rec.state & 0x4000004L) != 0) {
      setOnDisk(rec);
    }
    else {
      // Clearing OBJECT_ONDISK first stops objInvalidate from invalidating the disk entry and
      // clearing its diskValidslots bit, since that entry is the one just updated.
      rec.state &= ~CacheInternal.OBJECT_ONDISK;
      objInvalidate(CacheHandle.findSlot(rec.objid), rec.objid, false, false);
      if (globalDiskCache.isValid()) {
        loadSlot(globalDiskCache, namehash);
      }
    }
  }

  /**
   * Returns the first valid slot at or after slotNum whose qualifier matches, any qualifier when
   * checkqualifier is null, or null when none remains.
   */
  Mdslot getNext(int slotNum, String checkqualifier) {
    Mdslot cacheslots;

    while ((slotNum = validslots.nextBit(slotNum)) >= 0) {
      cacheslots = slotList.getElement(slotNum).slot;
      if (checkqualifier == null) {
        return (cacheslots);
      }
      else {
        if (checkqualifier.equals(cacheslots.qualifier)) {
          return (cacheslots);
        }
      }
      slotNum++;
    }
    return (null);
  }

  private void checkObjUse(int slotid) {
    Task unrollTask;
    Mdslot slot;

    slot = slotList.getElement(slotid).slot;
    // Only slots counted by OBJECT_INMEMORY that are not group members are reclaimed. A slot on
    // disk just drops its object; a spoolable, serializable one is queued as TODISK and kept; any
    // other without OBJECT_ORIGINAL is freed.
    if ((slot.state & CacheInternal.OBJECT_INMEMORY) != 0
        && (slot.state & CacheInternal.OBJECT_GROUP) == 0) {
      if (CacheInternal.shouldLog(CacheLogger.TRACE)) {
        CacheInternal.logger.log(
          CacheInternal.MEM+  "cleanup memory object " + slot.name);
      }
      slot.state &= ~CacheInternal.OBJECT_INMEMORY;
      if ((slot.state & CacheInternal.OBJECT_ONDISK) != 0) {
        slot.state &= ~CacheInternal.OBJECT_LOADED;
        slot.object = null;
        CacheInternal.decCurCnt(slot);
      }
      else if (CacheInternal.rootDiskPath != null &&
              ((slot.state & CacheInternal.OBJECT_DISKABLE) != 0 ) &&
              (slot.object instanceof Serializable)) {

        if ((slot.state & CacheInternal.OBJECT_ONDISK) == 0) {
          unrollTask = new Task(Task.TODISK, slot, slot.objid);
          CacheInternal.asyncTaskQ.putTask(unrollTask);
        }
        CacheInternal.decCurCnt(slot);
      }
      else {
        if ((slot.state & CacheInternal.OBJECT_ORIGINAL) == 0) {
          CacheInternal.decCurCnt(slot);
          // Removed from slotList before freeSlot so that name lookups miss it as soon as it is
          // freed.
          slotList.removeElement(slotid);
          freeSlot(slotid);
        }
      }
    }
  }

  /**
   * Expiry is only queued on asyncTaskQ; the task does the invalidation outside this scan.
   */
  private void checkTtl(int current, long timer) {
    int action = Task.INVALIDATE;
    Mdslot slot = slotList.getElement(current).slot;
    if (slot.timeToLive != 0 && timer >= slot.timeToLive ) {
      // An expired slot with both OBJECT_TTLDESTROY and OBJECT_GROUP (0x400080) gets a DESTROY
      // task; any other gets INVALIDATE.
      if ((slot.state & 0x400080L) == 
      0x400080L) {
        action = Task.DESTROY;
      }
      Task task = new Task(action, slot.name, slot.objid);
      CacheInternal.asyncTaskQ.putTask(task);
    }
  }

  /**
   * Prints the slot tree and whichever disk caches have been opened.
   */
  void dump()
  {
    slotList.dump(bucknum);
    if(globalDiskCache!=null)globalDiskCache.dump(bucknum);
    if(diskCache!=null)diskCache.dump(bucknum);
  }

  /**
   * Grows every in-memory map to one past the old capacity. activeslots is filled with set bits
   * like the rest of it, the other maps with clear bits, and mapCapacity is read back from intvl1
   * so it matches the size growMap produced.
   */
  private void growMaps() {
    int hwmark = mapCapacity + 1;
    activeslots.growMap(hwmark, 1);
    zeroref.growMap(hwmark, 0);
    validslots.growMap(hwmark, 0);
    intvl1.growMap(hwmark, 0);
    idleslots.growMap(hwmark, 0);
    mapCapacity = intvl1.getCapacity();
  }

  /**
   * Does nothing while offset is below the current capacity; otherwise the disk maps grow to one
   * past it, e.g. capacity 64 and offset 64 give 65.
   */
  void growDiskMaps(int offset) {
    int hwmark, capacity;

    capacity = diskIntvl1.getCapacity();
    if (capacity > offset) {
      return;
    }
    hwmark = capacity + 1;
    diskActiveslots.growMap(hwmark, 1);
    diskZeroref.growMap(hwmark, 0);
    diskValidslots.growMap(hwmark, 0);
    diskIntvl1.growMap(hwmark, 0);
  }

/**
* Check to see if this object is expired.  Slots with OBJECT_GROUP set
* and OBJECT_TTLDESTROY clear are never treated as expired here.
*/
  private boolean isExpired(Mdslot slot) {
    if (slot.timeToLive != 0 && System.currentTimeMillis() >= slot.timeToLive) {
      if ((slot.state & 0x400080L) == CacheInternal.OBJECT_GROUP ) {
        return (false);
      }
      else {
        return (true);
      }
    }
    return (false);
  }
}
