package oracle.ias.cache;

/**
 * A node of SlotTree's element array. The links lt, gte and parent are
 * indices into that array, where 0 means null; slot is the metadata the
 * node holds.
 */
class Element {
    int key;
    int elid;
    int lt;
    int gte;
    int parent;
    Mdslot slot;

    Element(){
        key = elid = lt = gte = parent = 0;
        slot = null;
    }

    void printElement(){
        System.out.print(" key " + key + " elid " + elid + " lt " + lt +
                         " gte " + gte + " parent " + parent);
    }

    void dump(){
        CacheInternal.trace(" Key=" + key + " Elid=" + elid + " Lt=" + lt +
                            " Gte=" + gte + " Parent=" + parent);
    }
}
