package oracle.ias.cache;

/**
 * A mask set by Bucket.findSlot for its caller (2 loaded, 4 loading, 8 must
 * load). An instance is also used as a monitor to wait for a load.
 */
class Flag {
    long mask;

    Flag(){
        mask = 0L;
    }
}
