package oracle.ias.cache;

import java.io.Serializable;

/**
 * Snapshot of one Mdslot's metadata for listing; toString joins the fields with tabs in
 * declaration order.
 */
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
        valid = ((mdSlot.state & 0x10L) != 0);
        type = getType(mdSlot);
        if (mdSlot.timeToLive > 0) {
            // Remaining lifetime, rounded to the nearest second: 1499 ms gives "1 Seconds" and
            // 1500 ms gives "2 Seconds".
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
        // Checks run in this order and the first set flag wins, so an entry with both 0x1000000
        // and 0x4000 reports "Loader".
        if ((mdSlot.state & 0x1000000L) != 0) 
            return "Loader";
        if ((mdSlot.state & 0x4000L) != 0) 
            return "Memory";
        if ((mdSlot.state & 0x2000000L) != 0) 
            return "StreamAccess";
        if ((mdSlot.state & 0x1000L) != 0) 
            return "Disk";

        if ((mdSlot.state & 0x80L) != 0) {
            if (mdSlot.name.equals(mdSlot.qualifier))
                return "Region";
            else if (mdSlot.poolMgr != null)
                return "Pool";
            else
                return "Group";
        } else if ((mdSlot.state & 0x1000L) != 0)
                return "Disk";
        else 
            return "Unknown";
    }

    public String toString() {
        return new String(region + "\t" + name + "\t" + group + "\t" + 
                          type + "\t" + valid + "\t" + refcount + "\t" + 
                          accesses + "\t" + expire);
    }
}
