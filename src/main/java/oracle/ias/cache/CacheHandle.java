/*
 * Gives a caller one reusable handle for finding, loading, defining, replacing, invalidating and
 * locking entries held in the shared bucket table CacheInternal.hashtab. Every lookup hashes a
 * name, picks the bucket at hash % HASHSIZE and asks that Bucket for a metadata slot (Mdslot).
 * Most operations load a request type code and arguments into the reused objReq and call
 * findObject. findObject attaches the handle to the slot by setting slot, objid and
 * released=false, builds the entry if it still needs loading, and then wakes threads waiting on
 * the slot's loadLock. An attachment must be dropped with release before the handle serves another
 * entry, and ownership locks recorded in lockTable must be dropped with releaseOwnership;
 * releaseHandle does both along with pending network responses. Disable, enable, invalidate and
 * destroy run through manipulateObject, manipulate and manipulateCascade, which recurse into group
 * children and broadcast to other caches.
 */
package oracle.ias.cache;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import oracle.ias.cache.group.Channel;

/**
@invisible
  Internal

  CacheHandle---  provides cache operations
*/
public class CacheHandle {
	/** timeout value used for network operations */
	static final int DEFAULT_NET_TIMEOUT = 6000;
	/** OP_INVALIDATE is a flag indicating an invalidate operation */
	static final int OP_INVALIDATE	= 0x01;
	/** OP_DISABLE is a flag indicating a disable operation */
	static final int OP_DISABLE 	= 0x02;
	/** OP_ENABLE is a flag indicating an enable operation */
	static final int OP_ENABLE 		= 0x04;
	/** OP_DESTROY is a flag indicating a destroy operation */
	static final int OP_DESTROY		= 0x08;

	CacheHandle	next;		// next pointer

	/**
	 * Layout follows makeid and updateid: bucket number from bit 53 up, slot index from bit 20,
	 * version in the low 20 bits; clearHandle resets it to 0 when the handle detaches.
	 */
	long	objid = 0;		// objid of loaded object    
							// contains slotnumber, bucket id and version

	Mdslot 	slot;			// reference to mdslot of loaded object

	/**
	 * What findObject hands back to the caller: slot.object, or a fresh input stream for stream
	 * entries; clearHandle sets it back to null.
	 */
	Object	object = null;	// object handle

	/**
	 * Each public call overwrites this request before calling findObject, and asyncLoad replaces
	 * the instance, so its contents describe only the latest call.
	 */
	ObjectReq objReq = new ObjectReq();		// used in cache operation

	/**
	 * getNext reuses this one instance, so every ListObject it returns is the same object,
	 * overwritten on the next call.
	 */
	ListObject listObject;

	/**
	 * Only findObject sets it to false, and clearHandle sets it back; release and checkHandle test
	 * it.
	 */
	boolean	released = true;// FALSE indicates attachment to loaded object

	boolean	free;			// TRUE if this handle is free 

	/**
	 * Read right after Net.broadcast calls that receive this handle; it is then handed to respList
	 * or to an OwnerInfo, or its slot is freed in respQ by cancelResponse, after which it is null.
	 */
	Response resp = null;	// used to wait for responses from network

	/**
	 * Created on first need; collects replies of broadcasts made for slots marked OBJECT_REPLY so
	 * waitForAllResponse can wait for all of them.
	 */
	ResponseList respList = null;	// used to gather responses from network

	/**
	 * Passed to Bucket.findSlot by findObject and manipulateObject; findObject then reads
	 * gFlag.mask to choose between loaded, loading and needs-load.
	 */
	Flag gFlag = new Flag();	// general Flag 

	/**
	 * Read and then set to null by closeOutStream once a streaming loader has finished.
	 */
	CacheOutputStream outStream;// object output stream for Memory cache

	/**
	 * Maps each name this handle has locked to the Mdslot holding its OwnerInfo; the value can
	 * also be CacheInternal.DESTROYED, which findObject and releaseOwnership turn into
	 * SyncObjectDestroyedException.
	 */
	Hashtable 	lockTable;		// used to keep track of synchronize objects

	/**
	 * In milliseconds; getOwnership sleeps this long between lock attempts.
	 */
	static final int LOCKSLEEP = 100;		// amount of time to 
												// sleep while "waiting" for lock

	int regionNumber;


	/**
	 * Fields start detached (released is true, objid 0), so release and checkHandle act correctly
	 * before the first lookup.
	 */
	CacheHandle() {}


	//////////////////////////////////////////////////////////////////////////////
	//// Methods for inserting objects into cache
	//// 
	//////////////////////////////////////////////////////////////////////////////
	
	/**  This method registers an empty user-supplied object Callback
		 handler into the cache.
       **/
	void register(Object name, String qual,String group, Attributes attr) 
			throws CacheException, IOException, InterruptedException {
		// Defines an entry that carries attributes and a loader but no object yet. canDefine
		// returns 0 when the name is free, 1 when it is already defined, and any other value when
		// its attributes are already set. A redefinition is allowed only when the new attributes
		// carry DISTRIBUTE. After findObject attaches the handle, the entry is flagged ORIGINAL
		// and the reference is dropped again.
		Attributes newAttr;
		Flag flag = new Flag();

		int hash = CacheInternal.hashName(name);
		int bucketNum = hash % CacheInternal.HASHSIZE;

		// The check runs before any slot is created, so a rejected name leaves the cache
		// unchanged.
		switch (CacheInternal.hashtab[bucketNum].canDefine(name, qual,
											regionNumber, hash)) {
			case 0: 
			// nothing to do, continue to define
				break;

			// A null attr lands here too and is refused, because the null test comes first.
			case 1:
			// already defined, check if can redefine local
				if (attr == null || (attr.flags & Attributes.DISTRIBUTE) == 0)
					throw new ObjectExistsException(
							CacheInternal.EXP_REDEFINELOCAL+" "+name);
				break;

			// Covers every other canDefine result, including a name whose attributes are already
			// set.
			default:
				throw new ObjectExistsException(
						CacheInternal.EXP_ATTRSET+" "+name);
		}

		// The cache keeps a clone, so later changes the caller makes to attr do not reach the
		// stored entry.
		if (attr != null) newAttr = (Attributes)attr.clone();
		else	newAttr = null;

		// Region number 0 is passed here, while putObject and replaceObject pass the handle's
		// regionNumber.
		objReq.set(25182208L, name, qual, group, newAttr, 0);

		// From here on slot is the new entry; when the attributes ask for SYNCHRONIZE or
		// SYNCHRONIZE_DEFAULT it gets its own OwnerInfo, which getOwnership later locks through.
		findObject();

		// set the OwnerInfo if requested by the attribute flags

		if (newAttr != null && 
				(newAttr.flags & (Attributes.SYNCHRONIZE | Attributes.SYNCHRONIZE_DEFAULT)) != 0) 
			slot.ownerInfo = new OwnerInfo(slot);

		Attributes	rattr = new Attributes();

		// setAttributes calls checkHandle, so this works only while the handle is still attached
		// by the findObject above.
		rattr.setFlags(Attributes.ORIGINAL);

		setAttributes(rattr);

		// Drops the reference findObject took, leaving the handle free for its next request.
		release();
	}

	
	/** resets the attributes of the cached object */
	void resetAttributes(Object name, String qual, Attributes attr) 
				throws CacheException, IOException {
		// Applies new attributes to a region when one exists under this name and qualifier,
		// otherwise to the object's stored Attributes; when neither exists it returns without
		// error.
		if (attr == null) throw new InvalidArgumentException();

		// The clone keeps the caller's object unchanged; with flagsSet false and loader null,
		// setRegAttrs below applies neither flags nor loader, only attribute values when attrSet
		// is true.
		attr = (Attributes)attr.clone();
		attr.flagsSet = false;
		attr.loader = null;

		try {
			// First lookup, find-only; any slot it returns gets region treatment when the slot's
			// NOTDEFINED bit is clear.
			objReq.set(CacheInternal.OBJECT_FINDONLY,	name, qual, null, null, 
						regionNumber);

			findObject();

			// in case of region, set its attributes

			if ((slot.state & CacheInternal.OBJECT_NOTDEFINED) == 0) 
				setRegAttrs(attr);

			// Success ends the call here; only ObjectNotFoundException falls through to the second
			// lookup.
			release();
			return;

		} catch (ObjectNotFoundException nfe) {}	// try checking if
													// object exists

		try {
			// Second lookup uses a different request code; the Attributes found in slot.object are
			// reset in place.
			objReq.set(17055744L, name, qual, null, null, 0);
			findObject();

			// in case of object, set its attributes

			((Attributes)slot.object).reset(attr);

		} catch (ObjectNotFoundException nff) {}

		// Runs even when both lookups failed, because release returns at once on a handle that is
		// not attached.
		release();
	}


	/**  sets the region number of the object associated with this handle.
       **/
	void setRegionNumber() throws InvalidHandleException, RegionNotFoundException {
		// Copies a region number into the handle from the attached slot, first asking
		// CacheInternal for a new one and storing it in the slot when the slot has none.
		Bucket	bucket;
		int		bucketNumber;
		int		rgnNum;

		// A handle that never attached has no slot and cannot be given a region.
		if (slot == null) {
			throw new InvalidHandleException(CacheInternal.EXP_INVALHDL);
		}

		// 0 means no region has been assigned to the slot yet.
		if (slot.regionNumber == 0) {// only if regionNumber is not defined
			bucketNumber = findBucket(objid);
			bucket = CacheInternal.hashtab[bucketNumber];

			rgnNum = CacheInternal.getRegionNumber();

			regionNumber = bucket.setRegionNumber(slot, rgnNum);
		}

		// The handle always ends with the slot's value, whether it was just assigned or already
		// present.
		regionNumber = slot.regionNumber;
	}


	/*
	  NOTE:
	  to be used for region only
	*/
	private void setRegAttrs(Attributes attrs) 
			throws CacheException, IOException {
		// Applies region-level attributes to the attached slot: its loader when one is given,
		// attribute values through the bucket when attrSet is true, and lock state for group slots
		// when flagsSet is true.
		Bucket	bucket;
		int		bucketNumber;
		int		idx;

		// Uses the slot's own id rather than the handle's objid to find the bucket and index.
		bucketNumber = findBucket(slot.objid);
		idx = findSlot(slot.objid);
		bucket = CacheInternal.hashtab[bucketNumber];

		// set region loader

		if (attrs.loader != null) slot.loader = attrs.loader;

		// set region attributes

		if (attrs.attrSet) {
			bucket.setAttributes(idx, slot.objid, attrs);
		}

		// set region flags

		if (attrs.flagsSet && ((slot.state & CacheInternal.OBJECT_GROUP) != 0)) {
			// SYNCHRONIZE_DEFAULT gives the group a per-name lock table plus an OwnerInfo, which
			// getOwnership uses to lock each member name separately; plain SYNCHRONIZE gives only
			// the single OwnerInfo.
			if ((attrs.flags & Attributes.SYNCHRONIZE_DEFAULT) != 0) {
				slot.lockTable = new Hashtable();
				slot.ownerInfo = new OwnerInfo(slot);
			} else if ((attrs.flags & Attributes.SYNCHRONIZE) != 0)
				slot.ownerInfo = new OwnerInfo(slot);
		}
	}


	/** set the poolmanager of this object */
	void setPoolMgr(PoolMgr poolMgr) {
		// Needs an attached slot; with slot null this throws NullPointerException.
		slot.poolMgr = poolMgr;
	}


	/** returns the poolmanager of this object */
	PoolMgr getPoolMgr() throws CacheException {
		// Unlike setPoolMgr, a detached handle gets ObjectNotFoundException here.
		if (slot != null)
			return slot.poolMgr;
		else 
			throw new ObjectNotFoundException(CacheInternal.EXP_OBJNFOUND);
	}

	
	/** defines an object to the cache */
	Object putObject(Object name, String qual, String group,
			 Object  object, Attributes attr) 
					throws CacheException,IOException, InterruptedException {

		// setPut carries the new object and attributes; findObject stores them and this.object
		// then holds the stored value, leaving the handle attached.
		objReq.setPut(8404992L, name, qual, group,
						object, regionNumber, attr);

		findObject();

		return this.object;
	}


	/** This method replaces a user-defined object in the cache. 
	*/
	Object replaceObject(Object name, String qual, String group,
			Object object) throws CacheException, IOException, InterruptedException {

		// Unlike the other requests, this one carries the handle itself.
		objReq.set(49152L,
				name, qual, group, object, regionNumber, this, null);

		findObject();

		return this.object;
	}
    
	/** 
     * This method replaces a user-defined object in the cache
     * using the specified name, qualifier,
     * groupname and user-defined object. Call is asynchronous
     * at user level.
     *
     * @param name complex string defining object in hierarchy space
     * @param qual complex string defining qualifier in hierarchy space
     * @param group complex string defining group in hierarchy space
     * @param object user-defined object
     */
    void preLoadObject(Object name, String qual, String group,
                         Object object) throws CacheException, RegionNotFoundException,
	IOException, ObjectNotFoundException, InterruptedException {
        // Checks synchronously that some loader exists, first on the object's attributes and then
        // on its group, and then queues a load that runs later on another handle through
        // asyncLoad. Every failing check drops its reference before throwing, so the handle is
        // detached after any exception from this method.
        Task task;
        ObjectReq lReq;

		// A qualifier that names no region fails before any lookup.
		if (!getRegionNumber(qual)) throw new RegionNotFoundException();

		objReq.set(17039360L, name, qual, null,
                    null, regionNumber);
        try {
    		findObject();
            // Attributes found without a loader count as not found, which sends control to the
            // group check below.
            if (((Attributes)slot.object).loader == null) {
                release();
                throw new ObjectNotFoundException(CacheInternal.EXP_NOLOAD);
            }
        } catch(ObjectNotFoundException nfe) {
            // Without a group there is nowhere else to find a loader.
            if (group == null)
                throw nfe;
            
            // This lookup is keyed by the group name.
            objReq.set(262272L, group, qual, null,
                    null, regionNumber);
            findObject();
            if (slot.loader == null) {
                release();
                throw new ObjectNotFoundException(CacheInternal.EXP_NOLOAD);
            }
        }
        // The handle is detached before queuing, so the worker's load does not depend on it.
        release();
    	// A fresh request is queued rather than objReq, because this handle's objReq is
    	// overwritten by its next call.
    	lReq = new ObjectReq(2113536L, name, qual, group, 
					object, regionNumber);
        // The task is only queued here; failures of the load itself surface in asyncLoad, not to
        // this caller.
        task = new Task(Task.ASYNCLOAD, lReq);
        CacheInternal.asyncTaskQ.putTask(task);
    }
    
    /**
     * Runs a request queued by preLoadObject on this handle. LoadConflictException is dropped
     * silently, and every other failure is logged rather than thrown.
     */
    void asyncLoad(ObjectReq req) {
        // Replaces the handle's request object with the queued one, so findObject works on it.
        objReq = req;
        try {
            findObject();
            release();
        } catch(LoadConflictException lce) {
        } catch(Exception e) {
            CacheInternal.exceptionLog(CacheInternal.MEM, e);
        }
    }

	/** This method searches and loads an object into the cache using the
       specified name, qualifier, groupname and user-defined object. */
	Object locateObject(Object name, String qual,String group,
			 Object object) throws CacheException, IOException, InterruptedException {
		// Loads the region number from qual when the handle has none; failure means no such
		// region.
		if (!getRegionNumber(qual)) throw new RegionNotFoundException();

		// Request code 0, with the caller's object passed as load arguments.
		objReq.set(0L, name, qual,
					group, object,	regionNumber);

		findObject();

		return this.object;
	}

///////////////////////////////////////////////////////////////////////////////
// the following are private methods
///////////////////////////////////////////////////////////////////////////////

	// sets object in objReq into handle

	void findObject() 
			throws CacheException, IOException {
		// Resolves objReq to a slot and attaches this handle to it. In order it checks TTL, reuses
		// an existing attachment, returns early for find-only requests, and otherwise waits for or
		// performs construction. Construction comes from disk, from the loader, from a network
		// search, or from objReq.loadArgs. Whatever happens during construction, the finally block
		// marks the slot's load as finished and wakes waiting threads.
		Bucket bucket;
		Mdslot		mdslot;
		Object 		lockedName = null;		// name of the object locked for ownership
		int 		hash;
		int 		bucketNum;
		// OR'd into slot.state in the finally block; the catch block sets it to 0 so a failed
		// build is not marked loaded.
		long 		loadAtomic = CacheInternal.OBJECT_LOADED;	// state bits set when loading ends
		// Becomes false when the request defines the object itself, so the value comes from
		// objReq.loadArgs instead of a loader or a network search.
		boolean 	noredefine = true;	// default to continue to define
		// Tells the finally block whether this call took ownership and so must release it.
		boolean		owned = false;		// true if ownership was taken here

		// Throws CacheNotAvailableException before anything is looked up.
		cacheReady();

		// locate object/attributes in cache

		hash = CacheInternal.hashName(objReq.name);
		// hashName and HASHSIZE pick one bucket; the same name always maps to the same bucket.
		bucketNum = hash % CacheInternal.HASHSIZE;
		bucket = CacheInternal.hashtab[bucketNum];

		if ((mdslot = bucket.findSlot(objReq, hash, gFlag)) == null)
			throw new ObjectNotFoundException(CacheInternal.EXP_OBJNFOUND);

		// check if object is ttl-invalidated

		if (checkTtl(mdslot, false, true))
					// must uptick search result
			mdslot = bucket.findSlot(objReq, hash, gFlag);

		// Also catches a repeat search, run after checkTtl expired the entry, that found nothing.
		if (mdslot == null)
			throw new ObjectNotFoundException(CacheInternal.EXP_OBJNFOUND);

		// if already referencing this object on this handle then return

		if (!released) {
			// findSlot has just added a reference to a slot this handle already holds, so
			// deccounts takes it back and the handle keeps a single reference.
			if (	(this.object != null) && (mdslot.objid == objid)) {
				bucket.deccounts(mdslot);			// slot is referenced,
		 							   				// so decrement counts
				return;
			}
			// A different entry: the old reference is dropped before the handle takes the new one.
			release();
		}

		// else must set this handle with information from search result

		this.slot = mdslot;
		objid = slot.objid;		// may be slightly different from init value
		// Any exception after this point must detach the handle, which is why the error paths
		// below call clearHandle.
		released = false;

		//
		// at this point, have reference to object/attr
		//

		if ((objReq.type & 0x48000L) == CacheInternal.OBJECT_FINDONLY)
			return;

		// gFlag.mask, filled by findSlot, selects one of four cases: already loaded, being loaded
		// by another thread, an unexpected state, or needing construction by this thread.
		if ((gFlag.mask & CacheInternal.OBJECT_LOADED) != 0) {
			// nothing to construct
		} else if ((gFlag.mask & CacheInternal.OBJECT_LOADING) != 0) {
			// wait until the object has finished loading
			try {
				// The loop checks the state under loadLock, so it stays correct on spurious
				// wakeups and cannot miss the notifyAll issued under the same lock by the
				// constructing thread.
				synchronized (slot.loadLock) {
					for (;;) {
						if ((slot.state & CacheInternal.OBJECT_LOADING) == 0) {
							// loading is completed
							break;
						}
						slot.loadLock.wait();
					}
				}

			} catch (InterruptedException ie) {
				// An interrupted wait invalidates the entry, detaches the handle and rethrows
				// through exceptionHandler.
				invalidate(objid, true, false, true); 
				clearHandle();
				throw CacheInternal.exceptionHandler(ie);
			}

			// The other thread's load left no object, so the wait produced nothing to return.
			if (slot.object == null) {
				release();
				throw new ObjectNotFoundException(CacheInternal.EXP_OBJNFOUND);
			}
		} else if ((gFlag.mask & CacheInternal.OBJECT_NEEDLOAD) == 0) {
			// Neither loaded, loading nor needing a load: the entry is invalidated and an internal
			// error raised.
			invalidate(objid, true, false, true); 
			clearHandle();
			throw new CacheException(CacheInternal.EXP_INTERNAL);

		} else {
			// local objects
			try {	// to construct a local object

				// Applies only to non-group slots when the request type has any of the bits tested
				// here.
				if (	(slot.state & CacheInternal.OBJECT_GROUP) == 0
						&& (objReq.type & 0x1808000L) != 0) {
					noredefine = false;

					if (	lockTable != null &&
							CacheInternal.DESTROYED.equals(
								lockTable.get(slot.name))) {

						// The DESTROYED marker is consumed, so the exception is raised once per
						// marker.
						lockTable.remove(slot.name);

						throw new SyncObjectDestroyedException(
								CacheInternal.EXP_SYNCDESTROYED+slot.name);
					}
				}

				// put in group information if it exists as a string 

				if (slot.group == null && objReq.group != null) {
					// Links the slot to its named group the first time a group name is supplied.
					String qual;
	
					// With a parent qualifier, as from createGroup with a region qualifier, the
					// group is looked up under the parent and the slot gets a new region number.
					if (objReq.parent != null) {
						qual = objReq.parent;
						slot.regionNumber = CacheInternal.getRegionNumber();
					} else
						qual = objReq.qualifier;

					// findGroup adds this slot as a child of the group and drops its own reference
					// to the group.
					findGroup(	new ObjectReq(262272L,
											objReq.group, qual,	
											null,
											null, objReq.qualId),
								slot);
				}

				// getting attrib of obj (which are in qual)

				if ((slot.state & 0x1000080L) == 0) 
					findRegAttrs(objReq);


				// Groups hold no user object: they are stamped with a creation time, marked in
				// memory with WRITEONLY cleared, and given region attributes when loadArgs carries
				// Attributes.
				if ((slot.state & CacheInternal.OBJECT_GROUP) != 0) { 
					slot.createTime = System.currentTimeMillis();
					slot.state |= CacheInternal.OBJECT_INMEMORY;
					slot.state &= ~CacheInternal.OBJECT_WRITEONLY;

					if (objReq.loadArgs != null) 
						setRegAttrs((Attributes)objReq.loadArgs);
				} 

				else if ((slot.state & CacheInternal.OBJECT_ONDISK) != 0) {

					// DISKONLY entries are not read back into memory here.
					if ((slot.state & CacheInternal.OBJECT_DISKONLY) == 0)
						readDiskObject(slot);

					// Covers entries read from disk.
					slot.regionNumber = regionNumber;	// needed for remote calls

					slot.state &= ~CacheInternal.OBJECT_NOTDEFINED;
				}
				else {
					// take ownership before writing a synchronized object

					if (	(slot.state & 0x120000L) != 0 &&
							(objReq.type & CacheInternal.OBJECT_DISTRIBUTE) == 0 &&
							slot.ownerInfo.lockHolder != this) {
						// Reached when the slot state has the bits tested just above, the request
						// type lacks OBJECT_DISTRIBUTE, and another handle holds the lock. REPLACE
						// or WRITEONLY entries then fail with NotOwnerException; other entries
						// take ownership before loading.
						if ((slot.state & CacheInternal.OBJECT_REPLACE) != 0 ||
							(slot.state & CacheInternal.OBJECT_WRITEONLY) != 0) {

							throw new NotOwnerException(
									CacheInternal.EXP_NOTOWNER+slot.name);
						}

						// Returns the name actually locked, which can be the owner slot's name;
						// the finally block releases that name.
						lockedName = getOwnership(slot.name, slot.qualifier, 
								slot.group,
								DEFAULT_NET_TIMEOUT);
						owned = true;
					}

					// run the loader handler for this object

					if (noredefine && (slot.loader != null)) {
						// The loader gets this handle, so it can write through outStream or ask
						// getDiskFile for a file. Streamed and disk-only results are finished by
						// closeOutStream or closeDiskLoad.
						try {
							// getDiskFile throws ObjectExistsException after setting slot.object
							// from a file that already exists, so the empty catch below ends the
							// load with that value.
							slot.object = slot.loader.load(this, 
											objReq.loadArgs);

							if ((slot.state & CacheInternal.OBJECT_STREAM) != 0)
								closeOutStream(bucket);
							else if ((slot.state & CacheInternal.OBJECT_DISKONLY) != 0)
								closeDiskLoad(bucket);

						} catch (ObjectExistsException ee) {}

						// A loader can leave the entry invalid; listeners then receive
						// OBJECT_INVALIDATED.
						if ((slot.state & CacheInternal.OBJECT_VALID) == 0)
							bucket.setEvent(slot, CacheEvent.OBJECT_INVALIDATED);
					} else if (noredefine) {
						// Without a loader, only a distributed entry can get a value, by asking
						// other caches; otherwise it stays null and NullObjectException follows.
						if (CacheInternal.isDistributedObject(slot)) {
								// if distributed and in distributed domain
							slot.object = netSearch(
								DEFAULT_NET_TIMEOUT);
						} else {
							slot.object = null;
						}
					} else {
						// A defining request supplies the value itself, and any attributes it
						// carries are applied first.
						if (objReq.attr != null)
							setAttributes(objReq.attr);
						
						slot.object = objReq.loadArgs;
					}

					// Every construction path must end with a non-null object.
					if (slot.object == null) {
						throw new NullObjectException(CacheInternal.EXP_NULLOBJ);
					}

					// Entries kept as files skip the state bits set here.
					if (!slot.isFile) 
						slot.state |= 0x4040L;
				}

				// object insertion

				if ((objReq.type & CacheInternal.OBJECT_REPLACE) != 0) 
					finishUpdate(slot, objReq);

				// set creation time for object

				if ((slot.state & CacheInternal.OBJECT_GROUP) == 0) {
					// A creation time already set, for example by netSearch, is kept.
					if (slot.createTime == 0) 
						slot.createTime = System.currentTimeMillis();

					// ttlInterval is in seconds: created at 1000000 ms with ttlInterval 30 gives
					// timeToLive 1030000, which checkTtl later compares with the clock.
					if (slot.ttlInterval > 0)
						slot.timeToLive = slot.createTime + 
							(slot.ttlInterval*1000);
				}

				// check if object can be loaded into cache

				if ((slot.state & 0x1000080L) == 0) {
					// A disabled entry is built and then invalidated at once, with raiseExcept
					// false so no exception follows.
					if ((slot.state & CacheInternal.OBJECT_DISABLED) != 0)
						invalidate(objid, false, false, true);

					// increment the inmemory current count 
			
					if (	(slot.state & CacheInternal.OBJECT_INMEMORY) != 0 &&
								!CacheInternal.incrCurCnt(slot)) {

						// When incrCurCnt refuses because the cache is full, requests whose type
						// has these bits fail with CacheFullException; other entries are kept but
						// invalidated.
						if ((objReq.type & 0x808000L) != 0)
							throw new CacheFullException(
									CacheInternal.EXP_FULL);
            			invalidate(objid, false, false, true); // invalidate object
					}
				}

			} catch (Exception e) {
				// Still attached means the slot exists but is half built, so it is invalidated
				// before the handle detaches.
				if (!released) 
					invalidate(objid, true, false, true); 

				// Keeps the finally block from marking the failed entry loaded.
				loadAtomic = 0;		// reset atomicity for construction

				clearHandle();

				// exceptionHandler turns the cause into the CacheException that is thrown.
				throw CacheInternal.exceptionHandler(e);

			} finally {
				// Runs on success and failure; timeout -1 makes releaseOwnership skip waiting for
				// pending replies, since it waits only when the timeout is positive.
				if (owned)
					releaseOwnership(lockedName, objReq.qualifier, -1);

				// release loading flag and notifies waiting threads

				synchronized(slot.loadLock) {
					// Both state changes and the wakeup happen under loadLock, so the waiters in
					// the loop above see the final state before they recheck it.
					slot.state |= loadAtomic;
					slot.state &= ~0x404L;

					// All waiters wake, and each one rechecks OBJECT_LOADING.
					slot.loadLock.notifyAll();	// wake up objects waiting
												// for object to load
				}
			}
		}

		// get handlers for object/attribute registered from groups/region

		if (slot.group == null && objReq.group != null) {
			// Also links entries that were already loaded or loading when this call found them.
			findGroup(new ObjectReq(262272L,
									objReq.group, objReq.qualifier, null,
									null, objReq.qualId), slot);
		}

		// A request with a parent qualifier keeps the handle's region number.
		if (objReq.parent == null)
			regionNumber = slot.regionNumber;	// needed for remote calls

		//
		// get a reference to object
		//
		if ((slot.state & CacheInternal.OBJECT_STREAM) != 0)
			this.object = getInStream(objReq);
		else
			this.object = slot.object;	// this is the handle to be returned

	}

	private void findGroup(ObjectReq req, Mdslot mySlot) 
		throws CacheException, SecurityException, IOException {
		
		// Finds the group or region slot named by req and makes mySlot its child.
		Bucket bucket;
		Mdslot mdslot;
		Flag flag = new Flag();
		int hash;
		int bucketNum;

		hash 			= CacheInternal.hashName(req.name);
		bucketNum 		= hash % CacheInternal.HASHSIZE;
		bucket 			= CacheInternal.hashtab[bucketNum];

		if ((mdslot = bucket.findSlot(req, hash, flag)) == null) { 
			// A name equal to its qualifier is a region, so a missing one is reported as
			// RegionNotFoundException.
			if (req.qualifier.equals(req.name))
				throw new RegionNotFoundException(
				    CacheInternal.EXP_NOREGION+": \""+req.qualifier+"\"");

			throw new ObjectNotFoundException(CacheInternal.EXP_NOGROUP+
					": \""+req.name+"\"");
		}


		// check if group is ttl-invalidated
		if (checkTtl(mdslot, false, false)) 
			throw new ObjectNotFoundException();


		try {
			// The finally block drops the reference findSlot took on the group, even when addChild
			// fails.
			bucket.addChild(mdslot, mySlot);

		} finally {
			bucket.objRelease(findSlot(mdslot.objid), mdslot.objid, 
												true);
		}
	}


	private void findRegAttrs(ObjectReq objReq) 
		throws CacheException, SecurityException, IOException {
		// Copies region-level settings (loader, owner info, default group, attribute values) onto
		// the attached slot. The lookup uses the object's own name with a region request code, and
		// a missing region leaves the slot unchanged.
		Bucket bucket;
		ObjectReq reg = new ObjectReq(17039360L,
										objReq.name, objReq.qualifier, null,
										null, regionNumber);
		Mdslot regSlot;
		Flag flag = new Flag();
		int idx;
		int hash;
		int bucketNum;

		// get region

		hash 			= CacheInternal.hashName(objReq.name);
		bucketNum 		= hash % CacheInternal.HASHSIZE;
		bucket 			= CacheInternal.hashtab[bucketNum];
		// Uses the handle's objid, which findObject has already set to this slot.
		idx 			= findSlot(objid);

		// Nothing was found, so there is no reference to drop.
		if ((regSlot = bucket.findSlot(reg, hash, flag)) == null) {
			return;
		}

		Attributes regAttr = (Attributes)regSlot.object;

		if (regAttr.loader != null)
			slot.loader = regAttr.loader;

		if (regSlot.ownerInfo != null)
			slot.ownerInfo = regSlot.ownerInfo;

		// The region's default group is used only when the request names none; findObject then
		// links the slot to it.
		if (regAttr.group != null && objReq.group == null)
			objReq.group = regAttr.group;

		if (regAttr.attrSet) {
			bucket.setAttributes(idx, objid, regAttr);
		}

		// A region with no loader, handlers or attributes marks the slot loaderInherit, which
		// manipulateCascade tests before carrying changes back to region attributes.
		if (	regAttr.loader == null && regAttr.handlers == null && 
				!regAttr.attrSet)
			slot.loaderInherit = true;

		// Drops the reference findSlot took on the region slot.
		release(regSlot.objid, true);
	}


	//////////////////////////////////////////////////////////////////////////////
	//// Methods for disabling/enabling/invalidating/destroying objects from cache
	//// 
	//////////////////////////////////////////////////////////////////////////////


	/** disables the cached object */
	void disable(Object name, String qual) throws CacheException, IOException, InterruptedException {
		// scope true: distributed entries are also broadcast; force false: local entries are
		// changed too.
		manipulateObject (OP_DISABLE, name, qual, true, false, false);
    }

    
	/** enables the cached object */
	void enable(Object name, String qual) throws CacheException, IOException, InterruptedException {
		manipulateObject(OP_ENABLE, name, qual, true, false, false);
	}


	/** checks if the cached object is disabled */
	boolean isDisabled(Object name, String qual) throws CacheException, 
				ObjectNotFoundException, IOException {
		// Reports the object's OBJECT_DISABLED state bit, or, when only a region matches, the
		// DISABLED flag of the region's attributes. Every reference taken is released before the
		// result is decided.
		Bucket 		bucket;
		Mdslot		mdslot;
		Mdslot 		regSlot;
		Attributes  regAttr;
		// A local request keeps the handle's objReq and attachment untouched.
		ObjectReq	lObjReq = new ObjectReq();
		Flag 		flag = new Flag();
		int 		bucketNum;
		int 		hash;
		long		state = 0;
		boolean		disabled = false;

		lObjReq.set(CacheInternal.OBJECT_FINDONLY,
			name, qual, null, null, 0);
            

		// look for object attributes (in them hash-map)

		hash = CacheInternal.hashName(name); 
		bucketNum = hash % CacheInternal.HASHSIZE;
		bucket = CacheInternal.hashtab[bucketNum];

		// Region number 0 is used here, unlike manipulateObject, which passes the handle's.
		if ((mdslot = bucket.findSlot(lObjReq, hash, flag)) == null) {
			// look for region

			lObjReq.set(17039360L,
				name, qual, null, null, 0);

			if ((regSlot = bucket.findSlot(lObjReq, hash, flag)) == null) {
				throw new ObjectNotFoundException(CacheInternal.EXP_OBJNFOUND+
						" \""+name+"\"");
			}

			regAttr = (Attributes)regSlot.object;
			// Released before the flag is read, which works because regAttr stays referenced
			// locally.
			bucket.objRelease(findSlot(regSlot.objid), regSlot.objid, true);

			if ((regAttr.flags & Attributes.DISABLED) != 0)
				disabled = true;

		} else {  // object found
			state = mdslot.state;
			bucket.objRelease(findSlot(mdslot.objid), mdslot.objid, true);

			if ((state & CacheInternal.OBJECT_DISABLED) != 0)
				disabled = true;
		}

		return disabled;
	}


	/** invalidates the cached object */
	void invalidate(Object name, String qual)
		throws CacheException, IOException, InterruptedException {
		// Same path as disable, with OP_INVALIDATE.
		manipulateObject(OP_INVALIDATE, name, qual, true, false, false);
	}


	/** destroy the cached object */
	void destroy(Object name, String qual)
			throws CacheException, IOException, InterruptedException {
			 manipulateObject(OP_DESTROY, name, qual, true, false, false);
	}


	/** removes the cached object from local cache */
	void localInvalidate(Object name, String qual)
			throws CacheException, IOException, InterruptedException {
			 // scope false: nothing is broadcast, and forceDisk true lets a distributed on-disk
			 // entry record a disk invalidation even when this cache is not the disk leader.
			 manipulateObject(OP_INVALIDATE, name, qual, false, false, true);
	}


	/** destroys the cached object from local cache */
	void localDestroy(Object name, String qual)
			throws CacheException, IOException, InterruptedException {
			 manipulateObject(OP_DESTROY, name, qual, false, false, true);
	}



	//////////////////////////////////////////////////////////////////////////////
	//// Internal methods
	//// 
	//////////////////////////////////////////////////////////////////////////////

	/** remote invalidate object only */
	void remoteInvalidate(Object name, String qual, boolean destroy,
				boolean forceDisk) 
			throws CacheException, IOException, InterruptedException {

		// Serves changes that arrive from other caches. The region is looked up afresh from qual,
		// and an unknown region is ignored. force true makes manipulateObject skip entries that
		// are not distributed.
		regionNumber = 0;

		if (!getRegionNumber(qual))	// try getting from current instance
			return;					// must exist if called remotely

		if (destroy)
			manipulateObject(OP_DESTROY, name, qual, false, true, forceDisk);
		else
			manipulateObject(OP_INVALIDATE, name, qual, false, true, forceDisk);
	}


	/** remote enable object only */
	void remoteEnable(Object name, String qual, boolean forceDisk)
			throws CacheException, IOException, InterruptedException {
		// Same pattern as remoteInvalidate.
		regionNumber = 0;
		if (!getRegionNumber(qual))	// try getting from current instance
			return;					// must exist if called remotely

		manipulateObject(OP_ENABLE, name, qual, false, true, forceDisk);
	}


	/** remote disable object only */
	void remoteDisable(Object name, String qual, boolean forceDisk)
			throws CacheException, IOException, InterruptedException {
		// Same pattern as remoteInvalidate.
		regionNumber = 0;
		if (!getRegionNumber(qual))	// try getting from current instance
			return;					// must exist if called remotely

		manipulateObject(OP_DISABLE, name, qual, false, true, forceDisk);
	}

	private void manipulateObject(int op, Object name, String qual, 
				boolean scope, boolean force, boolean forceDisk) 
			throws CacheException, IOException, InterruptedException {

		// Finds the object's slot, or else its region-attribute slot, under the handle's region;
		// it broadcasts or records disk invalidations as the flags ask, then calls manipulate. A
		// name that matches nothing returns without error.
		Bucket 		bucket;
		Mdslot 		mdslot;
		boolean		broadcasted = false;

		int 		bucketNum;
		int 		hash;

		hash = CacheInternal.hashName(name); 
		bucketNum = hash % CacheInternal.HASHSIZE;
		bucket = CacheInternal.hashtab[bucketNum];

		// look for object attributes (in them hash-map)

		objReq.set(CacheInternal.OBJECT_FINDONLY,
					name, qual, null, null, regionNumber);

		// Found as an object: its state decides whether to broadcast.
		if ((mdslot = bucket.findSlot(objReq, hash, gFlag)) != null) {
			// object attributes found

			if (	force && 
					((mdslot.state & CacheInternal.OBJECT_DISTRIBUTE) == 0)) {
                // With force, entries that are not distributed are left alone; the reference is
                // dropped first.
                bucket.objRelease(findSlot(mdslot.objid), mdslot.objid, true); // release reference
                return;
            }

			// scope true broadcasts to other caches; otherwise only a disk invalidation is
			// recorded. broadcasted stays true either way so manipulate does not broadcast again.
			if (CacheInternal.isDistributedObject(mdslot)) {
				if (scope) {	
					broadcastManipulation(op, mdslot, false);

				} else if ((mdslot.state & CacheInternal.OBJECT_ONDISK) != 0 &&
						(forceDisk || CacheInternal.isDiskLeader) &&
						(op&(OP_INVALIDATE|OP_DISABLE|OP_DESTROY)) != 0) {

					CacheInternal.addInvalidation(mdslot);
				}
				broadcasted = true;
			} 
		} else {
			// look for region

			objReq.set(17039360L,
						name, qual, null, null, regionNumber);

			// Neither object nor region matched: nothing to change.
			if ((mdslot = bucket.findSlot(objReq, hash, gFlag)) == null) {
				return;
			}

			// A region broadcast passes a null slot, so the message is built from objReq's names
			// with type 1.
			if (scope && CacheInternal.distributed && 
				(((Attributes)mdslot.object).flags & Attributes.DISTRIBUTE) != 0) {		

				broadcastManipulation(op, null, false);
				broadcasted = true;
			}

			// Disable and enable on a region only change the DISABLED flag in its attributes.
			if (op == OP_DISABLE)
				((Attributes)mdslot.object).setFlags(
					((Attributes)mdslot.object).flags | Attributes.DISABLED);

			else if (op == OP_ENABLE)
				((Attributes)mdslot.object).setFlags(
					((Attributes)mdslot.object).flags & ~Attributes.DISABLED);

			// Only destroy goes on to manipulate a region; the other operations stop after
			// dropping the reference.
			if (op != OP_DESTROY) {
				bucket.objRelease(findSlot(mdslot.objid), mdslot.objid, true);
				return;
			}
			// With force, a region that is not distributed is not destroyed.
			if (	force && 
					(((Attributes)mdslot.object).flags & Attributes.DISTRIBUTE) 
					== 0) {
                bucket.objRelease(findSlot(mdslot.objid), mdslot.objid, true); // release reference
				return;
            }
        }

		// raiseExcept true; broadcasted becomes the shared flag, which keeps manipulateCascade
		// from broadcasting again.
		manipulate(op, mdslot.objid, true, broadcasted);

		return;
	}

		

	/** invalidates or destroys the object with the given id */
	void invalidate(long objid, boolean except, boolean destroy, boolean shared) 
		throws CacheException, IOException {

		// destroy selects OP_DESTROY over OP_INVALIDATE; except is passed as raiseExcept.
		if (destroy)
			manipulate(OP_DESTROY, objid, except, shared);
		else
			manipulate(OP_INVALIDATE, objid, except, shared);
	}


	/** 
	Manipulates the object and also all children below it if the object is a group
	**/
	void manipulate(int op, long objid, boolean raiseExcept, boolean shared) 
			throws CacheException, IOException {
		// Applies op to the entry and its children, then releases the group the entry belonged to.
		GroupInfo 	igi;
		igi = manipulateCascade(op, objid, raiseExcept, shared);

		if (igi != null) {
			int j = findBucket(igi.id);
			int idx = findSlot(igi.id);

			// manipulateCascade returns group info only when the entry sat in a group, so this
			// release happens once, at the top level.
			CacheInternal.hashtab[j].objReleaseGroup(idx, igi, objid);
		}
	}


	/** 
	Manipulates the object and also all children below it if the object is a group
	**/
	GroupInfo manipulateCascade(int op, long objid, boolean raiseExcept, 
						boolean shared) 
			throws CacheException, IOException {

		// Applies op to one slot and recursively to its group children. It also carries the change
		// to a region-attribute slot of the same name unless the slot is loaderInherit. The return
		// value is the group the slot belonged to, or null.
		Bucket bucket;
		Mdslot mdslot;
		GroupInfo igi = null;
		int hash = 0;
		int bucketNum;
		long []children = null;

		Object handle = null;
		int regionNumber 	= 0;
		String qual 		= null;

		int j 		= findBucket(objid);
		int sl 		= findSlot(objid);
		bucket 		= CacheInternal.hashtab[j];

		try {
			// A stale or unknown id throws here; with raiseExcept false the call quietly returns
			// null.
			mdslot = bucket.getSlot(sl, objid);

		} catch (InvalidObjectException ee) {
			if (raiseExcept) throw ee;
			else return null;
		}

		// check if is shared object

		if (!shared && CacheInternal.isDistributedObject(mdslot)) {
			// The first distributed entry met broadcasts with bc true, and shared true then flows
			// to every child, so no child broadcasts again.
			shared = true;
			broadcastManipulation(op, mdslot, true);
		}

		// if is a group, get children

		if ((mdslot.state & CacheInternal.OBJECT_GROUP) != 0) {
			// Groups keep their disabled state in their own state bits.
			if (op == OP_DISABLE)
				mdslot.state |= CacheInternal.OBJECT_DISABLED;

			else if (op == OP_ENABLE) 
				mdslot.state &= ~CacheInternal.OBJECT_DISABLED;

			// Destroy passes true to clearChildList; the ids it returns are processed after this
			// slot.
			if (mdslot.children != null) 
				children = bucket.clearChildList(mdslot, (op == OP_DESTROY));
		}


		// save the information about the attributes and old region number

		if ((op&(OP_DISABLE|OP_ENABLE|OP_DESTROY)) != 0 && 
					!mdslot.loaderInherit) {
			// Saved before objInvalidate changes the slot, so the matching region attributes can
			// be found afterwards.
			handle = mdslot.name;
			qual = mdslot.qualifier;
			regionNumber = mdslot.regionNumber;
		}

		// remember the group so it can be released afterwards
	
		if (((op&(OP_INVALIDATE|OP_DISABLE)) != 0 && 
				((mdslot.state & 0x1000080L) == 0)
			||
			 (op == OP_DESTROY)) 
		
			&& mdslot.groupId != 0) 
			igi = new GroupInfo(mdslot.groupId, mdslot.mygId);

		// invalidate the object under manipulation 

		if (((op&(OP_INVALIDATE|OP_DISABLE)) != 0 && 
				((mdslot.state & CacheInternal.OBJECT_LOADER) == 0)) 
			||
			(op == OP_DESTROY)) {

			// Invalidate and disable skip slots with OBJECT_LOADER set; destroy always applies,
			// and the last argument tells the bucket it is a destroy.
			bucket.objInvalidate(sl, objid, raiseExcept, op == OP_DESTROY);
		}
		
		// Entries with id 0 are skipped; children run with raiseExcept false, so one stale child
		// does not stop the others.
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				if ( children[i] != 0) 
					manipulateCascade(op, children[i], false, shared);
			}
		}
	
		// Carries the change to the region-attribute slot of the same name: destroy recurses into
		// it, while disable and enable set or clear its DISABLED flag.
		if (handle != null) {
			objReq.set(17039360L, handle, qual, null, null, 
						regionNumber);

			hash 		= CacheInternal.hashName(handle);
			bucketNum 	= hash % CacheInternal.HASHSIZE;	
			bucket 		= CacheInternal.hashtab[bucketNum];

			if ((mdslot = bucket.findSlot(objReq, hash, new Flag())) != null) {
				if (op == OP_DESTROY)
					manipulateCascade(op, mdslot.objid, true, true);
				else if (op == OP_DISABLE) 
					((Attributes)mdslot.object).setFlags(
						((Attributes)mdslot.object).flags | Attributes.DISABLED);

				else if (op == OP_ENABLE) 
					((Attributes)mdslot.object).setFlags(
						((Attributes)mdslot.object).flags & ~Attributes.DISABLED);

			}

		}

		// Returned so manipulate can release the group only after the whole cascade is done.
		return igi;
	}

	/** This method distributes manipulations to the other caches */
	void broadcastManipulation(int manip, Mdslot mdslot, boolean bc) 
			throws NetworkException {

		// Sends one manipulation to other caches over the ATOMIC channel and, when a reply is
		// required, keeps its response for waitForAllResponse.
		Task 		task;
		Message		msg;
		boolean		reply = false;

		// bc is true for cascade broadcasts, which never wait for replies; otherwise the slot's
		// OBJECT_REPLY bit decides.
		if (!bc && mdslot != null && (mdslot.state & CacheInternal.OBJECT_REPLY) != 0) {	
			// must get reply response

			reply = true;
		}

		// Invalidate, disable or destroy of an on-disk entry also records a disk invalidation.
		if (	(manip&(OP_INVALIDATE|OP_DISABLE|OP_DESTROY)) != 0 
				&& mdslot != null 
				&& (mdslot.state & CacheInternal.OBJECT_ONDISK) != 0) {

			CacheInternal.addInvalidation(mdslot);
		}

		// Type 0 marks a message about an object slot and type 1 one about region attributes built
		// from objReq; the last argument flags destroy.
		if (mdslot != null) 
			msg = new Message(mdslot.name, mdslot.qualifier, mdslot.group,
					0L, reply, manip == OP_DESTROY);
		else
			msg = new Message(objReq.name, objReq.qualifier, objReq.group,
					1L, reply, manip == OP_DESTROY);

		// Destroy uses the INVALIDATE task, with the destroy flag carried in the message.
		if ((manip&(OP_INVALIDATE|OP_DESTROY)) != 0) 
			task = new Task(Task.INVALIDATE, msg);
		else if (manip == OP_DISABLE)
			task = new Task(Task.DISABLE, msg);
		else {
			// OP_ENABLE
			task = new Task(Task.ENABLE, msg);
		}

		Net.broadcast(task, this, Channel.ATOMIC);

		// resp is moved into respList and cleared, so cancelResponse will not free it.
		if (reply) {
			if (respList == null) respList = new ResponseList();
			respList.addToReplyList(resp);
			resp = null;
		}

	}

	void broadcastUpdate(Object object, Mdslot mdslot) 
		throws IOException, InvalidObjectException, NetworkException {

		// Sends the serialized or raw object to other caches over the ATOMIC channel; with no
		// group list and slowupdate false the message carries only the name, qualifier and group.
		Groups	grps[] = null;
		boolean slowupdate = false;

		long type = objReq.type & CacheInternal.OBJECT_TYPES;

		boolean reply;

		// Replies are expected only for slots marked OBJECT_REPLY.
		reply = ((mdslot.state & CacheInternal.OBJECT_REPLY) != 0);

		UpdateMessage msg = new UpdateMessage(mdslot.name, mdslot.qualifier, 
						mdslot.group, grps, type, object, mdslot.createTime, reply);


		Net.broadcast(new Task(Task.UPDATE, msg, slowupdate), this, Channel.ATOMIC);

		// When this handle holds the slot's lock, the reply goes to the OwnerInfo so
		// releaseOwnership waits for it before giving the lock up; otherwise it joins respList.
		if (reply) {
			if (mdslot.ownerInfo != null && 
					mdslot.ownerInfo.lockHolder == this) {

				mdslot.ownerInfo.addResponse(resp);
				resp = null;
			} else {
				if (respList == null) respList = new ResponseList();
				respList.addToReplyList(resp);
				resp = null;
			}
		}
	}

	/**
	 * Frees the pending response slot in respQ, if there is one; responses already moved to lists
	 * are no longer in resp.
	 */
	void cancelResponse() {
		if (resp == null) return;

		CacheInternal.respQ.freeRespSlot(resp.id);

		resp = null;
	}

	void release(long objid, boolean decount) 
			throws CacheException {
		// Drops one reference on objid. The input stream is closed first when the attached slot is
		// a stream, and the containing group is released when objRelease returns it.
		Bucket 		bucket;
		int 		idx;
		GroupInfo 	igi;

		idx = findSlot(objid);
		bucket = CacheInternal.hashtab[findBucket(objid)];

		// Tests the handle's slot, not the slot objid points to.
		if ((slot.state & CacheInternal.OBJECT_STREAM) != 0)
			closeInStream();

		igi = bucket.objRelease(idx, objid, decount);
		if (igi != null) {
			int j = findBucket(igi.id);
			int s = findSlot(igi.id);

			CacheInternal.hashtab[j].objReleaseGroup(s, igi, objid);
		}
	}


	/**
	 * The released flag makes repeat calls harmless; the response is cancelled before the
	 * reference goes, and clearHandle detaches last.
	 */
	void release() throws CacheException {
		if (released) return;
		cancelResponse();
		release(objid, true);
		clearHandle();
	}


	/**
	 * Releases every lock this handle still holds, skipping DESTROYED markers. Errors are
	 * swallowed so each key is tried, and the table is dropped at the end.
	 */
	void clearLockTable() {

		if (lockTable == null) return;

		if (!lockTable.isEmpty()) {
			Enumeration allkeys = lockTable.keys();
			Object key;
			Object value;
	
			while (allkeys.hasMoreElements()) {
				try {
					key = allkeys.nextElement();
					value = lockTable.get(key);

					if (	value != null &&
							!value.equals(CacheInternal.DESTROYED)) {

						releaseOwnership(key, ((Mdslot)value).qualifier, -1);
					}
				} catch (Exception e) {} 
			}
		
			lockTable.clear();
		}
		lockTable = null;
	}
	

	/**
	 * Frees everything the handle holds: attachment, region number, pending responses and locks;
	 * failures go to exceptionHandler rather than to the caller.
	 */
	void releaseHandle() {
		try {	//  free all resources for this handle
			release();
			regionNumber = 0;
			cancelAllResponse();
			clearLockTable();
		} catch (Exception e) {
			CacheInternal.exceptionHandler(e);
		}
	}


	Attributes getAttributes(Object name, String qual)
		throws CacheException, ObjectNotFoundException, IOException {

		// Object attributes are rebuilt from slot state each time; region attributes are returned
		// as a clone, so callers cannot change the stored copy.
		Bucket bucket;
		Mdslot mdslot;
		Mdslot attrSlot;
		Attributes attr;
		// A local request keeps the handle's objReq intact.
		ObjectReq objReq = new ObjectReq();
		Flag flag = new Flag();
		int bucketNum;
		int hash;

		// look for object attributes (in them hash-map)

		objReq.set(CacheInternal.OBJECT_FINDONLY,
			name, qual, null, null, 0);

		hash = CacheInternal.hashName(name); 
		bucketNum = hash % CacheInternal.HASHSIZE;
		bucket = CacheInternal.hashtab[bucketNum];

		// Region number 0 is used here, as in isDisabled.
		if ((mdslot = bucket.findSlot(objReq, hash, flag)) != null) {
			// object attributes found

			attr = getAttributes(mdslot);
			bucket.objRelease(findSlot(mdslot.objid), mdslot.objid, true);
			return attr;
		}

		// look for region

		objReq.set(17039360L,
			name, qual, null, null, 0);

		if ((attrSlot = bucket.findSlot(objReq, hash, flag)) == null) {
			throw new ObjectNotFoundException(CacheInternal.EXP_OBJNFOUND+
					" \""+name+"\"");
		}

		attr = (Attributes)attrSlot.object;
		bucket.objRelease(findSlot(attrSlot.objid), attrSlot.objid, true);

		// Cloned after the reference is dropped, since attr stays referenced locally.
		return (Attributes)attr.clone();
	}
    
	Attributes  getAttributes(Mdslot mdslot) {
    		// Builds a new Attributes from slot state: each state bit maps to one flag, and scalar
    		// settings and event listeners are copied.
    		Attributes	attributes = new Attributes();
    		long	flags = 0;
            
    		// ttl is set again from ttlInterval further down, whatever its value.
    		if (mdslot.ttlInterval > 0)
    		    attributes.ttl = mdslot.ttlInterval;
            
    		if ((mdslot.state & CacheInternal.OBJECT_DISTRIBUTE) != 0)
    	        flags |= Attributes.DISTRIBUTE;
        
    		if ((mdslot.state & CacheInternal.OBJECT_REPLY) != 0)
    	        flags |= Attributes.REPLY;
        
    		if ((mdslot.state & CacheInternal.OBJECT_SYNCUP) != 0)
    	        flags |= Attributes.SYNCHRONIZE;
    
    		if ((mdslot.state & CacheInternal.OBJECT_DISKABLE) != 0)
    	        flags |= Attributes.SPOOL;
    
    		if ((mdslot.state & CacheInternal.OBJECT_TTLDESTROY) != 0) 
    	        flags |= Attributes.GROUP_TTL_DESTROY;
    		if ((mdslot.state & CacheInternal.OBJECT_ORIGINAL) != 0) 
    	        flags |= Attributes.ORIGINAL;
            
    		attributes.flags 			=	flags;
    		attributes.version 			= 	mdslot.version;
    		attributes.ttl 				=	mdslot.ttlInterval;
    		attributes.idleTime			=	mdslot.idleTime;
    		attributes.createTime		=	mdslot.createTime;
    		attributes.defaultTtl		=	mdslot.ttlDefaultInterval;

    		// Listeners that setCacheEventListener rejects are left out without error.
    		if (mdslot.eventHandlers != null) {
        		for (int i = 0; i < CacheEvent.MAX_EVENTS ; i++) {
           			if (mdslot.eventHandlers[i] != null)
            		{
           				try
           				{
           					attributes.setCacheEventListener(i, 
                                    mdslot.eventHandlers[i],
                                    mdslot.eventDefault[i]);
                        } catch (InvalidArgumentException iae){}
        		    }
         		}
            }
            
		return attributes;
	}


	void setAttributes(Attributes attrs) 
			throws InvalidHandleException, IOException, 
					CantSynchronizeGroupException, InvalidObjectException {
		int idx;
		int bucketNum;

		// Needs an attached handle, otherwise InvalidHandleException.
		checkHandle();

		idx 		= findSlot(objid);
		bucketNum 	= findBucket(objid);	
		CacheInternal.hashtab[bucketNum].setAttributes(idx, objid, attrs);
	}


	Object getOwnership(Object name, String qual, String group, 
					int timeout) 
			throws InvalidHandleException, ObjectNotFoundException, 
					InvalidObjectException, ObjectNotSynchronizedException,
					ResponseFailedException, TimeoutException, 
					InterruptedException, IOException, CacheException,
					NetworkException {
		// Locks name for this handle, searching in order: a defined region slot with owner info,
		// then an object slot with both state bits tested below, then the group's slot when it is
		// synchronized. It returns the name actually locked, which callers must pass to
		// releaseOwnership.
		Bucket		bucket;
		Mdslot		mdslot = null;
		Flag		flag = new Flag();
		// A local request keeps the handle's own request and attachment untouched.
		ObjectReq	objReq = new ObjectReq();
		boolean		found = false;
		int			bucketNum;
		int			hash;
		Object 		objname = name;


		objReq.set(17039360L,
			name, qual, null, null, 0);

		hash = CacheInternal.hashName(name); 
		bucketNum = hash % CacheInternal.HASHSIZE;
		bucket = CacheInternal.hashtab[bucketNum];

		if ((mdslot = bucket.findSlot(objReq, hash, flag)) != null 
				&& (mdslot.state & CacheInternal.OBJECT_NOTDEFINED) == 0 
				&& mdslot.ownerInfo != null) {
			// Region locks are kept under the owner slot's name, which can differ from the name
			// asked for.
			objname = mdslot.ownerInfo.slot.name;
			found = true;
		}

		if (!found) {
			// a region found without owner information is released before the next search
			if (mdslot != null)
				bucket.objRelease(findSlot(mdslot.objid), mdslot.objid, true);

			// look for object attributes (in them hash-map)

			objReq.set(CacheInternal.OBJECT_FINDONLY,
				name, qual, null, null, 0);

			hash = CacheInternal.hashName(name); 
			bucketNum = hash % CacheInternal.HASHSIZE;
			bucket = CacheInternal.hashtab[bucketNum];

			if ((mdslot = bucket.findSlot(objReq, hash, flag)) != null) {
				// Both bits of the mask must be set; one of them alone does not qualify.
				if ((mdslot.state & 0x20080L) == 0x20080L)
					found = true;
				else
					bucket.objRelease(findSlot(mdslot.objid), mdslot.objid, true);
			}
		}

		// if not found, try getting group attributes

		if (!found && group != null) {
			objReq.set(CacheInternal.OBJECT_FINDONLY,
				group, qual, null, null, 0);

			hash = CacheInternal.hashName(group); 
			bucketNum = hash % CacheInternal.HASHSIZE;
			bucket = CacheInternal.hashtab[bucketNum];

			if ((mdslot = bucket.findSlot(objReq, hash, flag)) != null) {
				if ((mdslot.state & CacheInternal.OBJECT_GROUP) != 0) {

					// SYNCDEF groups lock each name separately, so the name stays as given; SYNCUP
					// groups lock under the owner slot's name.
					if ((mdslot.state & CacheInternal.OBJECT_SYNCDEF) != 0) 
						found = true;
					else if ((mdslot.state & CacheInternal.OBJECT_SYNCUP) != 0) {
						found = true;
						objname = mdslot.ownerInfo.slot.name;
					} else
						bucket.objRelease(findSlot(mdslot.objid), mdslot.objid, 
														true);
				} else {
					bucket.objRelease(findSlot(mdslot.objid), mdslot.objid, 
										true);
				}
			}
		} 

		// must release mdslot later

		if (!found) {
			// None of the three lookups found lock information.
			throw new ObjectNotSynchronizedException(CacheInternal.EXP_OBJNOSYNC+
						name);
		}

		try {
			// The slot found stays referenced during the attempt and is released in the finally
			// block, even on timeout.
			getOwnership(timeout, mdslot, objname);
		} finally {
			bucket.objRelease(findSlot(mdslot.objid), mdslot.objid, true);
		}

		return objname;
	}


	private void getOwnership(int timeout, Mdslot mdslot, Object name) 
			throws ObjectNotFoundException, ObjectNotSynchronizedException, 
					InvalidObjectException, CacheException, ResponseFailedException,
					TimeoutException, InterruptedException, NetworkException {
		// Chooses the OwnerInfo and the slot to lock: a per-name entry for SYNCDEF groups (created
		// on first use), the group's owner slot when the name matches it, or the region's own
		// OwnerInfo. The lock is exclusive unless the slot is distributed. It then loops on a
		// local attempt and a network GETLOCK request until it succeeds, fails or runs out of
		// time.
		OwnerInfo 	ownerInfo;
		Bucket		bucket;
		Mdslot		oslot;
		boolean		exclusive = true;
		Message 	msg;
		Task 		task;
		int			status;
		int 		bucketNum;
		int			idx;
		int 		lockTimeOut = 3000;
		long 		systime;
	
		if ((mdslot.state & CacheInternal.OBJECT_GROUP) != 0) {
			oslot = mdslot.ownerInfo.slot;
			exclusive = (mdslot.state & CacheInternal.OBJECT_DISTRIBUTE) == 0;

			if ((mdslot.state & CacheInternal.OBJECT_SYNCDEF) != 0) {
				// use locks
				if ((ownerInfo = (OwnerInfo)mdslot.lockTable.get(name)) == null) {
					// create the new entry into the lock table

					ownerInfo = new OwnerInfo(oslot);
					// New per-name entries stay in the group's lock table, so later callers and
					// findOwner find the same OwnerInfo.
					mdslot.lockTable.put(name, ownerInfo);
				}
			} else if (name.equals(oslot.name)) {
				ownerInfo = mdslot.ownerInfo;
			} else 
				throw new ObjectNotSynchronizedException(CacheInternal.EXP_OBJNOSYNC+
							name);
		} else {
			Attributes regAttr = (Attributes)mdslot.object;

			ownerInfo = mdslot.ownerInfo;	
			exclusive = (regAttr.flags & Attributes.DISTRIBUTE) == 0;
			oslot = mdslot;
		}

		bucketNum = findBucket(oslot.objid);
		idx = findSlot(oslot.objid);
		bucket = CacheInternal.hashtab[bucketNum];

		if (ownerInfo == null) 
			throw new ObjectNotSynchronizedException(CacheInternal.EXP_OBJNOSYNC+
						oslot.name);

		// Timeouts below 3000 ms are raised to 3000, so DEFAULT_NET_TIMEOUT's 6000 stays 6000 and
		// 500 becomes 3000.
		if (timeout < lockTimeOut) timeout = lockTimeOut;
		systime = System.currentTimeMillis();

		for (;;) {
			if (timeout <= 0) throw new TimeoutException();

			// On a local success, the lock is recorded in this handle's table so releaseOwnership
			// and clearLockTable can find it.
			if (bucket.getLock(mdslot, ownerInfo, this, exclusive, timeout)) {

				if (lockTable == null) lockTable = new Hashtable();

				lockTable.put(name, oslot);
				return;
			}

			// Without a local lock, other caches are asked through a GETLOCK task that uses the
			// slot's type bits.
			long state = (oslot.state & CacheInternal.OBJECT_TYPES);

			msg = new Message(oslot.name, oslot.qualifier, 
					oslot.group, state, true); 

			task = new Task(Task.GETLOCK, msg);

			// With retry set, it sleeps first and subtracts the elapsed time; a negative result
			// goes back to the top, which throws TimeoutException.
			if (ownerInfo.retry) {// try again after a little while
				try {
					Thread.sleep(LOCKSLEEP);
				} catch (InterruptedException ie) {
					throw CacheInternal.exceptionHandler(ie);
				}

				long currTime = System.currentTimeMillis();
				timeout -= (int)(currTime - systime);
				systime = currTime;

				if (timeout < 0) continue;

			}

			// The remaining time is passed with the task.
			task.setWaitTime(timeout);	// for taskQ and responseQ

			Net.broadcast(task, this, Channel.TOTAL);

			try {
				// Waits once before checkOwnershipResponse and reading status, and once more
				// afterwards, before freeing the slot.
				resp.waitFor(timeout);

				bucket.checkOwnershipResponse(ownerInfo, resp);

				status = resp.status;

				resp.waitFor(timeout);
				CacheInternal.respQ.freeRespSlot(resp.id);
				resp = null;

			} catch (CacheException ce) {
				// Any failure frees the response slot before rethrowing.
				CacheInternal.respQ.freeRespSlot(resp.id);
				resp = null;

				throw ce;
			}

			// OK: the lock is recorded as held. LOCKWAITER: the loop tries again. Any other status
			// leaves the loop.
			if (status == Response.OK) {
				if (lockTable == null) lockTable = new Hashtable();

				lockTable.put(name, oslot);
				return;

			}  else if (status != Response.LOCKWAITER) 
				break;

			// the object was locked. Try again after a little while

			if (ownerInfo.lockHolder == null) {
				try {
					Thread.sleep(LOCKSLEEP);
				} catch (InterruptedException ie) {
					throw CacheInternal.exceptionHandler(ie);
				}
			}

			// calculate remaining timeout

			long currTime = System.currentTimeMillis();
			// For example, a timeout of 6000 with 250 ms elapsed leaves 5750 for the next round.
			timeout -= (int)(currTime - systime);
			systime = currTime;
		}

		// After the loop: a status other than INVALID on a slot that is still valid means the
		// response failed; otherwise the object is reported invalid.
		if (	status != Response.INVALID && 
				(mdslot.state & CacheInternal.OBJECT_VALID) != 0) {
			throw new ResponseFailedException(CacheInternal.EXP_RESPFAIL);
		}

		throw new InvalidObjectException(CacheInternal.EXP_INVALOBJ);
	}


	void releaseOwnership(Object name, String qualifier, int timeOut) 
			throws NotOwnerException, IOException, CacheException {
		// Releases a lock only when this handle holds it, after waiting for any update replies
		// attached to it when timeOut is positive.
		OwnerInfo ownerInfo;
		Mdslot oslot;
		Bucket bucket;
		int bucketNum;
		int idx;

		if (lockTable == null) 
			throw new NotOwnerException(CacheInternal.EXP_NOTOWNER+name);

		Object handle = lockTable.get(name);

		if (handle == null)		
			throw new NotOwnerException(CacheInternal.EXP_NOTOWNER+name);

		// The marker means the synchronized object was destroyed while locked.
		if (CacheInternal.DESTROYED.equals(handle))
			throw new SyncObjectDestroyedException(
					CacheInternal.EXP_SYNCDESTROYED+name);

		// The owner slot's own name uses its OwnerInfo; any other name uses the per-name table of
		// a SYNCHRONIZE_DEFAULT group.
		oslot = (Mdslot)handle;

		// handle is of object type now

		if (name.equals(oslot.name)) ownerInfo = oslot.ownerInfo;
		else ownerInfo = (OwnerInfo)oslot.lockTable.get(name);

		// An entry that is missing or AVAILABLE is not locked by anyone.
		if (	ownerInfo == null || 
				ownerInfo.state == OwnerInfo.AVAILABLE) {
			throw new NotOwnerException(CacheInternal.EXP_NOTOWNER+name);
		}

		if (ownerInfo.lockHolder != this)
			throw new NotOwnerException(CacheInternal.EXP_NOTOWNER+name);

		bucketNum = findBucket(oslot.objid);
		idx = findSlot(oslot.objid);
		bucket = CacheInternal.hashtab[bucketNum];

		// A timeout is rethrown with the lock still held; any other failure cancels the replies
		// and releases the lock before rethrowing.
		if (timeOut > 0 && ownerInfo.respList != null) {
			try {
				ownerInfo.respList.waitForAll(timeOut);

			} catch (TimeoutException te) {
				throw te;
			} catch (Exception e) {
				ownerInfo.respList.cancelAll();
				bucket.releaseLock(ownerInfo, this);
				throw CacheInternal.exceptionHandler(e);
			}
		}

		// The lock goes first, then the record in this handle's table.
		bucket.releaseLock(ownerInfo, this);

		lockTable.remove(name);
	}


	//  creates a cache object and inserts 

	void updateRemote(UpdateMessage msg, int repeat) 
			throws CacheException, IOException, NetworkException, 
				InterruptedException, ClassNotFoundException {
		// Applies an update received from another cache. The payload is Java-serialized bytes,
		// decoded here, and goes in as load arguments with region number 0. Lookup, availability
		// and load-conflict failures are ignored.
		ObjectInputStream inStream;
		ByteArrayInputStream byteStream;
		Groups grps[] = msg.groups;
		Object qual = msg.qualifier;
		Object handle = msg.name; 
		Object dobj = msg.updateObj;
		Object group = null;

		// A null payload is refused before any decoding.
		if (dobj == null)
			throw new NullObjectException(CacheInternal.EXP_NULLOBJ);

		byteStream = new ByteArrayInputStream((byte[])dobj);

		inStream  = new ObjectInputStream(byteStream);
		dobj = inStream.readObject();

		// Only the first group in the message is used.
		if (grps != null) group = grps[0].name;

		// An unknown region means this cache has nothing to update.
		if (!getRegionNumber((String)qual)) return;

		objReq.set(2408960L,
				handle, qual, group, dobj, 0);

		// A full cache invalidates the local copy, with force true so only distributed entries are
		// touched.
		try {
			findObject();
		} catch (ObjectNotFoundException nfe) {
			return;
		} catch (CacheNotAvailableException cd) {
			return;
		} catch (LoadConflictException ld) {
			return; 
		} catch (CacheFullException cf) {
			// invalidate the object
			manipulateObject(OP_INVALIDATE, handle, (String)qual, false, true, false);
		}

		// Also runs after the early returns are skipped by CacheFullException.
		release();
	}



	void saveObject(Object name, String qual) 
			throws CacheException, IOException, InterruptedException {

		// Attaches to the entry and writes it, or every member when it is a group, to disk; a
		// missing entry or a load conflict makes it a no-op.
		objReq.set(2359296L, 
			name, qual, null, null, regionNumber);

		try {
			findObject();
		} catch (ObjectNotFoundException nfe) {
			return;
		} catch (LoadConflictException ld) {
			return; 
		}

		// Uses the objid just set by findObject.
		saveCascade(objid);

		release();
	}
	
	private void saveCascade(long objid) {
		Bucket bucket;
		Mdslot mdslot;

		// Saves one entry or recurses into a group's children. Entries already on disk or marked
		// OBJECT_LOADER are skipped. Every exception is passed to exceptionHandler and not
		// rethrown.
		int j 		= findBucket(objid);
		int sl 		= findSlot(objid);
		bucket 		= CacheInternal.hashtab[j];

		try {
			mdslot = bucket.getSlot(sl, objid);

			if ((mdslot.state & CacheInternal.OBJECT_ONDISK) != 0 ||
					(mdslot.state & CacheInternal.OBJECT_LOADER) != 0) {// not save again

				return;
			}

			if ((mdslot.state & CacheInternal.OBJECT_GROUP) != 0 && 
					mdslot.children != null) {
				long children[] = bucket.getChildList(mdslot);

				for (int i = 0; i < children.length; i++) {
					if (children[i] != 0) saveCascade(children[i]);
				}
				return;
			}

			// The result selects the path: -1 raises a disk error, OBJECT_NEEDLOAD writes the
			// file, and any other value only lowers the reference count.
			long memSize = bucket.checkDiskSlot(mdslot);

			if (memSize == -1L) {
				throw new DiskCacheException(CacheInternal.EXP_DISKCACHE+" "+slot.name);

			} else if (memSize == CacheInternal.OBJECT_NEEDLOAD) {	

				// The slot metadata is updated only after the object is written.
				writeDiskObject(mdslot);  // must write

				bucket.updateDiskSlot(mdslot);

				// tell the other caches that the object was saved

				if (CacheInternal.isDistributedObject(mdslot)) {
					// Other caches learn only the name of the saved entry.
					DiskMessage msg = new DiskMessage( 
							mdslot.name, null, null, 0, 0);

					Task task = new Task(Task.DISKUPDATE, msg);

					try {
						// A network failure is logged; the local save still counts.
						Net.broadcast(task, this, Channel.ATOMIC);
					} catch (NetworkException ne) {
						CacheInternal.exceptionLog(
							CacheInternal.MEM, ne);
					}
				}
			} else {
				mdslot.refcount--;
			}
		} catch (Exception ee) {
			CacheInternal.exceptionHandler(ee);
		}
	}


	protected Object netSearch(int timeout) 
			throws CallbackException, ObjectNotFoundException, CacheException, 
				CachePermissionsException, NetworkException {
		// Searches without copying TTL or idle time from the reply.
		return netSearch(timeout, false);
	}

	/** 
		searches network for object once 
	*/
	protected Object netSearch(int timeout, boolean gettime) 
			throws CallbackException, ObjectNotFoundException, CacheException, 
				CachePermissionsException, NetworkException {

		byte[] data = null;
		Task 		task;
		UpdateMessage updmsg;

		// Only the type bits of the request travel in the message.
		long state = (objReq.type & CacheInternal.OBJECT_TYPES);

		Message msg = new Message(objReq.name, objReq.qualifier, objReq.group,
				state, true); 

		task = new Task(Task.NETSEARCH, msg, false);

		// Allowed only while the slot is being loaded, as inside findObject's construction step.
		if ((slot.state & CacheInternal.OBJECT_LOADING) == 0) throw new CallbackException();

		// A cache that is not distributed has no one to ask.
		if (!CacheInternal.isDistributed()) {
			throw new ObjectNotFoundException(CacheInternal.EXP_OBJNFOUND);
		}	
	
		// Uses the NORMAL channel, unlike manipulations and updates, which use ATOMIC.
		Net.broadcast(task, this, Channel.NORMAL);

		try {
			// wait for the reply
			resp.waitFor(timeout);

		} catch (Exception e) {
			// Any failure during the wait frees the response slot and becomes
			// ObjectNotFoundException.
			cancelResponse();
			throw new ObjectNotFoundException(CacheInternal.EXP_OBJNFOUND+
				objReq.name+", "+e.toString());
		}

		updmsg = (UpdateMessage)resp.retObj;
		if (updmsg != null) 
			data = (byte[])updmsg.updateObj;

		// The response slot is freed before decoding, so no return path leaves it allocated.
		cancelResponse();

		if (data == null) throw new ObjectNotFoundException(CacheInternal.EXP_OBJNFOUND+
					objReq.name);

		// The remote creation time is copied so TTL is counted from the original creation; TTL and
		// idle time are copied only when gettime is true.
		slot.createTime = updmsg.createTime;
		if (gettime) {
			slot.ttlInterval = updmsg.ttlInterval;
			slot.idleTime = updmsg.idleTime;
		}

		try {
			// Any decoding failure is reported as not found.
			ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
			ObjectInputStream oi = new ObjectInputStream(byteStream);
			return oi.readObject();

		} catch (Exception e) {
			throw new ObjectNotFoundException(CacheInternal.EXP_OBJNFOUND);
		}
	}


	Mdslot remoteSearch(Object handle, String qual,
							String group, int type) {

		// Looks up an entry for another cache, combining a fixed request code with the caller's
		// type. Any failure gives null, and on success the handle stays attached to the returned
		// slot.
		objReq.set(0x240000L | type, 
			handle, qual, group, null, 0);

		try {
			findObject();

		} catch (Exception e) {	// this is from remote object
			return null;
		}

		return slot;
	}


	int findOwner(Object name, String qual, String group, Task task) {

		// Answers another cache's ownership request with a Response status. The object is looked
		// up first; when it is missing, a find-only lookup accepts only a group, and any other
		// kind of slot gives NOTOWNER.
		Bucket bucket;
		int bucketNum;
		int idx;
		OwnerInfo owinfo = null;

		objReq.set(0x1040000L | task.taskType, 
			name, qual, group, null, 0);

		try {
			findObject();
		} catch (ObjectNotFoundException e) {
			try {
				objReq.set(CacheInternal.OBJECT_FINDONLY | task.taskType, 
						name, qual, group, null, 0);

				findObject();

				if ((slot.state & CacheInternal.OBJECT_GROUP) == 0) {
					release();
					return Response.NOTOWNER;
				}
			} catch (ObjectNotFoundException ee) {
				return Response.NOTOWNER;
			} catch (Exception ee) {
				CacheInternal.exceptionLog(CacheInternal.MEM, ee);
				return Response.FAILED;
			}
		
		} catch (CacheNotAvailableException c) {
			// A cache that is not ready answers NOTOWNER rather than FAILED.
			return Response.NOTOWNER;
		} catch (Exception e) {
			CacheInternal.exceptionLog(CacheInternal.MEM, e);
			return Response.FAILED;
		}

		bucketNum = findBucket(objid);
		idx = findSlot(objid);
		bucket = CacheInternal.hashtab[bucketNum];

		// The OwnerInfo is chosen as in releaseOwnership: the slot's own for its own name,
		// otherwise the per-name lock table.
		if (name.equals(slot.name)) owinfo = slot.ownerInfo;
		else if (slot.lockTable != null) 
			owinfo = (OwnerInfo)slot.lockTable.get(name);

		if (owinfo == null) {
			return Response.NOTOWNER;
		}

		// The bucket decides whether this cache gives the lock up and which status to send back.
		return bucket.giveupOwnership(owinfo, task);
	}


	private void finishUpdate(Mdslot mdslot, ObjectReq objReq) 
		throws IOException, CacheException  {
		// Broadcasts a replacement to other caches unless the request type carries
		// OBJECT_DISTRIBUTE, and refreshes the group's record of the slot.
		boolean wasShared = true;

		// no broadcast update if already updated by network (in UpdateMessage)
		if (	(CacheInternal.isDistributedObject(mdslot)) && 
				(objReq.type & CacheInternal.OBJECT_DISTRIBUTE) == 0) {
            wasShared = (mdslot.state & CacheInternal.OBJECT_REPLY) != 0;
			broadcastUpdate(mdslot.object, mdslot);
		}

		// The group slot is found from the groupId stored in this slot.
		if (mdslot.group != null) {
			int bucketNum 	= findBucket(mdslot.groupId);
			int idx 		= findSlot(mdslot.groupId);
			CacheInternal.hashtab[bucketNum].setGroup(idx, mdslot);

		}
	}


	boolean isPresent(Object name, String qual)
			throws CacheNotAvailableException, NullObjectNameException {

		// Needs the cache ready and the region known; the presence check uses the handle's region
		// number.
		cacheReady(); 

		if (!getRegionNumber(qual)) return false;

		int hash = CacheInternal.hashName(name);
		return CacheInternal.hashtab[hash % CacheInternal.HASHSIZE].isPresent(name, qual,
								regionNumber, hash);
	}


	/**
	 * A positive regionNumber is kept as it is, so callers that need a fresh lookup set it to 0
	 * first, as remoteInvalidate and createGroup do.
	 */
	boolean getRegionNumber(String qual) throws NullObjectNameException {
		int hash;

		if (regionNumber > 0) return true;

		hash = CacheInternal.hashName(qual);
		regionNumber = CacheInternal.hashtab[hash % CacheInternal.HASHSIZE].getRegionNumber(
										qual, hash);
		// 0 or a negative number means the qualifier names no region.
		if (regionNumber > 0)	return true;

		return false;
	}


	String getParent(String qual) 
		throws RegionNotFoundException, NullObjectNameException {

		// Delegates to the bucket selected by the qualifier's hash.
		int hash = CacheInternal.hashName(qual);
		return CacheInternal.hashtab[hash % CacheInternal.HASHSIZE].getParent(qual, hash);
	}


	static boolean regionExists(Object name, String qual)
			throws CacheNotAvailableException, NullObjectNameException {

		// Static: the presence check uses region number 0 instead of a handle's region.
		cacheReady();

		int hash = CacheInternal.hashName(name);

		return CacheInternal.hashtab[hash % CacheInternal.HASHSIZE].isPresent(name, qual, 0, hash);
	}


	/**
		private method checkTtl

		param mdslot--referenced Mdslot
		returns true if the object was expired and the search must be repeated
	*/
	private boolean checkTtl(Mdslot mdslot, boolean clearhandle, boolean raiseExcept)
			throws CacheException, IOException {
		// An entry has expired when timeToLive is positive and no later than now. Non-groups are
		// invalidated and groups with OBJECT_TTLDESTROY destroyed, both returning true so the
		// caller searches again. Other groups are invalidated quietly and return false.
		// InvalidObjectException from the invalidation is ignored.
		boolean destroy = false;
		boolean refind = true;

		// For example, timeToLive 1030000 checked at 1030001 has expired; timeToLive 0 never
		// expires.
		if (mdslot.timeToLive > 0 && mdslot.timeToLive <= System.currentTimeMillis()) {
			if ((mdslot.state & CacheInternal.OBJECT_GROUP) != 0) {
				if ((mdslot.state & CacheInternal.OBJECT_TTLDESTROY) == 0) {
					raiseExcept = false;
					refind = false;
				} else {
					destroy = true;
				}
			}

			try {
				invalidate(mdslot.objid, raiseExcept, destroy, false);

			} catch (InvalidObjectException ie) { }

			if (clearhandle) clearHandle();
			return refind;
		}
		return false;
	}

	
	private void closeOutStream(Bucket bucket) throws IOException, DiskCacheException {
		// Finishes a load written through outStream. An in-memory result is counted against the
		// cache; when it does not fit, it is forced to disk and the slot keeps the file form
		// instead.
		slot.object = outStream.getObject();
		slot.isFile = outStream.isFile();

		if (!slot.isFile) {
			slot.memSize = outStream.getSize();
		
			if (!CacheInternal.incrCurCnt(slot)) {	// could not load object because cache full
				slot.memSize = 0;
				slot.isFile = true;

				// Forcing to disk changes what getObject returns, so slot.object is read again.
				outStream.forceToDisk();

				slot.object = outStream.getObject();
			} 
		}

		outStream.close();
		outStream = null;

		// Disk metadata is updated last, once the final form is known.
		bucket.updateDiskSlot(slot);
	}


	private void closeDiskLoad(Bucket bucket) throws IOException, DiskCacheException {
		// The slot's object becomes the file path, built from the directory, the platform
		// separator and fileName, such as dir/f1 on Unix.
		bucket.updateDiskSlot(slot);
		slot.object = new StringBuffer().append(slot.path).append(File.separator).
				append(slot.fileName).toString();
		slot.isFile = true;
	}


	File getDiskFile() throws ObjectExistsException, CacheException, IOException {

		// Called by a loader through the handle. It gives the loader a File to write when the disk
		// slot needs loading. When the file already exists, it fills slot.object from it, lowers
		// the reference count and throws ObjectExistsException, which findObject treats as a
		// finished load.
		int hash 		= CacheInternal.hashName(slot.name);
		Bucket bucket 	= CacheInternal.hashtab[hash % CacheInternal.HASHSIZE];
		long memSize	= bucket.checkDiskSlot(slot);

		if (memSize == -1L) {
			throw new DiskCacheException(CacheInternal.EXP_DISKCACHE+" "+slot.name);

		} else if (memSize == CacheInternal.OBJECT_LOADING) {

			// The for loop always runs once; the while loop inside waits until no other cache is
			// writing the file.
			for (;;) {	// make sure no one is full writing it

				while ((slot.state & CacheInternal.OBJECT_REMOTELOAD) != 0) {

					bucket.updateDiskNotify();

					synchronized(slot.loadLock) {
						// The state is checked again under loadLock, and each wait lasts at most
						// 1000 ms, so a missed notify only delays the next check.
						if ((slot.state & CacheInternal.OBJECT_REMOTELOAD) != 0) 

							try {
								slot.loadLock.wait(1000);
							} catch (InterruptedException ie) {
								throw CacheInternal.exceptionHandler(ie);
							}
					}
				}
				break;
			}
		}
	
		File file = new File(slot.path, slot.fileName);
	
		if (memSize != CacheInternal.OBJECT_NEEDLOAD) {

			if ((slot.state & CacheInternal.OBJECT_STREAM) != 0) {
				memSize 	= file.length();
				slot.memSize 	= memSize;
			
				try {
					// Stream files larger than streamBufSize, or ones the cache cannot count, are
					// kept as a path.
					if (memSize > CacheInternal.streamBufSize ||
						!CacheInternal.incrCurCnt(slot)) {

						// could not load object because cache full
						slot.isFile 	= true;		
						slot.object 	= file.getAbsolutePath();
						slot.memSize 	= 0;

					} else { 
						// The cast is safe here because memSize is at most streamBufSize.
						byte[] buf = new byte[(int)(memSize)];
	
						FileInputStream inStream = new FileInputStream(file);
						try {
							inStream.read(buf);
						} finally {
							inStream.close();
						}

						slot.object 	= buf;
						slot.isFile 	= false;
					}

				} catch (Exception e) {
					throw CacheInternal.exceptionHandler(e);
				}
			} else {
				slot.isFile = true;
				slot.object = file.getAbsolutePath();
			}

			// The reference count is lowered before the exception, since no load follows.
			slot.refcount--;
			throw new ObjectExistsException();
		}
		// Returned only for OBJECT_NEEDLOAD, where the loader must write the file.
		return file;
	}


	private void closeInStream() {
		try {
			// For stream entries, object holds the stream getInStream opened; close errors are
			// logged.
			if (object != null) ((InputStream)object).close();
		} catch (IOException e) {
			CacheInternal.exceptionLog(CacheInternal.MEM, e);
		}
	}


	private Object getInStream(ObjectReq req) 
			throws IOException, FileNotFoundException, CacheException {

		// Each call opens a new stream, over the file path or the in-memory bytes.
		if (slot.isFile) return new FileInputStream((String)slot.object);
		else return new ByteArrayInputStream((byte[])slot.object);
	}



	void checkHandle() throws InvalidHandleException {
		// Detached handles cannot set attributes.
		if (released) 
		{
			throw new InvalidHandleException(CacheInternal.EXP_BADHANDLE);
		}
	}


	protected void clearHandle() {
		// slot is not cleared, so it still points at the last entry after detaching.
		objid = 0;
		object = null;
		released = true;
		regionNumber = 0;
	}

	static void cacheReady() throws CacheNotAvailableException {
		// Checked at the start of each findObject, isPresent, regionExists and waitForAllResponse
		// call.
		if ((CacheInternal.flags & CacheInternal.CACHE_READY) == 0) 
			throw new CacheNotAvailableException(CacheInternal.EXP_NA);
	}


	// returns a system objectIdentifier made of the bucket number
	//  and the slot number
	
	static long makeid(int bucketNum, int slotNum) {
		// makeid(2, 7) gives 0x40000000700000: findBucket returns 2, findSlot returns 7, and the
		// version starts at 0.
		long objid = bucketNum;

     	objid <<= 53;
		objid  |= ((long)slotNum << 20);

		return objid;
	}

    static long updateid(long id) {
        // Only the low 20 bits change: version 5 becomes 6, and version 0xfffff wraps to 0 without
        // touching the slot or bucket bits.
        long version = (id + 1) & 0xfffffL;

        id &= ~0xfffffL;
        
        id |= version;
        return id;
    }

	int findBucket(long objid) {
		// The bucket number occupies the bits above 53.
		return (int)(objid>>53);
	}
 

	static int findSlot(long objid) {
		// The shift drops the 20 version bits, and the int cast keeps the next 32 bits as the slot
		// index.
		return (int)((objid>>20) & 0xffffffff);
	}

	
	long getObjid() { return objid; }

	/**
	 * Returns the name of the latest request, which need not be the attached slot's name.
	 */
	Object getName() {
		return objReq.name;
	}

	//// disk caching methods


	void spoolDisk(Mdslot mdslot) 
		throws DiskCacheException, IOException, CacheException{
		// Writes the entry to disk when checkDiskSlot reports OBJECT_NEEDLOAD, then marks it
		// spooled unless the check failed with -1.
		int bucketNum 	= findBucket(mdslot.objid);
		int idx 		= findSlot(mdslot.objid);
		Bucket bucket 	= CacheInternal.hashtab[bucketNum];
		long memSize	= bucket.checkDiskSlot(mdslot);

		if (memSize == CacheInternal.OBJECT_NEEDLOAD) {
			writeDiskObject(mdslot); 
		}

		if (memSize != -1L) {
			bucket.updateSpooledSlot(mdslot);
		}
	}


 	private void writeDiskObject(Mdslot mdslot) 
		throws IOException, CacheException {

		File 				file;
		FileOutputStream 	outputStream;
		ObjectOutputStream	objOutStream;

		// Java serialization is used, and the finally block closes the file stream even when
		// writeObject fails.
		file 			= new File(mdslot.path, mdslot.fileName);
		outputStream 	= new FileOutputStream(file);
		try {
			objOutStream 	= new ObjectOutputStream(outputStream);

			objOutStream.writeObject(mdslot.object);
			objOutStream.close();
		} finally {
			outputStream.close();
		}
	}


	void readDiskObject(Mdslot mdslot) 
		throws IOException, ClassNotFoundException, CacheException, InterruptedException {

		File 				file;
		FileInputStream 	inputStream;
		ObjectInputStream	objInStream;

		// Waits until no other cache is writing the file, nudging updateDiskNotify and waiting up
		// to 1000 ms per round, then reads the entry back into the slot.
		for (;;) {	// make sure no one is full writing it

			while ((mdslot.state & CacheInternal.OBJECT_REMOTELOAD) != 0) {

				int bucketNum 	= findBucket(mdslot.objid);
				Bucket bucket 	= CacheInternal.hashtab[bucketNum];


				bucket.updateDiskNotify();

				synchronized(mdslot.loadLock) {
					if ((mdslot.state & CacheInternal.OBJECT_REMOTELOAD) != 0) 
						mdslot.loadLock.wait(1000);
				}
			}
			break;
		}

		file 			= new File(mdslot.path, mdslot.fileName);
		inputStream 	= new FileInputStream(file);

		try {
			if ((mdslot.state & CacheInternal.OBJECT_STREAM) != 0) {
		
				// A stream file is read into memory only when its size is in the range 1 to
				// streamBufSize; otherwise the slot keeps its path and isFile is set.
				if (mdslot.fileSize > 0 && 
					mdslot.fileSize <= CacheInternal.streamBufSize) {
					byte[] buf = new byte[(int)mdslot.fileSize];
					mdslot.object = buf;
			
					inputStream.read(buf);
					mdslot.state |= CacheInternal.OBJECT_INMEMORY;

				} else {
					mdslot.isFile = true;
					mdslot.object = new String(new StringBuffer().append(mdslot.path).
								append(File.separator).append(mdslot.fileName).toString());
				}
		
			} else {
				// Other entries are deserialized and marked in memory.
				objInStream 	= new ObjectInputStream(inputStream);

				mdslot.object  	= objInStream.readObject();

				objInStream.close();

				mdslot.state |= CacheInternal.OBJECT_INMEMORY;
			}
		} finally {
			inputStream.close();
		}
	}


	void updateDisk(DiskMessage msg) throws CacheException {
		// Only the name is used, to pick the bucket to notify.
		int hash 	= CacheInternal.hashName(msg.name);
		CacheInternal.hashtab[hash % CacheInternal.HASHSIZE].updateDiskNotify();
	}


	boolean checkDiskRef(DiskMessage msg) throws CacheException {
		// The bucket selected by the message name decides.
		int hash 	= CacheInternal.hashName(msg.name);

		return CacheInternal.hashtab[hash % CacheInternal.HASHSIZE].checkObjectRef(msg);
	}


	byte[] getGlobalDiskMap(Message msg) throws CacheException {

        // The message's objectType is used directly as a bucket index.
        return CacheInternal.hashtab[(int)msg.objectType].getGlobalDiskMap().toBytes();
	}


    // containers and groups

    Object locateGroup(Object name, String qual,String group)
        throws CacheException, IOException, InterruptedException {

		// The request code is OBJECT_GROUP itself; the handle stays attached to the group.
		objReq.set(CacheInternal.OBJECT_GROUP, name, qual, group, 
				null, regionNumber);

		findObject();

		return this.object;
    }


	void findGroup(Object name, String qual,String group)
		throws CacheException, IOException, InterruptedException {

		// The handle stays attached after the lookup.
		objReq.set(262272L, name, qual, group, 
					null, regionNumber);

		findObject();
	}

	void createGroup(Object objectId, String qual, String regqual, 
					 String groupname, 
                     Attributes groupAttributes)
        throws CacheException, IOException, InterruptedException {
	
		// Without regqual the group is created in the handle's region. With regqual the region is
		// looked up afresh and regqual passed as parent, so findObject gives the new group slot a
		// new region number.
		if (regqual == null) {
			objReq.set(8388736L, objectId, qual, groupname,
						groupAttributes, regionNumber);
		} else {
			regionNumber = 0;

			if (!getRegionNumber(regqual)) {
				throw new RegionNotFoundException();
			}
		
			objReq.set(276824192L, 
						objectId, qual, groupname, groupAttributes, regionNumber, regqual);
		}

		findObject();
	}


	void waitForAllResponse(int timeout) throws CacheException {
		// A timeout is rethrown with the responses still pending; any other failure cancels them
		// all.
		cacheReady();
		if (respList == null) return;

		try {
			respList.waitForAll(timeout);

		} catch (TimeoutException te) {
			throw te;
		} catch (Exception e) {
			cancelAllResponse();
			throw CacheInternal.exceptionHandler(e);
		}
	}


	void cancelAllResponse() {
		// Frees the single pending response and cancels the collected ones; respList itself is
		// kept.
		cancelResponse();

		if (respList == null) return;

		respList.cancelAll();
	}

	/**
		return list of objects in the hashtable region
	**/
	Object[] listNames(String qualifier) throws CacheException {
		// Lists names of non-group children of the region slot named by qualifier. Ids of 0 or
		// stale entries are skipped, and the result is trimmed to the names found.
		Mdslot mdslot;
		int idx;

		if (!getRegionNumber(qualifier)) {
			throw new RegionNotFoundException();
		}

		int hash 		= CacheInternal.hashName(qualifier);
		int bucketNum 	= hash % CacheInternal.HASHSIZE;
		Bucket bucket 	= CacheInternal.hashtab[bucketNum]; 
	
		objReq.set(CacheInternal.OBJECT_FINDONLY, qualifier, qualifier, null, null,
				regionNumber);

		try {
			// Only an IOException from the lookup gives null instead of a list.
			mdslot = bucket.findSlot(objReq, hash, gFlag);

		} catch (IOException ie) {
			return null;
		}

		long[] childList = bucket.getChildList(mdslot);
		Object[]	list = new Object[childList.length];

		int count = 0;
		for (int i = 0; i < childList.length; i++) {
			if (childList[i] == 0) continue;

			bucketNum = findBucket(childList[i]);
			idx = findSlot(childList[i]);
			bucket = CacheInternal.hashtab[bucketNum];

			try {
				mdslot = bucket.getSlot(idx, childList[i]);
			
				if (mdslot == null) continue;

				if ((mdslot.state & CacheInternal.OBJECT_GROUP) == 0) {
					list[count++] = mdslot.name;
				}

			} catch (InvalidObjectException ie) {}

		}

		// Copies the first count entries, so the array has no trailing nulls.
		Object[] rlist = new Object[count];
		for (int i = 0; i < count; i++) rlist[i] = list[i];

		return rlist;
	}
	/**
		return list of regions in the hashtable region
	**/
	String[] listRegions(String qualifier) throws CacheException {
		// Lists sub-regions of qualifier, meaning child groups whose name equals their own
		// qualifier, with the parent's name and one separator character removed.
		Mdslot mdslot;
		int plen;
		int idx;

		if (!getRegionNumber(qualifier)) {
			throw new RegionNotFoundException();
		}

		int hash 		= CacheInternal.hashName(qualifier);
		int bucketNum 	= hash % CacheInternal.HASHSIZE;
		Bucket bucket 	= CacheInternal.hashtab[bucketNum]; 
	
		objReq.set(CacheInternal.OBJECT_FINDONLY, qualifier, qualifier, null, null,
				regionNumber);

		try {
			mdslot = bucket.findSlot(objReq, hash, gFlag);
			// plen is the parent name's length plus one separator: for a parent "r", plen is 2 and
			// a child "r/x" is listed as "x".
			plen = ((String)mdslot.name).length() + 1;

		} catch (IOException ie) {
			return null;
		}

		long[] childList = bucket.getChildList(mdslot);
		String[]	list = new String[childList.length];

		int count = 0;
		for (int i = 0; i < childList.length; i++) {
			if (childList[i] == 0) continue;

			bucketNum = findBucket(childList[i]);
			idx = findSlot(childList[i]);
			bucket = CacheInternal.hashtab[bucketNum];

			try {
				mdslot = bucket.getSlot(idx, childList[i]);
			
				if (mdslot == null) continue;

				// a sub-region is the group whose name is its own region
				if ((mdslot.state & CacheInternal.OBJECT_GROUP) != 0 && mdslot.name.equals(mdslot.qualifier)) {
					list[count++] = ((String)(mdslot.name)).substring(plen);
				}
			} catch (InvalidObjectException ie) {}
		}

		String[] rlist = new String[count];
		for (int i = 0; i < count; i++) rlist[i] = list[i];

		return rlist;
	}
	

	Enumeration createList(String qualifier) throws CacheException {
		// The name list is taken once, when the enumeration is created.
		Object[] list = listNames(qualifier);

		return new ListObjectsEnumeration(qualifier, this, list);
	}


	ListObject getNext(Object name, String qualifier) {
		// Fetches one entry with a find-only lookup; any failure gives null, and on success the
		// handle stays attached until its next lookup or release.
		objReq.set(CacheInternal.OBJECT_FINDONLY,
					name, qualifier, null, null, regionNumber);
		try {
			findObject();

			// The same ListObject is filled again on every call.
			if (listObject == null) listObject = new ListObject();

			listObject.name = slot.name;
			listObject.object = slot.object;
			return listObject;

		} catch (ObjectNotFoundException e) {
		} catch (Exception e) {
		}
		return null;
	}

	public void finalize() {
		// Frees the handle's references, responses and locks when the handle is collected.
		releaseHandle();
	}
}
