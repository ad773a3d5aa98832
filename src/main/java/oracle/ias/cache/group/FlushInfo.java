/*
 * A serializable record of one source node's report while a view is being installed, filled in by
 * one of two constructors and printed whole by toString; its fields are package-visible.
 */
package oracle.ias.cache.group;

import java.io.Serializable;
import java.util.Vector;

//
// Class that provides information to the Group Manager about the status of a node
// during view instalation time.
//

class FlushInfo implements Serializable {
    Address   source;
    Vector    receiveVector;
    Vector    unDeliverableVector;
    long      totalOrderedMsgNumber;





    public FlushInfo(Address source, Vector receiveVector, Vector unDeliverableVector) {
        this.source = source;
        this.receiveVector = receiveVector;
        this.unDeliverableVector = unDeliverableVector;
        // -1 stands for "no total-ordered message number given", which keeps this constructor's
        // result apart from the four-argument one.
        totalOrderedMsgNumber = -1;
    }
    public FlushInfo(Address source, Vector receiveVector, Vector unDeliverableVector, long totalOrderedMsgNumber) {
        this.source = source;
        this.receiveVector = receiveVector;
        this.unDeliverableVector = unDeliverableVector;
        this.totalOrderedMsgNumber = totalOrderedMsgNumber;
    }

    public String toString() {
        return new String("source=" + source + " receiveVector=" + receiveVector + " unDeliverableVector=" + unDeliverableVector + " totalOrderedMsgNumber=" + totalOrderedMsgNumber);
    }
}
