package oracle.ias.cache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**   
 * An abstract class whose <code>load()</code> method is realized by the user 
 * to support the transparent loading mechanism behind the cache get API.  
 * The <code>netSearch()</code> method can be used to (optionally) search 
 * the network for the object before attempting to generate the object.
 */     
public abstract class CacheLoader
{
    /**
     * User defined callback that is invoked by 
     * the <code>Cache.get</code> method to actually 
     * load an object into the cache. 
     */
    public abstract Object load(Object cparam, Object arg)
      throws CacheException;

    /**
     * Searches the network for the object.
     */
    protected final Object netSearch(Object cparam, int timeout)
      throws CacheException
    {
      // cparam must be the handle passed to load, or the cast throws ClassCastException.
      return ((CacheHandle)cparam).netSearch(timeout);
    }

    /**
     * Searches the network for the object, passing the given flag
     * on to the search.
     */
    protected final Object netSearch(Object cparam, int timeout, boolean id)
      throws CacheException
    { 
      return ((CacheHandle)cparam).netSearch(timeout, id);
    }

    /**
     * Sets the attributes of the object.
     */
    protected final void setAttributes(Object cparam, Attributes attr)
      throws CacheException
    {
      CacheHandle rh = (CacheHandle)cparam;
      // The slot is captured before setAttributes so the catch block below can still reach it.
      Mdslot slot = rh.slot;

      try
      {
        rh.setAttributes(attr);
      }
      catch(InvalidObjectException ex)
      {
        // add these handlers - will be activated only if the object
        // is ever placed into the cache
        if(attr.handlers != null) {
          if(slot.eventHandlers == null)
          {
            // Both arrays are allocated once per slot, sized by MAX_EVENTS.
            slot.eventHandlers = new CacheEventListener[CacheEvent.MAX_EVENTS];
            slot.eventDefault = new boolean[CacheEvent.MAX_EVENTS];
          }

          if(attr.handlerSet[CacheEvent.OBJECT_INVALIDATED])
            slot.eventHandlers[CacheEvent.OBJECT_INVALIDATED] = 
              attr.handlers[CacheEvent.OBJECT_INVALIDATED]; 
        }
      }
      catch(IOException ex)
      {
        // IOException from setAttributes is reported as an internal cache error.
        throw new CacheException(CacheInternal.EXP_INTERNAL, ex);
      }
    }

    /**
     * Returns the name of the object being loaded.
     */
    protected final Object getName(Object cparam)
    {
      return ((CacheHandle)cparam).slot.name;
    }

    /**
     * Returns the region specified for the object being accessed.
     */
    protected final String getRegion(Object cparam)
    {
      return ((CacheHandle)cparam).slot.qualifier;
    }

    /**
     * Create an outputstream to the disk cache. Once the 
     * <code>OutputStream.close()</code> method is called for this stream, 
     * the object will be cleared to service requests.
     *
     * @param cparam    the alloc-handle
     * @param attr      the attributes defining the body of the object
     *
     * @exception ObjectExistsException    if the object already exists with different contents
     * @exception DiskCacheException    if the disk cache is not enabled
     * @exception CacheException        error getting the new cache object
     */
    protected final OutputStream createStream(Object cparam, Attributes attr)
      throws ObjectExistsException, DiskCacheException, CacheException
    {
      CacheOutputStream outStr = null;
      CacheHandle rh = (CacheHandle)cparam;
      Mdslot s;

      if(attr != null)
        setAttributes(cparam, attr);

      // set an intermediate value of the state in case the load
      // falls back to a get, it's not fully null
      s = rh.slot;
      // Bits are OR-ed in, so state bits already set are kept.
      s.state |= CacheInternal.OBJECT_STREAM | CacheInternal.OBJECT_DISKABLE;

      try
      {
        File realF = rh.getDiskFile();
        FileOutputStream out = new FileOutputStream(realF);
        outStr = new CacheOutputStream(realF, out);
      }
      catch(ObjectExistsException oe)
      {
        // ObjectExistsException is rethrown unchanged so callers can tell it apart. Everything
        // else is converted by exceptionHandler.
        throw oe;
      }
      catch(Exception ex)
      {
        throw CacheInternal.exceptionHandler(ex);
      }

      // The stream is recorded on the handle, and closing it is what clears the object for
      // requests.
      rh.outStream = outStr;

      return outStr;
    }

    /**
     * Create an outputstream to the disk cache. Once the 
     * <code>OutputStream.close()</code> method is called for this stream, 
     * the object will be cleared to service requests.
     *
     * @param cparam    the alloc-handle
     *
     * @exception ObjectExistsException    if the object already exists with different contents
     * @exception DiskCacheException    if the disk cache is not enabled
     * @exception CacheException        error getting the new cache object
     * @exception IOException           error getting the new cache object
     */
    protected final OutputStream createStream(Object cparam)
      throws ObjectExistsException, DiskCacheException, CacheException, IOException
    {
      // A null attr skips setAttributes and keeps the object's current attributes.
      return createStream(cparam, null);
    }

    /**
     * This is used for a loader that loads the object directly to disk
     *
     * To create a DISKCACHE object with this method,
     * first set the optional attributes of the new object by providing
     * an <code>Attributes</code> parameter.  Then, the name and location 
     * of the realized disk file is returned in a <code>File</code> which must 
     * be closed prior to returning from the load method. When the user returns from
     * the load method the object will be ready to service requests as a DISKCACHE.
     *
     * @param cparam    the alloc-handle
     * @param attr      the attributes defining the body of the object
     *
     * @return          a <code>File</code> object representing the disk file
     *
     * @exception ObjectExistsException    if the object already exists with different contents
     * @exception DiskCacheException    if the disk cache is not enabled
     * @exception CacheException        error getting the new cache object
     * @exception IOException           error getting the new cache object
     */
    protected final File createDiskObject(Object cparam, Attributes attr)
      throws ObjectExistsException, DiskCacheException, CacheException, IOException
    {
      CacheHandle rh = (CacheHandle)cparam;
      Mdslot s;

      if(attr != null)
        setAttributes(cparam, attr);

      // set the object state
      s = rh.slot;
      // OR-ed into the existing state, as in createStream.
      s.state |= CacheInternal.OBJECT_DISKONLY;

      File realF = rh.getDiskFile();
      // The slot's object becomes the file's absolute path. The loader itself writes the file's
      // contents.
      s.object = realF.getAbsolutePath();

      return realF;
    }

    /**
     * This is used for a loader that loads the object directly to disk
     *
     * To create a DISKCACHE object with this method,
     * first set the optional attributes of the new object by providing
     * an <code>Attributes</code> parameter.  Then, the name and location 
     * of the realized disk file is returned in a <code>File</code> which must 
     * be closed prior to returning from the load method. When the user returns from
     * the load method the object will be ready to service requests as a DISKCACHE.
     *
     * @param cparam    the alloc-handle
     *
     * @return          a <code>File</code> object representing the disk file
     *
     * @exception ObjectExistsException    if the object already exists with different contents
     * @exception DiskCacheException    if the disk cache is not enabled
     * @exception CacheException        error getting the new cache object
     * @exception IOException           error getting the new cache object
     */
    protected final File createDiskObject(Object cparam)
      throws ObjectExistsException, DiskCacheException, CacheException, IOException
    {
      return createDiskObject(cparam, null);
    }

    /**
     * Method to wrap system exceptions into CacheExceptions
     **/
    protected final CacheException exceptionHandler(String errlvl, 
        Exception ex)
    {
      String err;

      // Example: errlvl "fetch" gives EXP_LOAD followed by " fetch".
      err = CacheInternal.EXP_LOAD + " " + errlvl;
      return CacheInternal.exceptionHandler(err, ex);
    }

    protected final void log(String msg)
    {
      CacheInternal.log(CacheInternal.LOADER + msg);
    }
}
