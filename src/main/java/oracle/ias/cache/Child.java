package oracle.ias.cache;

/**
 * An entry of a group's child list: the member's object id, 0 when the entry
 * is free, and its slot.
 */
class Child {
    long id;
    Mdslot slot;
}
