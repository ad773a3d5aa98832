/*
 * Serializable snapshot of one cache entry's metadata. set fills it from an Mdslot, and toString
 * renders it as one tab-separated row. Fields are public and copied once, so they do not follow
 * later changes to the slot.
 */
package oracle.ias.cache;

import java.io.Serializable;

public class CacheObjectInfo implements Serializable {
    public String region;
    public Object name;
    public String group;
    public String type;
    public String expire;
    public boolean valid;
    public int refcount;
    public int accesses;

    // set
    void set(Mdslot mdSlot) {
        region = mdSlot.qualifier;
        name = mdSlot.name;
        group = mdSlot.group;
        refcount = mdSlot.refcount;
        accesses = mdSlot.totalcount;
        // valid is true when the OBJECT_VALID bit is set in the slot's state flags.
        valid = ((mdSlot.state & CacheInternal.OBJECT_VALID) != 0);
        type = getType(mdSlot);
        if (mdSlot.timeToLive > 0) {
            // timeToLive is compared against the wall clock, so a positive value is an absolute
            // expiry time in milliseconds; zero or negative means no expiry.
            long diff = (mdSlot.timeToLive - System.currentTimeMillis());
            if (diff < 0)
                expire = "Expired";
            else
                expire = new String(((diff+500)/1000) + " Seconds");
        } else {
            expire = "None";
        }
    }

    // getType
    private String getType(Mdslot mdSlot) {
        // Checks run in this order and the first set flag wins, so an entry with both OBJECT_LOADER
        // and OBJECT_MEMORY reports "Loader".
        if ((mdSlot.state & CacheInternal.OBJECT_LOADER) != 0) 
            return "Loader";
        if ((mdSlot.state & CacheInternal.OBJECT_MEMORY) != 0) 
            return "Memory";
        if ((mdSlot.state & CacheInternal.OBJECT_STREAM) != 0) 
            return "StreamAccess";
        if ((mdSlot.state & CacheInternal.OBJECT_DISKONLY) != 0) 
            return "Disk";

        if ((mdSlot.state & CacheInternal.OBJECT_GROUP) != 0) {
            // A group whose name equals its region qualifier is the region itself; otherwise a
            // pool manager marks it as a pool.
            if (mdSlot.name.equals(mdSlot.qualifier))
                return "Region";
            else if (mdSlot.poolMgr != null)
                return "Pool";
            else
                return "Group";
        } else if ((mdSlot.state & CacheInternal.OBJECT_DISKONLY) != 0)
                return "Disk";
        else 
            return "Unknown";
    }

    public String toString() {
        // Column order is region, name, group, type, valid, refcount, accesses, expire.
        return new String(region + "\t" + name + "\t" + group + "\t" + 
                          type + "\t" + valid + "\t" + refcount + "\t" + 
                          accesses + "\t" + expire);
    }
}
