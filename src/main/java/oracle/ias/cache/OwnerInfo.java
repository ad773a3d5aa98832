package oracle.ias.cache;

// holds information about a particular object like state, resplist, mdslot, etc

public class OwnerInfo  {

    /**
     * Ownership states of an object; findOwner results are compared against AVAILABLE.
     */
    public static final int 
        UNKNOWN = 0,  // object does not exist 
        OWNER = 1,    // cache being queried is the owner for the object
        WAITOWNER = 2,// waiting for owner to be located for locate
        AVAILABLE = 3; // an object on the net is available for locate
    public static final int MAXLOCAL = 8; // max locals
    int state;
    CacheHandle lockHolder = null; 
    int lockWaiters = 0, localCount;
    Task remoteWaiter = null; 
    ResponseList respList;
    Mdslot slot;
    boolean retry;
    public OwnerInfo (Mdslot aslot) {
        state = UNKNOWN; 
        respList = null;
        slot = aslot;
        retry = false; 
    }         

    // add custom data sent by remote to the list
    void addResponse(Response rep) {
        // The list is created on the first response, so it is null until then.
        if (respList == null) 
            respList = new ResponseList();
        respList.addToReplyList(rep); 
    } 
}
