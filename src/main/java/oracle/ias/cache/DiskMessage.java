/*
 * Carries a cached key and region together with the disk file, metadata id and instance number
 * where the object is stored. It passes null and 0L for the Message fields this file does not
 * name.
 */
package oracle.ias.cache;

import java.io.Serializable;

/** Message describing an object held in a disk cache file.
 **/

class DiskMessage extends Message implements Serializable{
    int mdId, instNum;
    String fileName; // this is the disk file
    
    DiskMessage(Object key, String region, String fileName, 
                int mdId, int inst, boolean respond ) {
        super(key, region, null, 0L, respond);
        this.mdId = mdId;
        this.instNum = inst;
        this.fileName = fileName;
    }

    DiskMessage(Object key, String region, String fileName, 
                int mdId, int inst ) {
        // Same as the first constructor, with respond set to false.
        super(key, region, null, 0L, false);
        this.mdId = mdId;
        this.instNum = inst;
        this.fileName = fileName;
    }
    
    void dump() {
        CacheInternal.logger.log("name=" + name +
				" qualifier=" + qualifier +
				" filename=" + fileName + 
				" mdId=" + mdId +
				" instNum=" + instNum + 
				" respond=" + respond);
    }
}
