/*
 * Orders CacheObjectInfo records by one field chosen when the comparator is built, returning a
 * negative, zero or positive int the way a comparator does; both arguments must be CacheObjectInfo
 * instances or the casts fail.
 */
package oracle.ias.cache;

/**
 * Comparator class used for sorting CacheObjectInfo's.
 **/

class CacheInfoComp 
{
  private int sortBy_;

  /**
   * Sets to sortBy.  Default of '0' sorts by region.
   **/
  public CacheInfoComp(int sortBy)
  {
    // Any code outside 0 to 7 falls back to 0, so an unknown choice sorts by region.
    if(sortBy < 0 || sortBy > 7)
      sortBy = 0;

    sortBy_ = sortBy;
  }

  /**
   * Compare method to sort Cacheobjects.
   **/
  public int compare(Object o1, Object o2)
  {
    int rval = 0;

    switch(sortBy_) 
    {
      case 0: // region
        rval = ((CacheObjectInfo)o1).region.compareTo(((CacheObjectInfo)o2).region);
        break;

      case 1: // name
        rval = ((String)((CacheObjectInfo)o1).name).compareTo(
            (String)((CacheObjectInfo)o2).name);
        break;

      case 2: // group
        rval = ((CacheObjectInfo)o1).group.compareTo(((CacheObjectInfo)o2).group);
        break;

      case 3: // type
        rval = ((CacheObjectInfo)o1).type.compareTo(((CacheObjectInfo)o2).type);
        break;

      case 4: // valid
        // Invalid records sort before valid ones: o1 valid and o2 invalid gives 1.
        rval = ((CacheObjectInfo)o1).valid == ((CacheObjectInfo)o2).valid ? 
          0 : (((CacheObjectInfo)o1).valid ? 1 : -1);
        break;

      case 5: // refcount
        // The sign of the difference gives the order, e.g. refcounts 3 and 5 give -2.
        rval = ((CacheObjectInfo)o1).refcount - ((CacheObjectInfo)o2).refcount;
        break;

      case 6: // accesses
        rval = ((CacheObjectInfo)o1).accesses - ((CacheObjectInfo)o2).accesses;
        break;

      case 7: // expire
        rval = ((CacheObjectInfo)o1).expire.compareTo(((CacheObjectInfo)o2).expire);
        break;

      default:
        rval = -1; 
        break;
    }

    return rval;
  }
}
