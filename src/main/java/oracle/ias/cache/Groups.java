package oracle.ias.cache;

import java.io.Serializable;

/**
 * The name of a group an object belongs to, sent with an UpdateMessage.
 */
class Groups implements Serializable {
    String name;
}
