package oracle.ias.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.Random;

class DiskCache {

  private static final String METADATA = "1";

  private static final String DATA = "2";

  private static final String IDX = "3";

  private static final String OVERFLOW = "4";

  private static final char MD_DISKONLY = 'D';

  private static final char MD_MEMORY = 'M';

  private static final char MD_STREAM = 'S';

  private static final char MD_INVALID = 'I';

  private static final char MD_FREE = 'F';

  private static final char MD_LOADING = 'A';

  private static final char MD_USEOV = 'O';

  private static final char MD_LOCALNAME = 'N';

  /**
   * Field terminator. Digit bytes are at most MASK (63), so they can never be mistaken for it.
   */
  private static final char SP = (char)127;

  private static final int BASE = 6;

  private static final int MASK = 63;

  private static final int RECORDSIZE = 256;

  private static final int REC_PER_BUF = 8;

  private static final int LOCK_RETRY = 1000;

  // metadata fields
  String qualifier;

  Object name;

  long timeToLive;

  long ttlInterval;

  int idleTime;

  long version;

  long flags;

  String fileName;

  String path;

  int mdRecNum;

  int instNum;

  long fileSize;

  long storType;

  private FileLock lock;

  private String mdFile;

  private RandomAccessFile mdFileHdl;

  private String ovFile;

  private RandomAccessFile ovFileHdl;

  private DiskCacheIdx idx;

  private String bucketPath;

  private File bucketDir;

  private File objectDir;

  private byte[] buffer;

  private byte[] bigBuf;

  private byte[] smallBuf;

  private byte[] ovBuf;

  private int bufPtr;

  private long seekPtr;

  private int recCount;

  private int currRec;

  private int ovPtr;

  private char status;

  private int buckNum;

  private Bucket bucket;

  DiskCache(String diskdir, int bucketnum)
  {
    this(diskdir, bucketnum, false);
  }

  /**
   * With isDump the bucket is not looked up and stays null, so only the dump paths may be used.
   * Outside dump mode only diskdir itself is created here, and mkdir needs its parent; the bucket
   * and data directories come from the mkdirs calls in each operation.
   */
  DiskCache(String diskdir, int bucketnum, boolean isDump)
  {
    String num = String.valueOf(bucketnum);
    buckNum = bucketnum;
    bucketPath = diskdir;
    if (!isDump)
    {
      bucket = CacheInternal.hashtab[bucketnum];
    }
    // bucketDir is for operations on directory
    bucketDir = new File(bucketPath);
    // make the appropriate directories, if needed
    if (!isDump && !bucketDir.exists()) bucketDir.mkdir();
    // Layout under diskdir/bucketnum: METADATA file, DATA directory of object files, IDX index and
    // OVERFLOW file.
    bucketPath = bucketPath + File.separator + num;
    bucketDir = new File(bucketPath);
    objectDir = new File(bucketPath, DATA);
    ovFile =  bucketPath + File.separator + OVERFLOW;
    mdFile = bucketPath + File.separator + METADATA;

    // the following is for the bucket metadata
    lock = new FileLock(bucketPath, isLocal());
    // store the path for later
    path = objectDir.getPath();
  }

  private boolean isLocal()
  {
    // A path containing "global" marks a shared bucket; this is passed to FileLock and gates
    // growDiskMaps.
    return (bucketPath.indexOf(CacheInternal.GLOBAL_DISK_PATH) == -1);
  }

  boolean available()
  {
    return bucketDir.exists();
  }

  long checkDisk(Mdslot mdslot) throws DiskCacheException
  {
    boolean update = false;
    boolean foundSlot = false;
    int freeRec = 0;
    // Result codes: OBJECT_NEEDLOAD not on disk, OBJECT_LOADING still loading, OBJECT_LOADED on
    // disk.
    long result = CacheInternal.OBJECT_NEEDLOAD;   // not found on disk

    if (!bucketDir.exists()) objectDir.mkdirs();
    if (! lock.getLock("checkDisk", LOCK_RETRY))
        throw new DiskCacheException(CacheInternal.EXP_DISKLOCK);
    try
    {
      // Each operation takes the bucket lock, opens the index lazily and the metadata file anew,
      // and closes them in finally.
      if (idx == null) idx = new DiskCacheIdx(bucketPath, IDX, buckNum);
      // also open the metadata file
      mdFileHdl = new RandomAccessFile(mdFile, "rw");
      if (((mdslot.state & CacheInternal.OBJECT_ONDISK) != 0) &&  // avoid this if we don't need it
          (getRecord(mdslot.mdRecNum)))      // check that slot to begin with (for local only)
      {
        if (status == MD_LOADING)
        {
          foundSlot = true;
          result = CacheInternal.OBJECT_LOADING;   // still loading
        }
        else
        {
          foundSlot = true;
          result = CacheInternal.OBJECT_LOADED;   // file on disk
        }
        if (CacheInternal.shouldLog(CacheLogger.TRACE))
        {
          CacheInternal.logger.log(CacheInternal.DISK+"checkDisk: slot on disk"+", ret="+result);
        }
      }
      else if (idx.updateNeeded())   // check for record updates on other instances
      {
        int slot = 0;

        while ((slot = idx.findNextUpdate(slot)) >= 0)
        {
          // getRecord fills this object's fields before bucket.updateDisk runs for each
          // non-loading record other than the one looked up.
          if (getRecord(slot))   // need to get the record since we may remove it
          {
            if ((!foundSlot) &&   // if we haven't found the record already, check it
                (qualifier.equals(mdslot.qualifier)) &&
                (name.equals(mdslot.name)))
            {
              if (status == MD_LOADING)
              { // the object is still loading
                result = CacheInternal.OBJECT_LOADING;
              }
              else
              {
                result = CacheInternal.OBJECT_LOADED;
              }
              foundSlot = true;
              // copy the values from the disk cache into the mdslot
              mdslot.fileName = new String(fileName);
              mdslot.path = path;
              mdslot.timeToLive = timeToLive;
              mdslot.ttlInterval = ttlInterval;
              mdslot.idleTime = idleTime;
              mdslot.version = version;
              mdslot.instNum = instNum;
              mdslot.mdRecNum = mdRecNum;
              mdslot.fileSize = fileSize;
              // set up the state
              mdslot.state = 0L;
              if (flags != 0)
                mdslot.state |= (flags | CacheInternal.OBJECT_ATTRSET);
              // 0x110 and the storage type from the status char are always set; a disk-only object
              // also gets its full file path as the object and OBJECT_LOADED.
              mdslot.state |= (0x110L | storType);
              if ((mdslot.state & CacheInternal.OBJECT_DISKONLY) != 0)
              {
                mdslot.object = path + File.separator + fileName;
                mdslot.state |= CacheInternal.OBJECT_LOADED;
              }
            }
            else if (status != MD_LOADING) // else leave this one alone
            {
              bucket.updateDisk();
            }
          }
          slot++;
        }
      }
      if (!foundSlot)   // if we still haven't found it, generate a filename and add the md record
      {
        // generate a unique fileName
        generateName(mdslot.extension);
        // add a line to the record - let memory cache know file is loading
        int recn = idx.findFree(0);
        // The index only suggests a free slot; the record's own status confirms it. readStatus
        // also loads that record's previous instance number into instNum, so incrInst below
        // continues from it.
        while (readStatus(recn) != MD_FREE)
        {
          recn = idx.findFree(recn + 1);
        }
        // Shared buckets grow the bucket's disk maps to the index length before the new record is
        // written.
        if (!isLocal())
        {
          bucket.growDiskMaps(idx.length());
        }
        instNum = idx.incrInst(instNum);
        mdslot.mdRecNum = recn;
        mdslot.instNum = instNum;
        mdslot.fileName = new String(fileName);
        mdslot.path = path;
        // The record is written as loading first so other callers find the name taken and get 4
        // until updateSlot writes a final status.
        writeMetadata(recn, MD_LOADING, mdslot);
        idx.writeHeader(recn, instNum);
      }
      return result;
    }
    catch (Exception e)
    {
      throw diskExceptionHandler(e);
    }
    finally
    {
      mdClose();
      lock.releaseLock();
    }
  }

  void updateSlot(Mdslot mdslot) throws DiskCacheException
  {
    if (!bucketDir.exists()) objectDir.mkdirs();
    if (! lock.getLock("updateSlot", LOCK_RETRY))
        throw new DiskCacheException(CacheInternal.EXP_DISKLOCK);
    try
    {
      if (idx == null) idx = new DiskCacheIdx(bucketPath, IDX, buckNum);
      // also open the metadata file
      mdFileHdl = new RandomAccessFile(mdFile, "rw");
      // The instance number is bumped on every update so the index header shows other instances
      // that this record changed.
      instNum = idx.incrInst(instNum);
      mdslot.instNum = instNum;
      // get fileSize
      mdslot.fileSize = (new File(mdslot.path, mdslot.fileName)).length();
      // write this slot out
      if ((mdslot.state & CacheInternal.OBJECT_VALID) == 0)   // object is invalid
      {
        writeMetadata(mdslot.mdRecNum, MD_INVALID, mdslot);
      }
      else if ((mdslot.state & CacheInternal.OBJECT_DISKONLY) != 0)
      {
        writeMetadata(mdslot.mdRecNum, MD_DISKONLY, mdslot);
      }
      else if ((mdslot.state & CacheInternal.OBJECT_STREAM) != 0)
      {
        writeMetadata(mdslot.mdRecNum, MD_STREAM, mdslot);
      }
      else
      {
        writeMetadata(mdslot.mdRecNum, MD_MEMORY, mdslot);
      }
      idx.writeHeader(mdslot.mdRecNum, instNum);
    }
    catch (Exception e)
    {
      throw diskExceptionHandler(e);
    }
    finally
    {
      mdClose();
      lock.releaseLock();
    }
  }


  void invalidate(Mdslot mdslot) throws DiskCacheException
  {
    if (!bucketDir.exists()) objectDir.mkdirs();
    if (! lock.getLock("invalidate", LOCK_RETRY))
        throw new DiskCacheException(CacheInternal.EXP_DISKLOCK);

    try
    {
      if (idx == null) idx = new DiskCacheIdx(bucketPath, IDX, buckNum);
      // also open the metadata file
      mdFileHdl = new RandomAccessFile(mdFile, "rw");
      // check for updates
      checkForUpdates(false);
      readStatus(mdslot.mdRecNum);
      // The instance number check keeps a caller from invalidating a newer object that has since
      // taken over this record.
      if ((status != MD_LOADING) &&    // the slot is not being loaded
          (mdslot.instNum == instNum)) // the entry on disk is the one we want to throw out
      {
        // Only the first 8 bytes carry data: status, MD_LOCALNAME, a 3-digit instance number with
        // SP, and version 0 with SP. The remaining ten bytes are zero and anything past byte 18 is
        // left as it was, which readRecord never reaches for MD_INVALID.
        byte[] buf = new byte[18];
        instNum = idx.incrInst(instNum);
        mdslot.instNum = instNum;
        // update the record - set status to invalid
        int bufptr = 0;
        bufptr = charToByte(buf, bufptr, MD_INVALID);
        bufptr = charToByte(buf, bufptr, MD_LOCALNAME);
        bufptr = longToByte(buf, bufptr, instNum, 3);
        longToByte(buf, bufptr, 0);
        // write out the record
        mdFileHdl.seek(mdslot.mdRecNum * RECORDSIZE);
        mdFileHdl.write(buf);
        idx.writeHeader(mdslot.mdRecNum, instNum);
      }
    }
    catch (Exception e)
    {
      throw diskExceptionHandler(e);
    }
    finally
    {
      mdClose();
      lock.releaseLock();
    }
  }



  /**
   * dataFile is the data file's name under path; the slot itself is identified by record number
   * and instance.
   */
  long freeSlot(Object objName, String dataFile, int mdrecno, int instance) throws DiskCacheException
  {
    long freedSpace = 0;

    if (!bucketDir.exists()) objectDir.mkdirs();
    if (! lock.getLock("freeSlot", LOCK_RETRY))
        throw new DiskCacheException(CacheInternal.EXP_DISKLOCK);
    try
    {
      if (idx == null) idx = new DiskCacheIdx(bucketPath, IDX, buckNum);
      // also open the metadata file
      mdFileHdl = new RandomAccessFile(mdFile, "rw");
      // check for updates
      checkForUpdates(false);
      readStatus(mdrecno);
      // Freed only if still invalid and the same instance; a record reloaded in between is left
      // alone.
      if ((status == MD_INVALID) &&     // check that the object is still invalid
          (instance == instNum))        // and that it's the same object
      {
        byte[] buf = new byte[18];

        // update the instNum because we're going to free up the slot
        instNum = idx.incrInst(instNum);
        int bufptr = 0;
        bufptr = charToByte(buf, bufptr, MD_FREE);
        bufptr = charToByte(buf, bufptr, MD_LOCALNAME);
        bufptr = longToByte(buf, bufptr, instNum, 3);
        longToByte(buf, bufptr, 0);
        mdFileHdl.seek(mdrecno * RECORDSIZE);
        mdFileHdl.write(buf);
        // The record keeps the incremented instance number, so the next incrInst on this slot
        // continues from it, while the index header is reset to 0.
        instNum = 0;
        idx.writeHeader(mdrecno, instNum);
        // now do this one to remove the data from the disk
        File file = new File(path + File.separator + dataFile);
        // get size before deleting
        freedSpace = file.length();
        // The metadata is already free here; a failed delete is only logged, and freedSpace still
        // holds the length read before it (0 if the file was missing).
        if (! file.delete())
        {
          CacheInternal.logger.log(CacheInternal.DISK+"freeSlot failed to delete "+file);
        }
      }
      else
      { // log the fact that we tried to delete the file but couldn't
        if (CacheInternal.shouldLog(CacheLogger.TRACE))
        {
          CacheInternal.logger.log(CacheInternal.DISK+"freeSlot: invalid state"+
                                   ", status="+status+
                                   " inst="+instance+
                                   " instNum="+instNum);
        }
      }
    }
    catch (Exception e)
    {
      throw diskExceptionHandler(e);
    }
    finally
    {
      mdClose();
      lock.releaseLock();
    }
    return freedSpace;
  }

  void checkForUpdates() throws DiskCacheException
  {
    checkForUpdates(true);
  }

  /**
   * With lockit false the caller must already hold the lock and have opened idx and mdFileHdl;
   * nothing is opened or closed here.
   */
  void checkForUpdates(boolean lockit) throws DiskCacheException
  {
    if (lockit)
    {
      if (!bucketDir.exists()) objectDir.mkdirs();
      if (! lock.getLock("checkForUpdates", LOCK_RETRY))
          throw new DiskCacheException(CacheInternal.EXP_DISKLOCK);
    }
    int recn = 0;
    try
    {
      if (lockit)
      {
        if (idx == null) idx = new DiskCacheIdx(bucketPath, IDX, buckNum);
        // also open the metadata file
        mdFileHdl = new RandomAccessFile(mdFile, "rw");
      }
      if ((idx != null) && (idx.updateNeeded()))   // check for record updates on other instances
      {
        while ((recn = idx.findNextUpdate(recn)) >= 0)
        {
          if ((getRecord(recn)) &&    // need to get the record since we may remove it
              (status != MD_LOADING))
          {
            bucket.updateDisk();
          }
          recn++;
        }
      }
    }
    catch (Exception e)
    {
      throw diskExceptionHandler(e);
    }
    finally
    {
      if (lockit)
      {
        lock.releaseLock();
        mdClose();
      }
    }
  }

  // methods for reading records
  private boolean getRecord(int slotnum) throws DiskCacheException
  {
    try
    {
      getRec(slotnum);
      return (readRecord());
    }
    catch (Exception e)
    {
      throw diskExceptionHandler(e);
    }
  }

  private boolean readRecord() throws IOException
  {
    long overflow = 0;

    status = getNextChar();
    char lname = getNextChar();
    instNum = (int)getNextNum();
    version = getNextNum();
    // Status maps back to the same state bits updateSlot tests when choosing it, e.g. MD_DISKONLY
    // to OBJECT_DISKONLY and MD_STREAM to OBJECT_STREAM. Free and invalid records stop here, so
    // only their first fields need to be valid.
    switch (status)
    {
      case MD_DISKONLY:
      storType = CacheInternal.OBJECT_DISKONLY; break;
      case MD_STREAM:
      storType = CacheInternal.OBJECT_STREAM; break;
      case MD_MEMORY:
      storType = CacheInternal.OBJECT_MEMORY; break;
      case MD_LOADING:
      storType = CacheInternal.OBJECT_REMOTELOAD; break;
      case MD_FREE:
      case MD_INVALID:
      return false;
    }
    int qualLength = (int)getNextNum();
    int objectLength = (int)getNextNum();
    int fnameLength = (int)getNextNum();
    timeToLive = getNextNum();
    ttlInterval = getNextNum();
    idleTime = (int)getNextNum();
    flags = getNextNum();
    fileSize = getNextNum();
    mdRecNum = (int)getNextNum();
    fileName = getNextString(fnameLength);
    if (lname == MD_USEOV)
    {
      int olen = qualLength + objectLength;
      overflow = getNextNum();
      ovBuf = new byte[olen];
      ovPtr = 0;
      if (ovFileHdl == null) ovFileHdl = new RandomAccessFile(ovFile, "rw");
      ovFileHdl.seek(overflow);
      ovFileHdl.read(ovBuf, 0, olen);
      qualifier = getNextOString(qualLength);
      name = getNextOObject(objectLength);
    }
    else
    {
      qualifier = getNextString(qualLength);
      name = getNextObject(objectLength);
    }
    return true;
  }

  private String getNextOString(int len)
  {
    String str = new String(ovBuf, ovPtr, len);
    ovPtr +=len;
    return str;
  }

  private String getNextString(int len)
  {
    String str = new String(buffer, bufPtr, len);
    bufPtr +=len;
    return str;
  }

  private Object getNextOObject(int len) throws IOException
  {
    Object object = null;

    try
    {
      ByteArrayInputStream bas = new ByteArrayInputStream(ovBuf, ovPtr, len);
      ObjectInputStream ois = new ObjectInputStream(bas);
      object = ois.readObject();
      // The pointer advances only when the object was read; on ClassNotFoundException the name is
      // null.
      ovPtr += len;
    }
    catch (ClassNotFoundException e)
    {
      CacheInternal.exceptionLog(CacheInternal.DISK, e);
    }
    return object;
  }

  private Object getNextObject(int len) throws IOException
  {
    Object object = null;

    try
    {
      ByteArrayInputStream bas = new ByteArrayInputStream(buffer, bufPtr, len);
      ObjectInputStream ois = new ObjectInputStream(bas);
      object = ois.readObject();
      bufPtr +=len;
    }
    catch (ClassNotFoundException e)
    {
      CacheInternal.exceptionLog(CacheInternal.DISK, e);
    }
    return object;
  }

  private char getNextChar()
  {
    char field = (char)buffer[bufPtr];
    bufPtr++;
    return field;
  }

  /**
   * Decodes one variable-length field: base-64 digits, most significant first, each byte 0..63,
   * ended by SP. The first byte is taken without checking for SP, so every field has at least one
   * digit. Example: bytes 2, 2, 127 give 2*64 + 2 = 130.
   */
  private long getNextNum()
  {
    long field;
    long value = (long)buffer[bufPtr++];
    while ((field = (long)buffer[bufPtr++]) != SP)
    {
      value = (value << BASE) + field;
    }
    return value;
  }

  /**
   * Read pointers are reset with their handles; close errors are ignored so callers' finally
   * blocks still reach releaseLock.
   */
  private void mdClose()
  {
    try
    {
      if (mdFileHdl != null)
      {
        mdFileHdl.close();
        mdFileHdl = null;
        bufPtr = 0;
      }
      if (ovFileHdl != null)
      {
        ovFileHdl.close();
        ovFileHdl = null;
        ovPtr = 0;
      }
      idx.close();
    }
    catch (Exception e)
    {}
  }

  // dump support
  private boolean getNextRec() throws IOException
  {
    // Records are fetched eight at a time (2048 bytes). With currRec and recCount both 0 the first
    // call reads a block; a trailing partial record is dropped by the division.
    if (bigBuf == null)
    {
      // allocate a buffer of REC_PER_BUF records at a time
      bigBuf = new byte[REC_PER_BUF*RECORDSIZE];
    }
    buffer = bigBuf;
    if (++currRec < recCount)
    {
      bufPtr = currRec * RECORDSIZE;
      return true;
    }
    else
    {
      if (seekPtr >=  mdFileHdl.length()) {
        // Dropping bigBuf ends the scan; dump resets seekPtr and the counters so the next scan
        // starts at offset 0.
        bigBuf = null;
        return false;
      }
      else
      {
        mdFileHdl.seek(seekPtr);
        int rlen = mdFileHdl.read(bigBuf, 0, bigBuf.length);
        recCount = rlen/RECORDSIZE;
        seekPtr += rlen;
        bufPtr = 0;
        currRec = 0;
        return true;
      }
    }
  }

  /**
   * A record past the end of the file reads as free. The seek offset is int arithmetic, so record
   * numbers must stay below 8388608 (2^31 / 256).
   */
  private void getRec(int recnum) throws IOException
  {
    if (smallBuf == null)
    {
      smallBuf = new byte[RECORDSIZE];
    }
    buffer = smallBuf;
    mdFileHdl.seek(recnum * RECORDSIZE);
    if (mdFileHdl.read(buffer, 0, RECORDSIZE) == -1)
    {
      // there's no data here - initialize the record as free
      initRec(buffer);
    }
    bufPtr = 0;
  }

  private void initRec(byte[] rec)
  {
    int bufptr = 0;
    bufptr = charToByte(rec, bufptr, MD_FREE);
    bufptr = charToByte(rec, bufptr, MD_LOCALNAME);
    bufptr = longToByte(rec, bufptr, 0, 3);
    longToByte(rec, bufptr, 0);
  }

  // methods for writing records
  private void writeMetadata(int mdrecno, char status,
                             Mdslot mdslot) throws IOException
  {
    int bufptr = 0;
    byte[] buf = new byte[RECORDSIZE];
    byte[] qualByte = mdslot.qualifier.getBytes();
    int qualLen = qualByte.length;
    byte[] fnameByte = mdslot.fileName.getBytes();
    int fnameLen = fnameByte.length;
    byte[] objByte = objectToByte(mdslot.name);
    int objLen = objByte.length;

    long filePtr = mdrecno * RECORDSIZE;
    bufptr = charToByte(buf, bufptr, status);
    // startPtr marks the name-location byte so it can be switched from MD_LOCALNAME to MD_USEOV
    // once the record is known not to fit.
    int startPtr = bufptr;
    bufptr = charToByte(buf, bufptr, MD_LOCALNAME);
    bufptr = longToByte(buf, bufptr, mdslot.instNum, 3);
    bufptr = longToByte(buf, bufptr, mdslot.version);
    bufptr = longToByte(buf, bufptr, qualLen);
    bufptr = longToByte(buf, bufptr, objLen);
    bufptr = longToByte(buf, bufptr, fnameLen);
    bufptr = longToByte(buf, bufptr, mdslot.timeToLive);
    bufptr = longToByte(buf, bufptr, mdslot.ttlInterval);
    bufptr = longToByte(buf, bufptr, mdslot.idleTime);
    // Only the state bits in 0x2532a00 are stored as flags; the storage-type bits are rebuilt from
    // the status char on read.
    bufptr = longToByte(buf,bufptr, mdslot.state & 0x2532a00L);
    bufptr = longToByte(buf, bufptr, mdslot.fileSize);
    bufptr = longToByte(buf, bufptr, mdrecno);
    bufptr = byteToByte(buf, bufptr, fnameByte);

    mdFileHdl.seek(filePtr);
    int total = qualLen + objLen;
    // The space check comes after the filename, so qualifier and serialized name must both fit in
    // what is left of the 256 bytes, or both go to the overflow file, where readRecord expects
    // them back to back, qualifier first.
    if (total > (RECORDSIZE - bufptr)) {
      // qualifier and name don't fit - write them to the overflow file
      charToByte(buf, startPtr, MD_USEOV);
      // check first if we already used the overflow existing value of mdslot.overFlow
      if ((status == MD_LOADING) || (mdslot.overFlow  == -1))
      {
        // A loading record always appends, since any earlier offset belonged to a previous object
        // in this slot. Otherwise an existing offset is reused as is, which assumes the qualifier
        // and name bytes have not changed.
        byte[] ovBuf = new byte[total];
        int buflen = 0;
        buflen = byteToByte(ovBuf, buflen, qualByte);
        buflen = byteToByte(ovBuf, buflen, objByte);
        if (ovFileHdl == null) ovFileHdl = new RandomAccessFile(ovFile, "rw");
        mdslot.overFlow = ovFileHdl.length();
        ovFileHdl.seek(mdslot.overFlow);
        ovFileHdl.write(ovBuf);
      }
      longToByte(buf, bufptr, mdslot.overFlow);
    }
    else
    {
      bufptr = byteToByte(buf, bufptr, qualByte);
      bufptr = byteToByte(buf, bufptr, objByte);
      // -1 records that this slot keeps qualifier and name in-record, which forces a fresh append
      // if it later overflows.
      mdslot.overFlow = -1;
    }
    mdFileHdl.write(buf);
  }

  private void generateName(String suffix)
  {
    File objectDir= new File(bucketPath, DATA);
    Random rnd = new Random(System.currentTimeMillis());
    String rndname = null;

    do
    {
      // Masked to a non-negative number and retried until no such file exists in the data
      // directory. The file is not created here; the name is held only by the loading record
      // written under the lock.
      rndname = String.valueOf(rnd.nextInt() & 0x7FFFFFFF);
      if (suffix != null) rndname = rndname + suffix;
    }
    while (new File(objectDir, rndname).exists()) ;
    fileName = rndname;
  }

  /**
   * Fixed-width form: always exactly minlen digits, zero padded on the left, then SP, so the field
   * has a known size. Higher digits are dropped, so with minlen 3 only values below 262144
   * round-trip. Example: 130 with minlen 3 gives 0, 2, 2, 127.
   */
  static int longToByte(byte[] buf, int bufptr, long value, int minlen)
  {
    long rem = value;
    int minend = bufptr+minlen;
    int end = bufptr = minend - 1;
    for (int i = minlen; i > 0; i--)
    {
      if (rem > 0)
      {
        buf[bufptr--] = (byte)(rem & MASK);
        rem >>=BASE;
      }
      else {
        buf[bufptr--] = (byte)0;
      }
    }
    buf[++end] = SP;
    return end+1;
  }

  /**
   * One mask per 6-bit group; 11 groups cover all 64 bits. From the sixth entry on, MASK is
   * widened to long first, because 63 << 30 would overflow an int.
   */
  static final long[] l2bMask = {MASK,
                                  MASK<<BASE, MASK<<BASE*2, MASK<<BASE*3,
                                  MASK<<BASE*4, (long)MASK<<BASE*5, (long)MASK<<BASE*6,
                                  (long)MASK<<BASE*7, (long)MASK<<BASE*8, (long)MASK<<BASE*9,
                                  (long)MASK<<BASE*10
                                  };

  /**
   * Writes value with as few 6-bit digits as it needs, then SP, and returns the index after SP.
   * Example: 130 has its highest nonzero group at index 1, so it is written as 2, 2, 127, three
   * bytes in all; 0 still takes one digit.
   */
  private int longToByte(byte[] buf, int bufptr, long value)
  {
    int len = l2bMask.length;
    int i = len;

    // first find the most significant byte
    while ((i > 0) && ((value & l2bMask[--i]) == 0)) ;

    bufptr += i+1;
    int bfp = bufptr++;
    buf[bfp--] = SP;

    // now store the bytes
    do
    {
      buf[bfp--] = (byte)(value & MASK);
      value >>=BASE;
    }
    while (value > 0);
    return bufptr;
  }

  private byte[] objectToByte(Object object) throws IOException
  {
    ByteArrayOutputStream bao = new ByteArrayOutputStream(0);
    ObjectOutputStream oos = new ObjectOutputStream(bao);
    oos.writeObject(object);
    return bao.toByteArray();
  }

  private int charToByte(byte[] buf, int bufptr, char ch)
  {
    buf[bufptr++] = (byte)ch;
    return bufptr;
  }

  private int byteToByte(byte[] buf, int bufptr, byte[] src)
  {
    System.arraycopy(src, 0, buf, bufptr, src.length);
    return bufptr + src.length;
  }

  private char readStatus(int mdrecno) throws IOException
  {
    getRec(mdrecno);
    status = getNextChar();
    char lname = getNextChar();
    instNum = (int)getNextNum();
    return status;
  }

  boolean isValid()
  {
    return ((status != MD_INVALID) && (status != MD_FREE));
  }

  boolean isLoading()
  {
    return (status == MD_LOADING);
  }

  static DiskCacheException diskExceptionHandler(Exception e)
  {
    CacheInternal.exceptionLog(CacheInternal.DISK,e);
    // A DiskCacheException passes through unchanged; anything else is wrapped and marked as
    // already logged.
    if (e instanceof DiskCacheException)
    {
      return (DiskCacheException)e;
    }
    DiskCacheException dex = new DiskCacheException(e.toString(), e);
    dex.setLogged();
    return dex;
  }

  /**
   * dump utility.
   */
  void dump(int bucket)
  {
    if (idx != null)
    {
      CacheInternal.trace("<<< Bucket " + bucket + " Disk Index >>>");
      idx.dumpIndex();
    }
    String diskentry;
    if (!(diskentry = dump()).equals("")) CacheInternal.trace("<<< Bucket " + bucket + " Disk metadata >>>" + diskentry);
  }

  String dump()
  {
    StringBuffer diskCacheContents = new StringBuffer();

    try
    {
      if (!bucketDir.exists())
        // don't make directories during a dump use
        // DiskCache(diskdir, bucket, true) for dump operations
        return "";
      if (idx == null)
        idx = new DiskCacheIdx(bucketPath, IDX, buckNum);
      // open the metadata file
      mdFileHdl = new RandomAccessFile(mdFile, "rw");
      // look at each record
      while(getNextRec())
      {
        if (readRecord()) diskCacheContents.append(this.toString());
      }
      return diskCacheContents.toString();
    }
    catch (Exception e)
    {
      return diskCacheContents.toString();
    }
    finally
    {
      mdClose();
      currRec = 0;
      recCount = 0;
      seekPtr = 0;
    }
  }

  public String toString()
  {
    String s = "\n"
      + " Qualifier=" + qualifier
      + " Name=" + name
      + " FileName=" + fileName
      + " Path=" + path
      + " Record Number=" + mdRecNum
      + " Instance Number=" + instNum
      + " TimeToLive=" + timeToLive
      + " FileSize=" + fileSize
      + " Status=" + status
      + " Storage Type=" + storType;
    return s;
  }

  public static void main(String[] args) throws Exception
  {
    // args[0] is the disk directory, args[1] the bucket number; dump mode creates no directories.
    int bucketnum = Integer.parseInt(args[1]);
    DiskCache dCache = new DiskCache(args[0],bucketnum,true);
    System.err.println("dumping diskcache: "+dCache.dump());
    if (dCache.idx != null)
    {
      dCache.idx.printIndex();
    }
  }
}
