package oracle.ias.cache;

import java.io.Serializable;

/**
 * Adding, removing or changing fields changes the serialized form, which sender and receiver must
 * agree on. No constructor sets messageId, so it starts at 0.
 */
class Message implements Serializable {

  int senderId;
  long messageId;
  String qualifier;
  Object name;
  String group;
  long objectType;
  boolean respond;
  boolean bool1;

  /**
   * Message constructor.
   * @param name Object
   * @param qualifier String
   * @param group String
   * @param optype long
   * @param respond boolean
   */
  Message(Object name, String qualifier, String group, long optype, boolean respond) {
    this.name       = name;
    this.qualifier  = qualifier;
    this.group      = group;
    this.objectType = optype;
    this.respond    = respond;
    // senderId starts at 0; update() changes it.
    this.senderId   = 0;
    this.bool1      = false;
  }

  /**
   * Message constructor.
   * @param name Object
   * @param qualifier String
   * @param group String
   * @param optype long
   * @param respond boolean
   * @param bool1 boolean
   */
  Message(Object name, String qualifier, String group, long optype, boolean respond, boolean bool1) {
    this.name       = name;
    this.qualifier  = qualifier;
    this.group      = group;
    this.objectType = optype;
    this.respond    = respond;
    this.senderId   = 0;
    this.bool1      = bool1;
  }

  /**
   *
   * @param sender int
   * @param optype int
   * @param respond boolean
   */
  void update(int sender, int optype, boolean respond) {
    // Only sender, operation type and respond change; name, qualifier, group, messageId and bool1
    // carry over. The int optype widens into the long objectType.
    this.senderId   = sender;
    this.objectType = optype;
    this.respond    = respond;
  }

  public String toString() {
    return(new String(" Message" +
                      "[ senderId="    + senderId +
                      " messageId="    + messageId +
                      " qualifier="    + qualifier +
                      " name="         + name +
                      " group="        + group +
                      " objectType="   + objectType +
                      " respond="      + respond +
                      " bool1="       +  bool1 +
                      " ] "
                     ));
  }

}
