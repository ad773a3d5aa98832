package oracle.ias.cache;

/**
 * <code>Attributes</code> describes attributes of Cache Objects.
 *
 * Attributes are used when creating cache objects to fine tune both the 
 * characteristics of a cache object and its position within the cache.
 * 
 * <p>Attributes that can be set include the flags which determine 
 * if the cache object will be globally distributed or spooled to disk prior 
 * to caching, the TTL of a cache object and the idle time.
 * Event listeners can also be assigned to cache objects using event listener attributes.</p>
 *
 * @see oracle.ias.cache.SessionStore
 */
public class Attributes 
{
    /**
     * A constant that can be passed to <code>setFlags</code> to indicate that the cache object 
     * is to be distributed to other cache instances in the cache cluster.
     */
    public static final long DISTRIBUTE = 0x01L;

    /**
     * A constant that can be passed to <code>setFlags</code> to indicate that the cache should 
     * wait for a reply from other cache instances when a distributed operation on a cache object is requested.
     * This flag can only be set in conjunction with the DISTRIBUTE flag.
     */
    public static final long REPLY = 0x02L;

    /**
     * A constant that can be passed to <code>setFlags</code> to indicate that the 
     * cache should wait for the reply from other cache instances until it receives responses from all subscribers. 
     * This flag can only be set in conjunction with the DISTRIBUTE and REPLY flags.
     */
    public static final long SYNCHRONIZE = 0x04L;

    /**
     * A constant that can be passed to <code>setFlags</code> method of the <code>Attributes</code> 
     * class to indicate that the cache object should be spooled to disk until all other instances 
     * in the group have completed an operation.
     */
    public static final long SPOOL = 0x08L;

    /**
     * A constant that can be passed to <code>setFlags</code> to indicate to the cache
     * to update the expiration times of all cache objects in the group when the first 
     * cache object in the group is accessed. 
     */
    public static final long GROUP_TTL_DESTROY = 0x10L;

    /**
     * A constant that can be passed to <code>setFlags</code> to indicate that this cache 
     * object is created on the local cache instance and possibly distributed to other cache instances.
     */
    public static final long ORIGINAL = 0x20L;

    /**
     * A constant that can be passed to <code>setFlags</code> to indicate to the cache 
     * to wait for other cache instances that might have a lock on a cache object.
     */
    public static final long SYNCHRONIZE_DEFAULT = 0x40L;

    /**
     * A constant that can be passed to <code>setFlags</code> to indicate to the cache 
     * that the cache object is used in distributed session failover.
     */
    static final long SESSION = 0x80L;

    /**
     * Used to define all flags in this class
     */
    static final long VALID = 0xFFL;

    /**
     * A constant to indicate that this object is in a disabled state.
     */
    static final long DISABLED = 0x100L;

    /**
     * for creating estimated size of object
     */
    static final long ESTOBJSIZE = 0x100L;

    long flags = 0L;
    long ttl;
    long defaultTtl;
    long idleTime;
    long version = 0L;
    long createTime;
    long size;
    String group;
    /**
     * Set by setFlags, setFlagsToDefault, setVersion, both ttl setters and setCacheEventListener.
     * reset copies nothing from an object where it is still false.
     */
    boolean attrSet;
    boolean flagsSet;
    boolean versionSet;
    CacheLoader loader;
    CacheEventListener handlers[];

    // defines if Attributes object has set the handler
    boolean handlerSet[];

    // defines if attributes are from Cache set or programatically set by user
    boolean handlerDefault[];

    /**
     * Constructs an <code>Attributes</code> with unset values
     */
    public Attributes()
    {
        // set initial values to NOT SET
        ttl = -1L;
        // -1 means "not set". reset tests these fields with >= 0, and the setters reject
        // negatives, so a stored value can never be taken for the marker.
        defaultTtl = -1L;
        idleTime = -1L;
        flagsSet = false;
        attrSet = false;
        versionSet = false;
        group = null;
        // Initialize default object size to ESTOBJSIZE
        size = ESTOBJSIZE;
    }

    /**
     * Sets bit flags controlling the behavior of an object or of its group during
     * the update operations.
     *
     * <p>The flags that may be set are of constants in the <code>Attributes</code> class:
     * <code>DISTRIBUTE</code>, <code>REPLY</code>, <code>SYNCHRONIZE</code>, 
     * <code>SPOOL</code>, <code>GROUP_TTL_DESTROY</code>.</p>
     *
     * @param flags bit map of controlling options
     */
    public void setFlags(long flags)
    {
        // Replaces the whole bit map rather than adding to it. Combine constants with | to set
        // several, for example DISTRIBUTE | REPLY gives 0x03.
        this.flags = flags;
        flagsSet = true;
        attrSet = true;
    }

    /**
     * Returns the flags set for this object.
     *
     * @return bit map of controlling options
     */
    public long getFlags()
    {
        return flags;
    }

    /**
     * Set all attribute flags to default values.
     */
    public void setFlagsToDefault()
    {
        // The default is no flags at all, but flagsSet still records that flags were chosen
        // explicitly.
        flags = 0;
        flagsSet = true;
        attrSet = true;
    }

    /**
     * Sets the version of an object's data.
     *
     * @param ver the version of an object to be set.
     */
    public void setVersion(long ver)
    {
        version = ver;
        attrSet = true;
        versionSet = true;
    }

    /**
     * Set the life of an object in cache.
     * After time-to-live expires an object is considered "stale" and may be 
     * removed from the cache.
     *
     * @param ttl time in seconds of an object's life in the cache.
     *
     * @exception InvalidArgumentException if ttl is negative
     */
    public void setTimeToLive(long ttl) throws InvalidArgumentException
    {
        // Zero is accepted and only negatives are rejected, which keeps -1 free as the "not set"
        // marker.
        if (ttl < 0)
            throw new InvalidArgumentException();
        this.ttl = ttl;
        attrSet = true;
    }

    /**
     * Set the default ttl of an object in cache.
     * After time-to-live expires an object is considered "stale" and may be 
     * removed from the cache.
     *
     * @param ttl time in seconds of an object's life in the cache.
     *
     * @exception InvalidArgumentException if ttl is negative
     */
    public void setDefaultTimeToLive(long ttl) throws InvalidArgumentException
    {
        if (ttl < 0)
            throw new InvalidArgumentException();
        this.defaultTtl = ttl;
        attrSet = true;
    }

    /**
     * Returns the default ttl of an object in cache.
     * After time-to-live expires an object is considered "stale" and may be 
     * removed from the cache.
     *
     * @return time in seconds of an object's life in the cache
     *
     */
    public long getDefaultTimeToLive()
    {
        return defaultTtl;
    }

    /**
     * Set the life of an object in cache between accesses.
     * After the object is not accessed for a period of time indicated by the idleTime
     * the object is considered 'stale' and may be removed from the cache.
     *
     * @param idle time in seconds of an object's life between accesses in the cache
     *
     * @exception InvalidArgumentException if idle is negative
     */

    public void setIdleTime(int idle) throws InvalidArgumentException
    {
        if (idle < 0)
            throw new InvalidArgumentException();
        this.idleTime = idle;
        attrSet = true;
    }

    /**
     * Sets the <code>CacheEventListener</code> to be notified of events for           
     * a specific cache object.
     * 
     * @param eventType index of the event type, 0 or 1
     * @param carbk reference to a <code>CacheEventListener</code> object 
     *
     * @exception InvalidArgumentException if eventType is not 0 or 1
     */
    public void setCacheEventListener(int eventType, CacheEventListener carbk)
        throws InvalidArgumentException
    {
        // Passes false for overDefault, so handlerDefault records this slot as not a default.
        setCacheEventListener(eventType, carbk, false);
    }

    /**
     * Sets the <code>CacheEventListener</code> for an event type and records
     * whether it was set as a default.
     *
     * @exception InvalidArgumentException if eventType is not 0 or 1
     */
    public void setCacheEventListener(int eventType, CacheEventListener carbk,
        boolean overDefault) throws InvalidArgumentException
    {
        // Only event types 0 and 1 exist. The three parallel arrays are allocated together on
        // first use and always have length 2.
        if ((eventType >= CacheEvent.MAX_EVENTS) || (eventType < 0))
            throw new InvalidArgumentException(CacheInternal.EXP_NOTIMPEVENT);
        if (handlers == null)
        {
            handlers = new CacheEventListener[CacheEvent.MAX_EVENTS];
            handlerSet = new boolean[CacheEvent.MAX_EVENTS];
            handlerDefault = new boolean[CacheEvent.MAX_EVENTS];
        }
        handlers[eventType] = carbk;
        // The slot counts as set even when carbk is null, so reset will copy a null listener over
        // an existing one.
        handlerSet[eventType] = true;
        handlerDefault[eventType] = overDefault;
        attrSet = true;
    }

    /**
     * Sets the loader of an Cache Object to <code>CacheLoader</code>.
     *
     * @param ldr <code>CacheLoader</code> object which provides the implementation of the <code>load</code> function
     */
    public void setLoader(CacheLoader ldr)
    {
        loader = ldr;
    }

    /**
     * Sets the estimated size of a Cache Object in bytes.
     *
     * @param size estimated size of a Cache Object in bytes
     */
    public void setSize(long size)
    {
        this.size = size;
    }

    /**
     * Returns a <code>CacheLoader</code> object that is set by <code>setLoader</code> method.
     *
     * @return an object that implements the <code>CacheLoader</code> interface
     */
    public CacheLoader getLoader()
    {
        return loader;
    }

    /**
     * Determines if a specific flag is set
     *
     * @param bits - the flag to test
     *
     * @return - <code>true</code> or <code>false</code>
     *
     * <p> Usage:
     *      if (attribute.isSet(Attributes.DISTRIBUTE)) ...
     */
    public boolean isSet(long bits)
    {
        boolean retval = false;

        // True only when every bit of the mask is on. isSet(DISTRIBUTE | REPLY) needs both bits,
        // and isSet(0) is always true.
        if ((flags & bits) == bits)
        {
            retval = true;
        }
        return retval;
    }


    /**
     * Returns the version of an object's data.
     *
     * @return version - a long number of the object
     */
    public long getVersion()
    {
        return version;
    }

    /**
     * Returns time of create.
     */
    public long getCreateTime()
    {
        return createTime;
    }

    /**
     * Returns the life of an object in cache.
     * After time-to-live expires an object is considered "stale" and may be 
     * removed from the cache.
     *
     * @return ttl the life of the object in the cache.
     */
    public long getTimeToLive()
    {
        return ttl;
    }

    /**
     * Returns the idle-time timer for this object.
     *
     * @return time the time out in seconds that an object will remain in the cache 
     * in between accesses
     */

    public long getIdleTime()
    {
        return idleTime;
    }

    /**
     * Returns the estimated size of the Cache Object in bytes. 
     *
     * @return size the estimated size of the Cache Object in bytes
     */
    public long getObjectSize()
    {
        return size;
    }

    /**
     * Clone method
     *
     * @return new Attributes object with the same subattributes value
     */
    public Object clone()
    {
        // Starts from a fresh instance, so the listener arrays are new and a later
        // setCacheEventListener on either copy leaves the other alone. The loader and the listener
        // objects themselves are shared.
        Attributes at = new Attributes();

        at.flags = this.flags;
        at.version = this.version;
        at.ttl = this.ttl;
        at.defaultTtl = this.defaultTtl;
        at.idleTime = this.idleTime;
        at.createTime = this.createTime;
        at.attrSet = this.attrSet;
        at.flagsSet = this.flagsSet;
        at.versionSet = this.versionSet;
        at.loader = this.loader;
        at.size = this.size;
        // A null group stays null in the copy.
        if (group != null)
            at.group = new String(group);
        if (handlers != null)
        {
            at.handlers = new CacheEventListener[CacheEvent.MAX_EVENTS];
            at.handlerSet = new boolean[CacheEvent.MAX_EVENTS];
            at.handlerDefault = new boolean[CacheEvent.MAX_EVENTS];
            for (int i = 0; i < CacheEvent.MAX_EVENTS; i++)
            {
                at.handlers[i] = handlers[i];
                at.handlerSet[i] = handlerSet[i];
                at.handlerDefault[i] = handlerDefault[i];
            }
        }
        return at;
    }

    /**
     * Converts time in DAYS HOURS MINUTES SECONDS format into the equivalent value
     * in seconds.
     *
     * @param days number of days
     * @param hours number of hours
     * @param minutes number of minutes
     * @param seconds number of seconds
     *
     * @return result time in seconds 
     *
     * @exception InvalidArgumentException if any argument is negative
     */
    public static long timeToSeconds(int days, int hours, int minutes, 
        int seconds) throws InvalidArgumentException
    {
        long result = 0;

        // Zero is accepted for every part, but a single negative part rejects the whole call.
        if ((days < 0) || (hours < 0) || (minutes < 0) || (seconds < 0))
            throw new InvalidArgumentException(CacheInternal.EXP_NEGATIVE);

        result = seconds;

        result += (minutes * 60L);

        result += (hours * 60L * 60L);

        // Example: timeToSeconds(1, 2, 3, 4) = 4 + 3*60 + 2*3600 + 1*86400 = 93784 seconds. The
        // 60L factors make each product a long before it is added.
        result += (days * 24 * 60L * 60L);

        return result;
    }

    /**
     * Method returns a string representation of this Attributes object.
     * 
     * @return string representation
     */
    public String toString()
    {
        // Size, group, createTime and the listeners are left out of this text.
        return (new StringBuffer(" flags = ")).append(flagsToString(flags))
                                              .append(" version = ")
                                              .append(version)
                                              .append(" ttl = ").append(ttl)
                                              .append(" idle time = ")
                                              .append(idleTime)
                                              .append(" default time = ")
                                              .append(defaultTtl)
                                              .append(" loader = ").append(loader)
                                              .toString();
    }

    /**
     * Copies into this object only what attrs marks as set. That is the version when setVersion
     * was called, ttl, defaultTtl and idleTime when they are not the -1 marker, and listener slots
     * whose handlerSet entry is true. Flags, loader, size, group and createTime are never copied
     * here. When attrs.attrSet is false nothing is copied at all.
     */
    void reset(Attributes attrs)
    {
        if (!attrs.attrSet)
            return;

        if (attrs.versionSet)
            version = attrs.version;

        if (attrs.ttl >= 0L)
            ttl = attrs.ttl;

        if (attrs.defaultTtl >= 0L)
            defaultTtl = attrs.defaultTtl;

        if (attrs.idleTime >= 0L)
            idleTime = attrs.idleTime;
    
        // overwriting handlers events
        if (attrs.handlers != null)
        {
            // allocate at first time
            if (handlers == null)
            {
                handlers = new CacheEventListener[CacheEvent.MAX_EVENTS];
                handlerSet = new boolean[CacheEvent.MAX_EVENTS];
                handlerDefault = new boolean[CacheEvent.MAX_EVENTS];
            }
            for (int i = 0; i < CacheEvent.MAX_EVENTS; i++)
            {
                if (attrs.handlerSet[i])
                {
                    handlerSet[i] = true;
                    handlerDefault[i] = attrs.handlerDefault[i];
                    handlers[i] = attrs.handlers[i];
                }
            }
        }
    }

    /**
     * Name i describes bit 1 << i, so this array must stay in the order of the constant values:
     * DISTRIBUTE at 0x01 through SESSION at 0x80, then DISABLED at 0x100. Only these nine bits are
     * ever named. For 0x21 the result is "21 DISTRIBUTE,ORIGINAL,", with the hex value first and a
     * trailing comma.
     */
    private String flagsToString(long value)
    {
        long bit = value;
        StringBuffer sb = new StringBuffer(Long.toHexString(value) + " ");
        String flags[] =
        {
            "DISTRIBUTE", "REPLY", "SYNCHRONIZE", "SPOOL", "GROUP_TTL_DESTROY",
            "ORIGINAL", "SYNCHRONIZE_DEFAULT", "SESSION", "DISABLED"
        };

        for (int i = 0; i < flags.length; i++)
        {
            if ((bit & 1L) == 1L)
                sb.append(flags[i] + ",");
            // move to the next bit
            bit >>= 1;
        }
        return sb.toString();
    }
}
