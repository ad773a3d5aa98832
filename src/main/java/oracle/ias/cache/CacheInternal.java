package oracle.ias.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.rmi.server.UID;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.Vector;

import oracle.ias.cache.group.Address;
import oracle.ias.cache.group.Channel;
import oracle.ias.cache.group.View;

/** Collection of Cache level services for OCS internal use only.
 * For more information on particular fields and methods of class,
 * see {@link CacheController}, {@link CacheAccess}, {@link CacheAttributes}.
 */

public class CacheInternal {

   /** indicates a destroyed cache object */
   final static String DESTROYED = "000DESTROYED$$";

   /** indicates the object exists */
   final static long OBJECT_FREE = 1L;

   /** indicates the object was loaded previously */
   final static long OBJECT_LOADED = 2L;

   /** indicates the object is loading it is now busy */
   final static long OBJECT_LOADING = 4L;

   /** indicates we want to load this object */
   final static long OBJECT_NEEDLOAD = 8L;

   /** indicates the data is valid */
   final static long OBJECT_VALID = 16L;

   /** indicates we must send udpates to all members of the group */
   final static long OBJECT_UPDATEALL = 32L;

   /** indicates in momory type object */
   final static long OBJECT_INMEMORY = 64L;

   /** indicates we must distribute an udpate before committing to cache */
   final static long OBJECT_GROUP = 128L;

   /** indicates on disk type object */
   final static long OBJECT_ONDISK = 256L;

   /** indicates distributed object */
   final static long OBJECT_DISTRIBUTE = 512L;

   /** indicates we can verify incoming update  */
   final static long OBJECT_NEEDVERIFY = 1024L;

   /** indicates we want a response message */
   final static long OBJECT_REPLY = 2048L;

   /** indicates we want to load this object from disk only */
   final static long OBJECT_DISKONLY = 4096L;

   /** indicates we can write to disk */
   final static long OBJECT_DISKABLE = 8192L;

   /** indicates we can load this object from memory*/
   final static long OBJECT_MEMORY = 16384L;

   /** indicates we want to distribute an update, or replace local object without loading */
   final static long OBJECT_REPLACE = 32768L;

   /** indicates we want to always overwrite object attributes. */
   final static long OBJECT_ORIGINAL = 65536L;

   /** indicates we want to synchronize objects readiness before distributing udpates */
   final static long OBJECT_SYNCUP = 131072L;

   /** indicates we wnat to find only an already loaded object without load*/
   final static long OBJECT_FINDONLY = 262144L;

   /** indicates attributes are initialized */
   final static long OBJECT_ATTRSET = 524288L;

   /** indicates object has default sync attributes */
   final static long OBJECT_SYNCDEF = 1048576L;

   /** indicates that no wait for object is required. */
   final static long OBJECT_NOWAIT = 2097152L;

   /** indicates time to leave destroy */
   final static long OBJECT_TTLDESTROY = 4194304L;

   /** indicates write only, no loading must be done. */
   final static long OBJECT_WRITEONLY = 8388608L;

   /** indicates diskcache partition is load in progress */
   final static long OBJECT_LOADER = 16777216L;

   /** indicates io stream was not released */
   final static long OBJECT_STREAM = 33554432L;

   /** indicates want loader to be replied after setting into
       ready state */
   final static long OBJECT_REMOTELOAD = 67108864L;

   /** indicates attributes are not defined */
   final static long OBJECT_NOTDEFINED = 134217728L;

   /** indicates a region object */
   final static long OBJECT_REGION = 268435456L;  

   /** indicates object is disabled and waits for clustering */
   final static long OBJECT_DISABLED = 536870912L; 

   /** state bits */
   final static long LOAD_MASK     = OBJECT_LOADED | OBJECT_LOADING | OBJECT_NEEDLOAD;

   final static long OBJECT_TYPES = OBJECT_GROUP | OBJECT_DISKONLY | OBJECT_MEMORY;

   /** class attributes to check against */
   final static long OBJECT_ATTRIBUTES = OBJECT_DISTRIBUTE | OBJECT_REPLY | OBJECT_DISKABLE
                                         | OBJECT_ORIGINAL | OBJECT_SYNCUP | OBJECT_SYNCDEF
                                         | OBJECT_TTLDESTROY;

   // exception messages
   static String EXP_LOAD, EXP_VERIFY, EXP_INTERNAL, EXP_DISKCACHE, EXP_DISKLOCK,
                 EXP_DISKMDFILE, EXP_BADID, EXP_BADHANDLE, EXP_INVALID,
                 EXP_NEGATIVE, EXP_NEGREFCNT, EXP_GRPLOOP, EXP_NOLOAD, EXP_CONWAIT,
                 EXP_NOTIMPEVENT, EXP_BADADDR, EXP_FULL, EXP_NA, EXP_DISKNA, EXP_PRIV,
                 EXP_GUSE, EXP_INVALARG, EXP_INVALGRP, EXP_INVALHDL, EXP_INVALOBJ,
                 EXP_LDCONFL, EXP_NETOFF, EXP_NOTPOOL, EXP_POOLEMPTY, EXP_NORETROBJ, EXP_NOIMPL,
                 EXP_NULLOBJ, EXP_NULLOBJNAM, EXP_OBJEXISTS, EXP_OBJNFOUND, EXP_OBJNOSYNC,
                 EXP_NOREGION, EXP_NOGROUP, EXP_RESPFAIL, EXP_CANTCREATE, EXP_BASEEXCEPT,
                 EXP_EXCEPTIONIN, EXP_ATTRSET, EXP_INVALUPDATE, EXP_NOTOWNER,
                 EXP_SYNCDESTROYED, EXP_REDEFINELOCAL;

   /** indicates cache is ready */
   final static int CACHE_READY = 1;

   /** indicates cache is in cluster */
   final static int CACHE_ONNET = 2;

   /** the cache is being flushed to disk */
   final static int CACHE_FLUSH = 4;

   /** hash table size */
   final static int HASHSIZE = 523;

   /** minimum number of tasks */
   final static int TP_MIN = 3;

   /** maximum number of tasks */
   final static int TP_MAX = 10;

   /** maximum time to join a cleaner thread in ms */
   final static int TJ_TIMEOUT = 2000;

   /** default streaming buffer size */
   final static int STREAMBUFDEFAULT = 10240;

   final static float HIGHWATER = 0.85f;
   final static float LOWWATER = 0.75f;

   final static String GLOBAL_DISK_PATH = "global";
   final static String INFO_FILE = "info";

   // logging subsystems
   public static final String GROUP = "[OCS4J:Group] ";
   static final String NET = "[OCS4J:Net] ";
   static final String DISK = "[OCS4J:Disk] ";
   static final String MEM = "[OCS4J:Memory] ";
   static final String LOADER = "[OCS4J:Loader] ";
   static final String CACHEMGR = "[OCS4J:CacheMgr] ";
   static final String DISKMGR = "[OCS4J:DiskMgr] ";

   // timer next bucket
   static int nextbuck;

   // cleanup interval
   static long interval;
   static int intvllen;

   // hash table
   static Bucket[] hashtab;

   // loading id
   static int loadId;

   // the root disk path
   static String rootDiskPath;
   // a local cache path
   static String diskPath;
   // for distributed cache: the global disk cache path
   static String globalDiskPath;

   // ordered task tree
   static TaskQ asyncTaskQ;

   // timed out objects tree
   static TimeQ ttlQ;

   // response tree
   static ResponseQ respQ;

   // is the cache a part of cluster
   static boolean distributed;

   // is the cache a topmost session cache
   static boolean session;

   // management thread for cleanup
   static Thread cleanerThr;

   // management thread for asynchonous disk write
   static Thread diskThr;

   // limit to the number of cached objects
   static int objectMax;

   // limit to the maximum cache size, bytes
   static long cacheMaxSize;

   // current object count
   static int curObjCnt;

   // the current size of the cache, bytes
   static long curCacheSize;

   // the current region number to be used in region name
   static int regionNumber;

   // log severity level
   static int severity;

   // cluster address list
   static Vector addrList;
   
	// minimum streaming buffer size for one object,
	// derived from the cache size and the object limit
	static int streamBufSize;

   // class attributes
   static CacheAttributes cAttr;

   // logger
   public static CacheLogger logger;

   // invalidated on disk objects
   static Vector invalidationList;

   // locks on files
   static RandomAccessFile pfHdl;  // identification info file
   static FileLock lock;
   static FileLock diskSizeFileLock;

   // distributed disk cache ID
   static byte[] diskUid;

   // am i disk leader?
   static boolean isDiskLeader;

   // detection of a dead process
   static int detectInterval; // in ms
   static int pingInterval; // in ms

   // space limit to disk cache, in byte
   static long diskMaxSize;

   // current local disk cache size
   static long localDiskSize;
   // distributed disk cache size
   static long globalDiskSize;

   /* identifiers of this cache */

   // this cache's ID
   static int cacheId = -1;

   static int flags = 0;

   // this cache's address
   static String cacheAddress = null;

   /** locks to singleton operation, ie init() and close() */
   static byte[] bootlock = new byte[0];

   private static long seqId;

   public static void init (CacheAttributes cAttr) throws CacheException, IOException,
                                                          InterruptedException, NetworkException {

      synchronized (bootlock) {
         if ((flags & CACHE_READY) != 0) return;

         /* cache attributes structure was provided? */
         if (cAttr == null)
            CacheInternal.cAttr = new CacheAttributes(/* default */);
         else
            CacheInternal.cAttr = cAttr;

         // get Exception language
         initExceptionLocale();

         distributed = CacheInternal.cAttr.distribute;
         objectMax = CacheInternal.cAttr.maxObjects;
         // in Megabytes
         cacheMaxSize = (long)CacheInternal.cAttr.maxSize * 1024 * 1024;
         // in milliseconds
         intvllen = CacheInternal.cAttr.cleanInterval * 1000;
         // in milliseconds
         pingInterval = CacheInternal.cAttr.pingInterval * 1000;
         detectInterval = pingInterval * 10;

         Exception le = null;

         try {
         /* using default logger, unless another is explicitly stated */
         try {
            logger = (CacheLogger)Class.forName(CacheInternal.cAttr.logger).newInstance();
         } catch (Exception e) {
            le = e;
            logger = (CacheLogger)Class.forName("oracle.ias.cache.DefaultCacheLogger").newInstance();
         }

         try {
            logger.init(CacheInternal.cAttr.logFileName, CacheInternal.cAttr.logSeverity);
            if (le != null) {
               logger.log("logger class: " + CacheInternal.cAttr.logger, le);
            }
            logger.log("effective logger class: " + logger.getClass().getName());
         } catch (CacheException ce) {
            System.err.println(le);
            System.err.println(ce);
         }

         curObjCnt = 0;
         curCacheSize = 0;
         regionNumber = 0;

			if (cacheMaxSize > 0 && objectMax > 0) {
				streamBufSize = 2*(int)(cacheMaxSize/(long)objectMax);
			} else streamBufSize = STREAMBUFDEFAULT;
        
         flags = CACHE_READY;

         interval = System.currentTimeMillis();
         asyncTaskQ = TaskQ.getInstance();
         ttlQ = new TimeQ();

         if (CacheInternal.cAttr.diskPath != null) {
            rootDiskPath = CacheInternal.cAttr.diskPath.replace('/',File.separatorChar);
            makeDiskPath();
            // in megabytes
            diskMaxSize = (long)CacheInternal.cAttr.diskSize * 1024 * 1024;
            lock = new FileLock(rootDiskPath, !distributed);

            if (distributed) {
               diskSizeFileLock = new FileLock(globalDiskPath, false);
               invalidationList = new Vector(10);
               isDiskLeader = false;
            }
         }

         hashtab = new Bucket[HASHSIZE];
         for (int i = 0; i < HASHSIZE; i++) {
            hashtab[i] = new Bucket(i);
         }
         nextbuck = 0;

         int nm = 0;

         if (distributed) {
            /* create a response tree */
            respQ = new ResponseQ();

            /* get our address */
            addrList = CacheInternal.cAttr.getAddrList();
            /* join the cluster */
            cacheId = Net.init(addrList,diskUid);

            cacheAddress = Net.getLocalAddress();

            flags |= CACHE_ONNET;

            View view  = Net.getView();

            if (view != null) nm = view.size();
         }

         /* locate the default group for group cache */

         CacheHandle defhdl = CacheHandleQ.getHandle();

         String defname = CacheAccess.getDefRegionName();

         defhdl.locateGroup(defname, defname, null);

         defhdl.setRegionNumber();

         CacheHandleQ.releaseHandle(defhdl);

         /* run a threadpool, the maximum number of tasks is
            derived from the current cluster population number. */
         ThreadPool.init(TP_MIN, Math.max(TP_MAX, nm), asyncTaskQ);
         /* init from the disk */
         if (CacheInternal.cAttr.diskPath != null) {
            if (distributed) {
               if (setDiskLeader(null, Net.getView())) cleanLock();
            }
            /* store the time this process started */
            writeOurTimeStamp(distributed);
            // init from local and distributed disk cache
            for (int i = 0; i < HASHSIZE; i++) {
               hashtab[i].initFromDisk();
            }
         }
         cleanerThr = new CacheCleaner();
         cleanerThr.start();
      } catch (Exception e) {
         close();
         throw exceptionHandler(e);
      }
      }
   }

   static void open (String cfgFile) throws CacheException {

		if ((flags & CACHE_READY) != 0) return;

      try {
      /* default attributes */
      CacheAttributes cAttr = new CacheAttributes();

      try {
         cAttr.readConfig(cfgFile, false);
      } catch (IOException ie) {
         exceptionLog(MEM, ie);
      }
      /* init the cache */

		init(cAttr);
      } catch (Exception e) {
         throw exceptionHandler(e);
      }
   }

   public static ResourceBundle initExceptionLocale() {
      ResourceBundle rb = null;
      String language;
      try {
         language = System.getProperty("user.language");
         if (language == null) language = "en";
         rb = ResourceBundle.getBundle("Exception", new Locale(language, ""));
         // Jar file must be on the classpath !!!

         EXP_LOAD = rb.getString("EXPLOAD");
         EXP_VERIFY = rb.getString("EXPVERIFY");
         EXP_INTERNAL = rb.getString("EXPINTERNAL");
         EXP_DISKCACHE = rb.getString("EXPDISKCACHE");
         EXP_DISKLOCK = rb.getString("EXPDISKLOCK");
         EXP_DISKMDFILE = rb.getString("EXPDISKMDFILE");
         EXP_BADID = rb.getString("EXPBADID");
         EXP_BADHANDLE = rb.getString("EXPBADHANDLE");
         EXP_INVALID = rb.getString("EXPINVALID");
         EXP_NEGATIVE = rb.getString("EXPNEGATIVE");
         EXP_NEGREFCNT = rb.getString("EXPNEGREFCNT");
         EXP_GRPLOOP = rb.getString("EXPGRPLOOP");
         EXP_NOLOAD = rb.getString("EXPNOLOAD");
         EXP_CONWAIT = rb.getString("EXPCONWAIT");
         EXP_NOTIMPEVENT = rb.getString("EXPNOTIMPEVENT");
         EXP_FULL = rb.getString("EXPFULL");
         EXP_NA = rb.getString("EXPNA");
         EXP_DISKNA = rb.getString("EXPDISKNA");
         EXP_PRIV = rb.getString("EXPPRIV");
         EXP_GUSE = rb.getString("EXPGUSE");
         EXP_INVALARG = rb.getString("EXPINVALARG");
         EXP_INVALGRP = rb.getString("EXPINVALGRP");
         EXP_INVALHDL = rb.getString("EXPINVALHDL");
         EXP_INVALOBJ = rb.getString("EXPINVALOBJ");
         EXP_LDCONFL = rb.getString("EXPLDCONFL");
         EXP_NETOFF = rb.getString("EXPNETOFF");
         EXP_NOTPOOL = rb.getString("EXPNOTPOOL");
         EXP_POOLEMPTY = rb.getString("EXPPOOLEMPTY");
         EXP_NORETROBJ = rb.getString("EXPNORETROBJ");
         EXP_NOIMPL = rb.getString("EXPNOIMPL");
         EXP_NULLOBJ = rb.getString("EXPNULLOBJ");
         EXP_NULLOBJNAM = rb.getString("EXPNULLOBJNAM");
         EXP_OBJEXISTS = rb.getString("EXPOBJEXISTS");
         EXP_OBJNFOUND = rb.getString("EXPOBJNFOUND");
         EXP_OBJNOSYNC = rb.getString("EXPOBJNOSYNC");
         EXP_NOREGION = rb.getString("EXPNOREGION");
         EXP_NOGROUP = rb.getString("EXPNOGROUP");
			EXP_RESPFAIL = rb.getString("EXPRESPFAIL");
         EXP_CANTCREATE = rb.getString("EXPCANTCREATE");
         EXP_BASEEXCEPT = rb.getString("EXPBASEEXCEPT");
         EXP_EXCEPTIONIN = rb.getString("EXPEXCEPTIONIN");
         EXP_ATTRSET = rb.getString("EXPATTRSET");
         EXP_INVALUPDATE = rb.getString("EXPINVALUPDATE");
         EXP_NOTOWNER = rb.getString("EXPNOTOWNER");
         EXP_SYNCDESTROYED = rb.getString("EXPSYNCDESTROYED");
         EXP_REDEFINELOCAL = rb.getString("EXPREDEFINELOCAL");
      } catch (MissingResourceException mre) {
      }
      return rb;
   }

   private static void makeDiskPath() throws CacheException {
      File dsk = new File(rootDiskPath);
      File parent = null;
		short maxattempt;
      short t;
      RandomAccessFile rf;
      String p = dsk.getParent();
      if (p != null) parent = new File(p);
      /* create or validate the root local/global disk cache path */
      if (!dsk.exists()) {
         /* the disk cache does not exists */
         /* can we write anywhere in parent */
         if (parent != null && !parent.canWrite()) {
            throw new CacheException(EXP_CANTCREATE + rootDiskPath,
               new SecurityException(EXP_CANTCREATE + rootDiskPath));
         }
         /* make the directory */
         if (!dsk.mkdir()) {
            throw new CacheException(EXP_CANTCREATE + rootDiskPath,
               new SecurityException(EXP_CANTCREATE + rootDiskPath));
         }
      } else if (!dsk.isDirectory() || !dsk.canWrite()) {
         /* the disk cache path exists but it is not a directory or
            is not writable */
         throw new CacheException(EXP_CANTCREATE + rootDiskPath,
            new SecurityException(EXP_CANTCREATE + rootDiskPath));
      }
      // we're now sure that the rootDiskPath exists

      /* create the distributed disk cache path */
      if (distributed) {
         globalDiskPath = rootDiskPath + File.separator + GLOBAL_DISK_PATH;
         dsk = new File(globalDiskPath);
         if (!dsk.mkdir()) {
            // the directory exists.
            // Is the diskId initialised?
            maxattempt = 10; // 10 * 10ms = 100ms of waiting time
            for (t = 0; t < maxattempt; t++) {
               rf = null;
               try {
                  rf = new RandomAccessFile(globalDiskPath +
                                            File.separator + INFO_FILE,"r");
                  globalDiskSize = rf.readLong();
                  diskUid = new byte[(int)rf.length()-8];
                  rf.read(diskUid);
                  rf.close();
                  break;
               } catch (IOException ie) {
                  try {
                     if (rf != null) rf.close();
                  } catch (IOException ce) {
                  }
                  try {
                     Thread.sleep(10);
                  } catch (Exception e) {
                  }
               }
            }
            if (t == maxattempt) {
               throw new CacheException(MEM + "diskCache corrupted");
            }
         } else {
            // init the distributed disk cache
            try {
               rf = new RandomAccessFile(globalDiskPath +
                                         File.separator + INFO_FILE,"rw");
               rf.writeLong(0);
               // the global identifier of the distributed disk cache
               diskUid = createUid();
               rf.write(diskUid);
               rf.close();
            } catch (IOException ie) {
               throw exceptionHandler(ie);
            }
         }
      }

      // finally create our disk container	    
      Random rand = new Random(System.currentTimeMillis());

      for (maxattempt = 2000, t = 0; t < maxattempt; t++) {
         diskPath = rootDiskPath + File.separator + (rand.nextInt() & 0x7FFFFFFF);
         dsk = new File(diskPath);
         if (dsk.mkdir()) break;
      }

      if (t == maxattempt) {
            throw new CacheException(MEM + "can not create local diskcache");
      }

      if (shouldLog(CacheLogger.TRACE)) logger.log("my local diskPath= "+diskPath);

      try {
     	   /* identification info file */
      	pfHdl = new RandomAccessFile(diskPath +
        	                            File.separator + INFO_FILE, "rw");
      	pfHdl.writeLong(0);
      } catch (IOException ie) {
         throw exceptionHandler(ie);
      }
      writeOurTimeStamp(false);
   }

   private static byte[] createUid() throws CacheException {
      try {
         UID u = new UID();
         String us = u.toString();
         byte[] hash = InetAddress.getLocalHost().getAddress();
         return (new String(hash) + us).getBytes();
      } catch (Exception e) {
         throw exceptionHandler(e);
      }
   }

   /** get a copy of cache attributes */
   static CacheAttributes getAttributes() throws CacheNotAvailableException {
      if ((flags & CACHE_READY) == 0) {
         throw new CacheNotAvailableException(EXP_NA);
      }
      return cAttr;
   }

   /** get the current number of cached objects */
   static int getObjectCount() throws CacheNotAvailableException {
      if ((flags & CACHE_READY) == 0) {
         throw new CacheNotAvailableException(EXP_NA);
      }
      return curObjCnt;
   }

   /** get the total size of objects in memory.
    * @return The cache size in megabytes.
    */
   static long getCacheSize() throws CacheNotAvailableException {
      if ((flags & CACHE_READY) == 0) {
         throw new CacheNotAvailableException(EXP_NA);
      }
      return curCacheSize/(1024 * 1024);
   }

   /** get the size of the local disk  cache
    * @return The cache size in megabytes.
    */
   static long getLocalDiskCacheSize() throws CacheNotAvailableException {
      if ((flags & CACHE_READY) == 0) {
         throw new CacheNotAvailableException(EXP_NA);
      }
      return localDiskSize/(1024 * 1024);
   }
   /** get the distributed disk cache size
    * @return The cache size in megabytes.
    */
   static long getDistributedDiskCacheSize() throws CacheNotAvailableException {
      if ((flags & CACHE_READY) == 0) {
         throw new CacheNotAvailableException(EXP_NA);
      }
      return globalDiskSize/(1024 * 1024);
   }

   /** reset cache attributes in runtime.
    */
   static void resetAttributes(CacheAttributes attr) throws CacheNotAvailableException {
      boolean prudence = false;
      if ((flags & CACHE_READY) == 0) {
         throw new CacheNotAvailableException(EXP_NA);
      }
      if (attr.maxObjectsSet) {
         objectMax = attr.maxObjects;
         cAttr.maxObjects = attr.maxObjects;
         if (curObjCnt > (int)(objectMax * HIGHWATER)) prudence = true;
      }
      if (attr.maxSizeSet) {
         cacheMaxSize = (long)attr.maxSize * 1024 * 1024;
         cAttr.maxSize = attr.maxSize;
         if (curCacheSize > (long)(cacheMaxSize * HIGHWATER)) prudence = true;
      }
      if (attr.diskSizeSet) {
         diskMaxSize = (long)attr.diskSize * 1024 * 1024;
         cAttr.diskSize = attr.diskSize;
         long ds = (long)(diskMaxSize * HIGHWATER);
         if (localDiskSize > ds || globalDiskSize > ds) prudence = true;
      }
      if (attr.logSeveritySet) {
         cAttr.logSeverity = attr.logSeverity;
         setSeverity(attr.logSeverity);
      }
      if (attr.cleanIntervalSet) {
         cAttr.cleanInterval = attr.cleanInterval;
         intvllen = attr.cleanInterval * 1000;
         prudence = true;
      }
      if (prudence) ttlQ.wakeup();
   }

   /** clean up and reset caching */
   public static void close() {
      synchronized (bootlock) {
      try {
      if ((flags & CACHE_READY) == 0) {
          return;
      }

      if (distributed && diskPath != null && invalidationList != null
                      && invalidationList.size() != 0) {
         /* free distributed disk cache space */
         freeDisk();
      }

      flags &= ~CACHE_READY;

      ttlQ.rest();
      if (ttlQ != null) /* wakeup the cleaner thread */
         ttlQ.wakeup();

      if (cleanerThr != null) {
         /* join the cleaner thread, wait TJ_TIMEOUT msec. max */
         cleanerThr.join(TJ_TIMEOUT);
      }

      // stop the taskQueue
      asyncTaskQ.rest();
      /* wakeup the all waiting threads */
      if (asyncTaskQ != null) {
         asyncTaskQ.wakeupAll();
      }

      /* stop all thre from the thread pool */
      ThreadPool.term();

      /* close the network connection */
      if (distributed) {
         Net.close();
      }

      // now release local disk cache space
      if (diskPath != null) {
         removeLocalCache(new File(diskPath));
      }

      /* flush the log */
      if (logger != null) logger.flush();
      } catch (Exception e) {
         exceptionLog(MEM, e);
      }
      }
   }

   /** list all loaded cache objects
    *  @see CacheObjectInfo
    */
   static Hashtable listCacheRegions() {
      Hashtable h = new Hashtable();
      CacheObjectInfo co;

      for (Enumeration e = listCacheObjects(); e.hasMoreElements();) {
         co = (CacheObjectInfo)e.nextElement();
         if (!h.containsKey(co.region))
            h.put(co.region, co.region);
      }
      return h;
   }

   /** Invalidate the contents of all loaded regions
    */
   public static void globalInvalidate(boolean cluster) throws IOException, CacheException,
                                                               InterruptedException {
      CacheHandle clh = CacheHandleQ.getHandle();

      try {
         if (cluster) {
            if (distributed) {
               Message msg = new Message("invalidate", null, null, 0, false);
               Net.broadcast(new Task(Task.FLUSH, msg), clh, Channel.ATOMIC);
            }
         }

         for (Enumeration e = listCacheRegions().keys(); e.hasMoreElements();) {
            String name = (String)e.nextElement();
            clh.localInvalidate(name, name);
         }
      } finally {
         CacheHandleQ.releaseHandle(clh);
      }
      /* we can next force the JVM to call for a garbage collection */
      System.gc();
   }

   /** destroy the contents of all loaded regions */
   public static void globalDestroy(boolean cluster) throws IOException, CacheException,
                                                            InterruptedException {
      CacheHandle clh = CacheHandleQ.getHandle();

      try {
         if (cluster) {
            if (distributed) {
               Message msg = new Message("destroy", null, null, 0, false);
               Net.broadcast(new Task(Task.FLUSH, msg), clh, Channel.ATOMIC);
            }
         }

         for (Enumeration e = listCacheRegions().keys(); e.hasMoreElements();) {
            String name = (String)e.nextElement();
            clh.localDestroy(name, name);
         }
         /* the default region stays: locate it again, as init does */
         String defname = CacheAccess.getDefRegionName();
         clh.locateGroup(defname, defname, null);
         clh.setRegionNumber();
      } finally {
         CacheHandleQ.releaseHandle(clh);
      }
      /* we can now force the JVM to call for a garbage collection */
      System.gc();
   }

   /** check after the clean up interval has passed. */
   static boolean newInterval() {
      long now = System.currentTimeMillis();
     
		if (now - interval < intvllen) return false;
      interval = now;
      return true;
   }

   /** get next bucket number */
   static synchronized int getNextBucket() {
      int b = nextbuck;
      nextbuck = ++nextbuck % HASHSIZE;
      return b;
   }

   /** get of the new region number for this cache */
   static synchronized int getRegionNumber() {
      regionNumber ++;
      return regionNumber;
   }
   
   /** get our service state
    * @return integer with flags
    */
   static int getFlags() {
      return flags;
   }

   static int hashName (Object name) throws NullObjectNameException {
      if (name == null) throw new NullObjectNameException(EXP_NULLOBJNAM);
      return (name.hashCode()&0x7FFFFFFF);
   }

   public static String getVersion() {
      if (cAttr == null) {
         try {
            CacheAttributes ca = new CacheAttributes();
            return ca.version;
         } catch (CacheException ce) {
            return ce.getLocalizedMessage();
         }
      }
      return cAttr.version;
   }

   /** map the attribute flags to the object state bits */
   static long setFlags(Attributes attr) {
      long f = 0;
      if (attr.flags != 0) {
         if ((attr.flags & Attributes.DISTRIBUTE) != 0) f |= OBJECT_DISTRIBUTE;
         if ((attr.flags & Attributes.REPLY) != 0) f |= OBJECT_REPLY;
         if ((attr.flags & Attributes.SYNCHRONIZE) != 0) f |= OBJECT_SYNCUP;
         else if ((attr.flags & Attributes.SYNCHRONIZE_DEFAULT) != 0) f |= OBJECT_SYNCDEF;
         if ((attr.flags & Attributes.SPOOL) != 0) f |= OBJECT_DISKABLE;
         if ((attr.flags & Attributes.GROUP_TTL_DESTROY) != 0) f |= OBJECT_TTLDESTROY;
         if ((attr.flags & Attributes.ORIGINAL) != 0) f |= OBJECT_ORIGINAL;
         if ((attr.flags & Attributes.DISABLED) != 0) f |= OBJECT_DISABLED;
      }
      return f;
   }

   /** increase number of cached objects and occupied memory */
   static synchronized boolean incrCurCnt(Mdslot mdsl) {
      if (mdsl.wasCounted) return true;

      /* has some limits been reached? */
      if (curObjCnt > (int)(objectMax * HIGHWATER) ||
          curCacheSize > (long)(cacheMaxSize * HIGHWATER)) {

         ttlQ.wakeup(); /* wake up the cleaner thread */
      }

      if (!(curObjCnt < objectMax && (cacheMaxSize <= 0
                        || curCacheSize < cacheMaxSize))) return false;

      curObjCnt++;
      curCacheSize += mdsl.memSize;
      mdsl.wasCounted = true;
      return true;
   }

   /** decrease number of cached objects and occupied memory */
   static synchronized void decCurCnt(Mdslot mdsl) {
      if (mdsl.wasCounted) {
         curObjCnt--;
         curCacheSize -= mdsl.memSize;
         mdsl.wasCounted = false;
      }
   }

   /** cache cleanup
    * @param resetMaps <code>true</code> if dead bits have accumulated in hash maps
    */
   static void cleanCache(boolean resetMaps) {

      int limcnt = (int)(objectMax * HIGHWATER);
      long limsiz = (long)(cacheMaxSize * HIGHWATER);
      long limds = (long)(diskMaxSize * HIGHWATER);

      /* clear the timed out objects list first */
      for (int i = 0; i < HASHSIZE; i++) {
         hashtab[i].cleanTtl();
      }

      if (curObjCnt > limcnt || curCacheSize > limsiz) cleanMemoryCache();

      /* clean disk cache here?  */
      if (localDiskSize > limds || globalDiskSize > limds) cleanDiskCache();

      if (resetMaps) {
         /* reset distributed maps if necessary */
         for (int i = 0; i < HASHSIZE; i++) {
            hashtab[i].resetmaps();
         }
      }
   }

   /** memory cache only cleanup */
   static void cleanMemoryCache() {
      int lowcnt = (int)(objectMax * LOWWATER);
      long lowsiz = (long)(cacheMaxSize * LOWWATER);

      for (int bn = 0; bn < HASHSIZE && (curObjCnt > lowcnt ||
                                         curCacheSize > lowsiz); bn++) {
         int i = getNextBucket();
         hashtab[i].clean();
      }
   }

   /** local disk cache only cleanup */
   static void cleanDiskCache() {
      long lowsize = (long)(diskMaxSize * LOWWATER);
      long highsize = (long)(diskMaxSize * HIGHWATER);
      String[] list;
      synchronized (bootlock) {
         if ((flags & CACHE_READY) == 0) {
            return;
         }
         list = new File(diskPath).list();
         // update specific OCSID directory only
         for (int j = 0; j < list.length && (globalDiskSize > lowsize
                           || localDiskSize > lowsize); j++) {
            if (!list[j].equals(INFO_FILE) && !list[j].equals(FileLock.LOCK_NAME)) {
               hashtab[Integer.parseInt(list[j])].cleanLocalDisk();
            }
         }
         // update global disk cache if necessary
         if (globalDiskSize > highsize) {
            if (invalidationList != null && invalidationList.size() != 0) {
               freeDisk();
            }
            // again check
            if (globalDiskSize > highsize) {
               list = new File(globalDiskPath).list();
               for (int j = 0; j < list.length && globalDiskSize > lowsize; j++) {
                  if (!list[j].equals(INFO_FILE) && !list[j].equals(FileLock.LOCK_NAME)) {
                     hashtab[Integer.parseInt(list[j])].cleanGlobalDisk();
                  }
               }
            }
         }
      }
   }

   /** clean the idle objects from the memory cache*/
   static void cleanIdle() {
      /* go over all buckets ? */
      for (int i = 0; i < HASHSIZE; i++) {
         hashtab[i].cleanIdle();
      }
   }

   /** write our timestamp into disk info file
    * uid and time matters only for distributed disk cache */
   static void writeOurTimeStamp(boolean distributed) {
      long uid;
      long time;

      if (distributed) {
         uid = Net.getUid();
         time = Net.getTimeStamp();
      }
      else {
         uid = -1;
         time = System.currentTimeMillis();
      }
      synchronized (pfHdl) {
         try {
            // rewrite the time stamp field
            // this is the second part of the identification file
            pfHdl.seek(8);
            pfHdl.writeLong(uid);
            pfHdl.writeLong(time);
         } catch (IOException ie) {
            exceptionLog(MEM, ie);
         }
      }
   }

   /** detect cache died, maybe without notification */
   static void deathDetect() {

      if (distributed) {
         /* async, can't wait for very long */
         if (!lock.getLock("deathDetect",1)) return;
      } else {
         /* would try this one more time later */
         if (lock.exists()) return;
      }
      try {
         File diskRoot = new File(rootDiskPath);

         String[] dirList = diskRoot.list();

         long current = System.currentTimeMillis();

         for (int i = 0; i < dirList.length; i++) {
           File dir;
           /* our own cache, the distributed disk cache and the lock file must not be deleted */
           if (diskPath.indexOf(dirList[i]) != -1 ||
                        dirList[i].equals(GLOBAL_DISK_PATH) ||
                        dirList[i].equals(FileLock.LOCK_NAME))
               continue;
           dir = new File(diskRoot,dirList[i]);

           if (!dir.isDirectory()) continue;
           long lastUid = -1;
           long lastTime;
           long dsize = 0;
           boolean alive = true;
           RandomAccessFile rf = null;
           File inf = new File(dir, INFO_FILE);
           if (inf.exists()) {
              try {
                 rf = new RandomAccessFile(inf, "r");
                 dsize = rf.readLong();
                 lastUid = rf.readLong();
                 lastTime = rf.readLong();
              } catch (Exception ioe) {
                 exceptionLog(MEM, ioe);
                 lastUid = -1;
                 lastTime = inf.lastModified();
              }
           } else {
              lastTime = dir.lastModified();
           }
           if (shouldLog(CacheLogger.DEBUG))
             logger.log(MEM+"detecting dir="+dir+" t="+lastTime+
                        " uid="+lastUid+ " size="+dsize+" curtime="+current);
           if (lastUid != -1) {
              if (distributed && (!Net.isAlive(lastUid, lastTime))) {
                 try {
                    /* collect the invalidations left by the dead cache */
                    while (true) {
                       byte[] b = new byte[rf.readInt()];
                       rf.read(b);
                       ObjectInputStream oi = new ObjectInputStream(new ByteArrayInputStream(b));
                       DiskMessage m = (DiskMessage)oi.readObject();
                       invalidationList.addElement(m);
                    }
                 } catch (EOFException eof) {
                    if (shouldLog(CacheLogger.TRACE))
                       logger.log(MEM+"detected a dead distributed cache "+dir);
                    alive = false;
                 } catch (Exception re) {
                    /* the file is closed below and the next directories are still checked */
                    exceptionLog(MEM, re);
                 }
              }
           } else if (current - lastTime > detectInterval) {
              /* old, dead cache */
              if (shouldLog(CacheLogger.TRACE)) {
                 logger.log(MEM+"detected a dead local cache "+dir);
              }
              alive = false;
           }
           if (rf != null) rf.close();
           if (!alive) {
              removeAll(dir);
              if (distributed) {
                 updateGlobalDiskSize(dsize, false);
              }
           }
         }
      } catch (Exception e) {
         exceptionLog(MEM, e);
      } finally {
         if (distributed) {
            lock.releaseLock();
         }
      }
   }

   static void addInvalidation(Mdslot mdsl) {
      DiskMessage dm;
      dm = new DiskMessage(mdsl.name, mdsl.qualifier, mdsl.fileName,
                          mdsl.mdRecNum, mdsl.instNum, true);

      saveInvalidation(dm);
      invalidationList.addElement(dm);
   }

   private static void saveInvalidation(DiskMessage dm) {
      synchronized (pfHdl) {
         try {
            pfHdl.seek(pfHdl.length());
            ByteArrayOutputStream b = new ByteArrayOutputStream(0);
            ObjectOutputStream os = new ObjectOutputStream(b);
            os.writeObject(dm);
            byte[] bb = b.toByteArray();
            pfHdl.writeInt(bb.length);
            pfHdl.write(bb);
         } catch (Exception e) {
            exceptionLog(MEM, e);
         }
      }
   }

   /** free many disk objects which need to free
    *  the disk space by its map
    */
   static void freeDisk() {
      /* need a lock now ... */

      synchronized (GLOBAL_DISK_PATH) {
         CacheHandle hdl = null;

         try {
         hdl = CacheHandleQ.getHandle();
         DiskMessage m;
         int size = invalidationList.size();

         for (int j = 0; j < size; j++) {
            m = (DiskMessage)invalidationList.elementAt(j);

            /* the object may not be up to date: modified again */
            DiskMessage mm = new DiskMessage(m.name, m.qualifier,
                                             m.fileName, m.mdId, m.instNum, m.respond);
            /* skip objects which are still referenced */

            int c = hashName(mm.name);

            Bucket b = hashtab[c % HASHSIZE];

                if (b.checkObjectRef(mm)) continue;

                Net.broadcast(new Task(Task.DISKSEARCH, mm), hdl, Channel.ATOMIC);

            /* wait for all OK */
                hdl.resp.waitFor(8000);

                if (hdl.resp.retObj != null) continue;

                    b.freeDiskSlot(m.name, m.fileName, m.mdId, m.instNum + 1);

                invalidationList.removeElementAt(j);
                size--;
                j--;
         }
         } catch (Exception e) {
            exceptionLog(MEM, e);
         } finally {
            try {
               if (hdl != null) CacheHandleQ.releaseHandle(hdl);
            } catch (Exception ee) {
            }
         }
      }
   }

   /** identify the distributed disk leader */
   static boolean setDiskLeader(View oldView, View newView) {

      Vector members = newView.getMembers();

      Address leader = null;
      Address addr;
      int i=0,j;

      for (i=0,j = 0; j< members.size();j++) {
         addr = (Address)members.elementAt(j);
         byte[] packedId = (byte[])addr.getTag();
         if (packedId != null && arrayEquals(diskUid,packedId)) {
            leader = addr;
            break;
         }
      }

      if (j != members.size() && members.size() != 0) {
         i = 0;
         if (Net.getUid() == leader.getUid()) i = 1;

         if (i == 1) {
            if (shouldLog(CacheLogger.TRACE))
                        logger.log(MEM+"I am the disk leader: uid= "+ Net.getUid());
            if (!isDiskLeader) { isDiskLeader = true; return true; }
            if (members.size() == oldView.size()+1) return false;
            else return true;
         }
         isDiskLeader = false;
         return false;
      }

      logger.log(MEM+"FATAL: can't find the diskid in the view"+
                        ", size="+members.size());

      return false;
   }

   static boolean arrayEquals(byte[] a, byte[] b) {
      if (a.length != b.length) return false;
      int i = 0;
      for (i = 0; i < a.length && a[i] == b[i]; i++);
      if (i != a.length) return false;
      return true;
   }

  static void cleanLock() {
         if (shouldLog(CacheLogger.TRACE))
            logger.log(MEM+"cleaning file lock");
         FileLock.cleanLock(rootDiskPath);
         FileLock.cleanLock(globalDiskPath);
         String[] gl = new File(globalDiskPath).list();
         for (int j = 0; j < gl.length; j++) {
            if (!gl[j].equals(INFO_FILE) && !gl[j].equals(FileLock.LOCK_NAME)) {
               FileLock.cleanLock(globalDiskPath+File.separator+gl[j]);
            }
         }
  }

   /** remove a dead or the local cache */
   private static void removeLocalCache(File dir) {
      if (dir.exists() && dir.isDirectory()) {
         try {
            // unlock and close
            pfHdl.close();
            // remove stale files
            String[] stale = dir.list();
            if (stale != null) {
               for (int j = 0; j < stale.length; j++) {
                  removeAll(new File(dir, stale[j]));
               }
            }
            String[] fl = dir.list();

            int s = 0;
            if ((invalidationList != null && (s = invalidationList.size()) > 0) ||
                   fl.length > 0) {
               // repair the identification file
               pfHdl = new RandomAccessFile(diskPath + File.separator + INFO_FILE, "rw");
               // disk size field
               pfHdl.writeLong(0);
               writeOurTimeStamp(distributed);
               if (invalidationList != null) {
                  for (int j = 0; j < s; j++) {
                     saveInvalidation((DiskMessage)invalidationList.elementAt(j));
                  }
               }
               // close the identification file
               pfHdl.close();
            } else if (!dir.delete()) {
               logger.log(MEM+"can't delete file " + dir);
            }

           // we also must decrement distributed disk space usage
           if (distributed) {
                updateGlobalDiskSize(localDiskSize, false);
           }
         } catch (Exception e) {
             exceptionLog(MEM, e);
         }
      }
   }

   private static void removeAll(File file) {
      if (file.isDirectory()) {
         String[] fl = file.list();
         if (fl != null) {
            for (int j = 0; j < fl.length; j++) {
               removeAll(new File(file, fl[j]));
            }
         }
      }
      if (!file.delete()) {
             logger.log(MEM+"removeAll can't delete file " + file);
      }
   }

   /** update local disk space usage */
   static void updateLocalDiskSize(long size, boolean incr) throws DiskCacheException {
      if (size == 0) return;
      if (incr) {
         localDiskSize += size;
         if (localDiskSize > diskMaxSize*HIGHWATER) {
            if (shouldLog(CacheLogger.TRACE))
                logger.log(MEM+
                "local diskcache reach high water mark!!!, size="+localDiskSize);
            ttlQ.wakeup();
         }
      } else localDiskSize -= size;

      synchronized (pfHdl) {
         try {
            pfHdl.seek(0);
            pfHdl.writeLong(localDiskSize);
         } catch (Exception e) {
            throw DiskCache.diskExceptionHandler(e);
         }
      }
   }

   /** update distributed disk space usage */
   static void updateGlobalDiskSize(long size, boolean incr) throws DiskCacheException {
      if (size == 0) return;
      synchronized (diskSizeFileLock) {
         // do not block here
         if (!diskSizeFileLock.getLock("updateDiskSize",0)) {
               throw new DiskCacheException(EXP_DISKLOCK);
         }

         RandomAccessFile rf = null;
         try {
            File gf = new File(globalDiskPath+File.separator+INFO_FILE);
            rf = new RandomAccessFile(gf,"rw");
            globalDiskSize = rf.readLong();
            if (incr) {
               globalDiskSize += size;
               if (globalDiskSize > diskMaxSize*HIGHWATER) {
                  if (shouldLog(CacheLogger.TRACE))
                     logger.log(MEM+
                   "global diskcache reach high water mark!, size="+globalDiskSize);
                  ttlQ.wakeup();
               }
            } else globalDiskSize -= size;
            rf.seek(0); rf.writeLong(globalDiskSize); rf.close();
         } catch (Exception e) {
            throw DiskCache.diskExceptionHandler(e);
         } finally {
            try {
               if (rf != null) rf.close();
            } catch (IOException ce) {
            }
            diskSizeFileLock.releaseLock();
         }
      }
   }

   /////////////////////////
   //
   //  Diagnostics
   //
   /////////////////////////

   /** trace the key objects */
   public static void trace (String msg) {
      logger.log(msg);
   }

   /** dump Cache internals. */
   public static synchronized void dump() {
      trace("===" + cacheId + "@" + cacheAddress + ": " + "Start dumping Cache content===");

      Bucket bucket;
      for (int i = 0; i < HASHSIZE; i++) {
         bucket = hashtab[i];
         if (bucket != null) {
            bucket.dump();
         }
      }
      trace("======" + "End dumping Cache content======");
      logger.flush();
   }

   public static boolean isReady() {
      return ((flags & CACHE_READY) != 0);
   }

   public static boolean isDistributed() {
      return distributed;
   }

   static boolean isDistributedObject(Mdslot m) {
        return (distributed && ((m == null) ||
                                (m.state & OBJECT_DISTRIBUTE) != 0));
   }


   public static  Enumeration listCacheObjects() {
      return new ListEnumeration();
   }

   public static String dumpToString(String regionName) {

      StringBuffer sb = new StringBuffer(cacheId+"@"+cacheAddress+"\n");

      try {
         for (Enumeration e = listCacheObjects(regionName); e.hasMoreElements();) {
            CacheObjectInfo co = (CacheObjectInfo)e.nextElement();
            sb.append(co.region).append("|").append(co.name).append("|");
            sb.append(co.group).append("|").append(co.type).append("|");
            sb.append(co.expire).append("|").append(co.valid).append("|");
            sb.append(co.refcount).append("|");
            sb.append(co.accesses).append("");
            sb.append("\n");
         }
      } catch (Exception cle) {
         log(null, cle);
      }
      return sb.toString();
   }

   public static String getConfig() {
      StringBuffer sb = new StringBuffer(cacheId + "@" + cacheAddress + "\n");
      try {
         sb.append(cAttr.distribute);
         sb.append("|");
         sb.append(cAttr.version);
         sb.append("|");
         sb.append(cAttr.maxObjects);
         sb.append("|");
         sb.append(cAttr.maxSize);
         sb.append("|");
         sb.append(cAttr.diskSize);
         sb.append("|");
         sb.append(cAttr.diskPath);
         sb.append("|");
         sb.append(cAttr.cleanInterval);
         sb.append("|");
         sb.append(cAttr.logFileName);
         sb.append("|");
         sb.append(cAttr.logger);
         sb.append("|");
         sb.append(cAttr.logSeverity).append("|");
         sb.append("|");
         sb.append(cAttr.getAddrListString()).append("\n");
      } catch (Exception cle) {
         log("getConfig() error", cle);
         return (new String("cannot get configuration, see log for more info"));
      }
      return sb.toString();
   }

   public static  Enumeration listCacheObjects(String regionName) {
      return new ListEnumeration(regionName);
   }

   public static void log (String msg) {
      if (logger != null) logger.log(msg);
   }
   public static void log (String subsystem, Throwable t) {
      if (logger != null) logger.log(subsystem, t);
   }

   public static boolean shouldLog(int severity) {
      boolean flag = false;
      if(logger != null) {
        flag = logger.shouldLog(severity);
      }
      return flag;
   }

   /** log exceptions */
   static void exceptionLog(String ss, Exception e) {
      if (logger != null && logger.shouldLog(CacheLogger.ERROR)) {
         /* log exception only once */
         if (e instanceof CacheException) {
            if (((CacheException)e).logged()) return;
            else ((CacheException)e).setLogged();
         }
         logger.log(ss, e);
         logger.flush();
      }
   }

   // converts all exceptions to CacheException
   static CacheException exceptionHandler(Exception e) {
      exceptionLog(MEM, e);
      if (e instanceof CacheException) {
         return (CacheException)e;
      }

      CacheException ce = new CacheException(null, e); // base exception
      ce.setLogged();

      return ce;
   }

   // converts all exceptions to CacheException
   static CacheException exceptionHandler(String ss, Exception e) {
      exceptionLog(MEM, e);
      if (e instanceof CacheException) {
         ((CacheException)e).setInfoMsg(ss);
         return (CacheException)e;
      }

      CacheException ce = new CacheException(ss, e); // base exception
      ce.setLogged();

      return ce;
   }

   public static void setSeverity (int severity) {
      logger.setSeverity(severity);
      cAttr.logSeverity = severity;
   }

   public static synchronized long getSeqId() {
      return ++seqId;
   }
}
