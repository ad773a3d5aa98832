package oracle.ias.cache;

/**
 * Names a member's entry in its group: the group's object id and the index
 * in the group's child list.
 */
class GroupInfo {
    long id;
    int index;

    GroupInfo(long id, int index) {
        this.id = id;
        this.index = index;
    }
}
