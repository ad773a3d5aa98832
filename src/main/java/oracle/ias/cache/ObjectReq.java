/*
 * Carries one cache request for Bucket.findSlot: its type, object name, region qualifier, group,
 * load arguments and qualifier id, plus an optional caller, parent and attributes. Every public
 * setter funnels into the private nine-argument setPut, so the overloads differ only in which
 * optional fields they supply.
 */
package oracle.ias.cache;

/**
 * Describes one request on a cache object for Bucket.findSlot. A CacheHandle
 * reuses one instance, so each set overwrites every field.
 */
class ObjectReq {
    long type;
    Object name;
    String qualifier;
    String group;
    Object loadArgs;
    int qualId;
    CacheHandle caller;
    String parent;
    Attributes attr;

    /**
     * Leaves every field at its default, 0 or null, until a set call fills it.
     */
    ObjectReq(){
    }

    ObjectReq(long type, Object name, String qualifier, String group,
              Object loadArgs, int qualId){
        set(type, name, qualifier, group, loadArgs, qualId);
    }

    // qualifier and group may come as Object from a network message
    void set(long type, Object name, Object qualifier, Object group,
             Object loadArgs, int qualId){
        // A message carrying a non-String qualifier or group makes these casts throw
        // ClassCastException; null passes through.
        setPut(type, name, (String)qualifier, (String)group, loadArgs, qualId,
               null, null, null);
    }

    void set(long type, Object name, String qualifier, String group,
             Object loadArgs, int qualId, String parent){
        setPut(type, name, qualifier, group, loadArgs, qualId, null, parent, null);
    }

    void set(long type, Object name, String qualifier, String group,
             Object loadArgs, int qualId, CacheHandle caller, String parent){
        setPut(type, name, qualifier, group, loadArgs, qualId, caller, parent, null);
    }

    void setPut(long type, Object name, String qualifier, String group,
                Object loadArgs, int qualId, Attributes attr){
        setPut(type, name, qualifier, group, loadArgs, qualId, null, null, attr);
    }

    /**
     * The only writer of the fields: an overload that lacks caller, parent or attr passes null, so
     * no value from an earlier request reaches findSlot.
     */
    private void setPut(long type, Object name, String qualifier, String group,
                        Object loadArgs, int qualId, CacheHandle caller,
                        String parent, Attributes attr){
        this.type = type;
        this.name = name;
        this.qualifier = qualifier;
        this.group = group;
        this.loadArgs = loadArgs;
        this.qualId = qualId;
        this.caller = caller;
        this.parent = parent;
        this.attr = attr;
    }
}
