package oracle.ias.cache;

/**
 * An entry of the TTL queue: the slot and the time it expires at, taken when
 * the entry is queued. The cleaner acts on it only while the slot's
 * timeToLive is still that time.
 */
class TimeElement {
    Mdslot slot;
    long expireTime;
    long objid;
    boolean destroy;

    TimeElement(Mdslot slot){
        this.slot = slot;
        this.expireTime = slot.timeToLive;
        this.objid = slot.objid;
        this.destroy = (slot.state & CacheInternal.OBJECT_TTLDESTROY) != 0;
    }
}
