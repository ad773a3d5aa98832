/*
 * Guards a directory across JVMs by making a subdirectory named "_lock_" inside it. File.mkdir
 * succeeds for only one caller while that directory is absent, and the winner then adds an owner
 * entry named from Net.getUid and Net.getTimeStamp joined by '_'. getLock repeats createLockFile
 * with 50 ms pauses, and releaseLock removes the owner entry and then the lock through deleteLock.
 * The static cleanLock reads the owner entry, parses the numbers on either side of '_', and
 * removes the lock when Net.isAlive reports the holder gone. With local set, getLock and
 * releaseLock do nothing.
 */
package oracle.ias.cache;

import java.io.File;

class FileLock {

  static final String LOCK_NAME = "_lock_";

  private static final int WAIT_TIME = 50;   // in ms
  private static final int DEFAULT_RETRY = 1000;
  private static final int READ_RETRY = 100;
  private static final char SEPARATOR = '_';

  private File lock;
  /**
   * Set on each createLockFile attempt, so after a successful getLock it names the entry that
   * releaseLock must delete.
   */
  private File owner;

  /**
   * Once true, getLock returns without creating anything; releaseLock sets it back to false.
   */
  private boolean locked = false;
  private boolean local;

  /**
   * @param dir directory for the lock
   * @param is_local true: does not lock the file across multiple JVMs
   */
  FileLock(String dir, boolean is_local) {
    this.local = is_local;
    lock = new File(dir, LOCK_NAME);
  }

  /**
   * Removes the lock in the directory if the process holding it is no longer alive.
   *
   * @param dir directory for the lock
   */
  static void cleanLock(String dir) {
    File lock = new File(dir, LOCK_NAME);
    long pid = -1;
    long uid = -1;
    int sep;
    boolean hasTried = false;
    String[] names=null;

    if (CacheInternal.shouldLog(CacheLogger.DEBUG))
      CacheInternal.logger.log("[OCS4J:Disk] FileLock cleaning " + lock);

    int   retry = 0;
    // The lock directory is made before its owner entry, so an empty listing may mean creation is
    // still under way; reread up to READ_RETRY times, 10 ms apart. If the lock vanishes, hasTried
    // is false and the loop ends.
    while ((hasTried = lock.exists()) && (retry < READ_RETRY)) {
      try {
        names = lock.list();
        if (names != null && names.length != 0)
          break;
        Thread.sleep(10);
      } catch(Exception exc) {
        try { Thread.sleep(10); } catch(Exception e) {}
      }
      retry++;
    }
    if (!hasTried )
      return;

    // retry equals READ_RETRY only when every reread found the lock empty; any other value means
    // the loop broke on a non-empty listing.
    if (retry != READ_RETRY) {
      sep = names[0].indexOf(SEPARATOR);
      pid = Long.parseLong(names[0].substring(0, sep));
      uid = Long.parseLong(names[0].substring(sep + 1, names[0].length()));

      if (Net.isAlive(pid, uid)) {
        if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
          CacheInternal.logger.log("[OCS4J:Disk] FileLock found live process " + pid + " holds " + lock);

        return;
      }
      if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
        CacheInternal.logger.log("[OCS4J:Disk] FileLock found dead " + lock + " uid=" + pid );

      // Removing a dead holder's lock lets a later getLock win the mkdir.
      deleteLock(lock, new File(lock, names[0]));
    } else {
      if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
        CacheInternal.logger.log("[OCS4J:Disk] FileLock found an uncompleted dead " + lock);
      deleteLock(lock, null);
    }
  }

  private boolean createLockFile(String onwer) {
    boolean success = false;
    try {
      owner = new File(lock, String.valueOf(Net.getUid()) + SEPARATOR + String.valueOf(Net.getTimeStamp()));
      // mkdir returns false when "_lock_" already exists, so at most one contender at a time gets
      // past this check.
      success = lock.mkdir();
      if (success) {
        boolean owned = false;
        try {
          owned = owner.mkdir();
          if (!owned) {
            if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
              CacheInternal.logger.log("[OCS4J:Disk] FileLock fail to create " + owner);
          }
        } catch (Exception e) {
          if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
            CacheInternal.logger.log("[OCS4J:Disk] FileLock creating " + owner, e);
        }
        // Without its owner entry the lock is removed again, so a failed attempt does not leave an
        // ownerless lock behind.
        if (!owned) {
          if (!lock.delete()) {
            if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
              CacheInternal.logger.log("[OCS4J:Disk] FileLock fail to delete failed " + lock);
          }
        }
        success = owned;
      }
    } catch (Exception e) {
      if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
        CacheInternal.logger.log("[OCS4J:Disk] FileLock creating " + lock, e);
    }
    return success;
  }

  boolean getLock(String owner, int retry) {
    if (local)
      return true;
    // With retry 0 there are 1000 attempts and up to 999 waits of 50 ms, about 50 s. With retry 3
    // there are three attempts, and the method returns false after the third failure, having slept
    // twice.
    if (retry <= 0)
      retry = DEFAULT_RETRY;
    int i = 0;
    while (!locked) {
      if (CacheInternal.shouldLog(CacheLogger.DEBUG))
        CacheInternal.logger.log("[OCS4J:Disk] FileLock getting " + owner + " " + lock + " retry=" + i);
      locked = createLockFile(owner);
      if (!locked) {
        if (++i == retry)
          return false;
        try {
          Thread.sleep(WAIT_TIME);
        } catch (Exception e) {
        }
      }
    }

    if (CacheInternal.shouldLog(CacheLogger.DEBUG))
      CacheInternal.logger.log("[OCS4J:Disk] FileLock got lock " + lock);

    return locked;
  }

  void releaseLock() {
    if (local)
      return;
    // No check of locked is made here; deleteLock skips a null owner and still deletes the lock
    // directory.
    deleteLock(lock, owner);
    locked = false;

    if (CacheInternal.shouldLog(CacheLogger.DEBUG))
      CacheInternal.logger.log("[OCS4J:Disk] FileLock released " + lock);

  }

  /**
   * The owner is deleted before the lock because File.delete removes a directory only when it is
   * empty. A null or missing owner is skipped, and each failed delete is only logged at TRACE
   * level.
   */
  private static void deleteLock(File lock, File owner) {
    if (owner != null && owner.exists()) {
      if (!owner.delete()) {
        if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
          CacheInternal.logger.log("[OCS4J:Disk] FileLock can not delete owner " + owner);
      }
    }
    if (!lock.delete()) {
      if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
        CacheInternal.logger.log("[OCS4J:Disk] FileLock can not delete lock " + lock);
    }
  }

  /**
   * Reports whether the lock directory is present, whoever created it and whether or not this
   * instance is local.
   */
  boolean exists() {
    return lock.exists();
  }
}
