/*
 * Gives application code a handle-backed view of one named cache region. The static factories
 * (getAccess, getSubRegion) open the cache service from a properties file and build an instance
 * bound to a region name. The constructor takes a CacheHandle from the CacheHandleQ pool, and the
 * instance keeps it until close or destroy returns it. Most instance methods check their
 * arguments, call the held handle with the region name and a group, which defaults to the region
 * name, and turn failures into CacheException through exceptionHandler. When debug logging is on,
 * each call logs an entry line and a return line that share one sequence id.
 */
package oracle.ias.cache;

import java.util.Enumeration;

/**
 *
 * API for accessing the Oracle Java Cache
 *
 * CacheAccessは、オブジェクトキャッシュサービスを利用するアプリケーションに
 * API を提供します。<BR>
 * Java オプジェクトは、CacheAccess を通してキャッシュされます。<BR>
 * 本クラスのインスタンスは、キャッシュリージョンへの参照ノードとして機能します。<BR>
 * オプションのグルーピング引数を使用しない場合、region内の全オブジェクトは、デフォルト名である
 * RegionNameに割り当てられます。<br>
 *
 */

public class CacheAccess
{
	/**
	 * キャッシュに登録される名前空間のデフォルト名です。
	 */

	static final String DEF_QUAL_ = "oracle_java_cache_service";

	/**
	 * Returns the pooled handle this instance holds. The field is null once close or destroy has
	 * released it, so any later instance call fails with InvalidHandleException instead of a
	 * NullPointerException. Callers that reach this inside their try block get that exception
	 * wrapped by exceptionHandler. save, waitForResponse, cancelResponse and the list methods call
	 * it before or outside a try, so there it reaches the caller unwrapped.
	 */
	private CacheHandle getHandle()
	throws InvalidHandleException
	{
		if (grphandle_ == null)
		{
			throw new InvalidHandleException(CacheInternal.EXP_INVALHDL);
		}

		return grphandle_;
	}

	/**
	 * Returns the handle to the pool and clears the field, so a second release, such as close
	 * after destroy, does nothing. Any exception from the pool is swallowed here, so releasing
	 * never fails for the caller.
	 */
	private void releaseHandle()
	{
		try
		{
			if (grphandle_ != null)
			{
				CacheHandleQ.releaseHandle(grphandle_);
				grphandle_ = null;
			}
		}
		catch(Exception e)
		{}
	}

	/**
	 * Runs at the start of every factory method. Any exception from opening the service with the
	 * properties file becomes false. Callers turn that into CacheNotAvailableException, so the
	 * original cause is not passed on.
	 */
	private static boolean initCacheService()
	{
		boolean status = true;

		try
		{
			// get the configuration parameters from the configuration file
			CacheInternal.open("OCS4J.properties");
		}
		catch (Exception e)
		{
			status = false;
		}

		return status;
	}

	/**
	 * Passes the region name in both positions, as the region and as its default group, the same
	 * pairing defineRegion uses when it creates the group. Any failure during the lookup also
	 * yields false, so a lookup error looks the same as a missing region.
	 */
	private static boolean isRegionExist(String region_name)
	{
		boolean result = false;

		try
		{
			result = CacheHandle.regionExists(region_name, region_name);
		}
		catch (Exception e)
		{
		}

		return result;
	}

	/**
	 * The default group of a region is named after the region itself. For example, region "orders"
	 * has default group "orders", matching the group that defineRegion creates.
	 */
	private String getDefGrpName()
	{
		return getRegionName();
	}

	/**
	 * @param  place  String
	 * @param  e  Exception
	 * @return  CacheException
	 */

	private static CacheException exceptionHandler(String place, Exception e)
	{
		// Prefixes the calling method's label to the standard message, for example EXP_EXCEPTIONIN
		// followed by " CacheAccess.get", so a wrapped failure shows which entry point it came
		// from.
		return CacheInternal.exceptionHandler(CacheInternal.EXP_EXCEPTIONIN+" "+place, e);
	}

	/**
	 * 新しいregionを生成します。
	 * @param name 生成するregion名
	 * @return  nothing
	 */

	public static void defineRegion(String name)
	throws CacheNotAvailableException, NullObjectNameException, ObjectExistsException,
			   CacheException
	{
		// Defines the region with null attributes.
		defineRegion(name, null);
	}
	/**
	 * 新しいregionを生成します。
	 * @param name 生成するregion名
		*  @param attrs  regionの属性
	 * @return  nothing
	 */

	public static void defineRegion(String name, Attributes attrs)
	throws CacheNotAvailableException, NullObjectNameException, ObjectExistsException,
			   CacheException
	{
		// The service must open before anything else happens. If it fails,
		// CacheNotAvailableException is thrown before any trace line is written. This static
		// method borrows its own pooled handle rather than using an instance.
		if (initCacheService() == false)
		{
			throw new CacheNotAvailableException(CacheInternal.EXP_NA);
		}

		long seq = 0;

		if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
		{
			seq = TRACE("defineRegion(\""+name+"\", "+attrs+")");
		}

		CacheHandle handle = null;

		try
		{
			// The null check sits inside the try, so NullObjectNameException goes through
			// exceptionHandler like any other failure.
			if (name == null)
			{
				throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
			}

			handle = CacheHandleQ.getHandle();

			// The group takes the region's name as both its own name and its region. The third and
			// fourth slots, which defineSubRegion fills with the enclosing region's name, are null
			// here.
			handle.createGroup(name, name, null, null, attrs);

			// Runs only after createGroup has succeeded.
			handle.setRegionNumber();

			CacheHandleQ.releaseHandle(handle);
			// Clearing the local stops the finally block from returning the same handle to the
			// pool a second time.
			handle = null;
		}
		catch(Exception e)
		{
			throw exceptionHandler("CacheAccess.defineRegion", e);
		}
		finally
		{
			// A failed createGroup still returns the handle to the pool.
			if (handle != null)
			{
				CacheHandleQ.releaseHandle(handle);
			}
			// Logs the return with the entry's sequence id so the two trace lines pair up.
			if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
			{
				TRACE("return", seq);
			}
		}
	}

	/**
	 * デフォルトリージョンへのキャッシュアクセスを提供します。
	 * @return  CacheAccess
	 */

	public static CacheAccess getAccess()
	throws CacheException
	{
		// Binds to the default region DEF_QUAL_ without checking that the region exists.
		if (initCacheService() == false)
		{
			throw new CacheNotAvailableException(CacheInternal.EXP_NA);
		}

		long seq = 0;

		if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
		{
			seq = TRACE("getAccess()");
		}

		CacheAccess rw;
		// Each call builds a new instance that holds its own pooled handle until close is called.
		rw = new CacheAccess(getDefRegionName());

		if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
		{
			TRACE("return:"+rw, seq);
		}

		return rw;
	}

	/**
	 * 与えられたregionへのキャッシュアクセスを提供します。
	 * @param region String
	 * @return  CacheAccess
	 */

	public static CacheAccess getAccess(String region)
	throws CacheNotAvailableException
	{
		CacheAccess rw = null;

		if (initCacheService() == false)
		{
			throw new CacheNotAvailableException(CacheInternal.EXP_NA);
		}

		long seq = 0;

		if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
		{
			seq = TRACE("getAccess(\""+region+"\")");
		}

		// No existence check is made here. Use the two-argument overload with true to get one.
		rw = new CacheAccess(region);

		if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
		{
			TRACE("return:"+rw, seq);
		}

		return rw;
	}

	/**
	 * 与えられたregionへのキャッシュアクセスを提供します。
	 * 存在条件引数による。
	 * 存在条件をチェックする場合、regionが未定義の場合、例外が投げられます。
	 * @param region String
	 * @param create boolean
	 * @return  CacheAccess
	 */

	public static CacheAccess getAccess(String region, boolean create)
	throws CacheNotAvailableException, RegionNotFoundException, CacheException
	{
		CacheAccess rw = null;

		if (initCacheService() == false)
		{
			throw new CacheNotAvailableException(CacheInternal.EXP_NA);
		}

		long seq = 0;

		if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
		{
			seq = TRACE("getAccess(\""+region+"\", "+create+")");
		}

		// When create is true, a region that isRegionExist cannot find raises
		// RegionNotFoundException, which is passed through exceptionHandler. When create is false,
		// this behaves like getAccess(region). Because isRegionExist reports lookup errors as
		// false, those errors also end up here.
		if (create==true && isRegionExist(region)==false)
		throw exceptionHandler("CacheAccess.getAccess", new RegionNotFoundException(""+CacheInternal.EXP_NOREGION+": \""+region+"\""));

		rw = new CacheAccess(region);

		if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
		{
			TRACE("return:"+rw, seq);
		}

		return rw;
	}


	/**
	 * 名前空間でキャッシュするオブジェクトのための参照名を指定します。<BR>
	 * 参照されるオブジェクトはまだキャッシュされていないかもしれません。
	 * オプショナル属性を指定して可（属性は指定しなくてよい）。
	 * @param key Object
	 * @param attrs Attributes
	 * @return  nothing
	 */

	public void defineObject(Object key, Attributes attrs)
	throws CacheException
	{
		// Registers the key in the region's default group.
		defineObject(key, getDefGrpName(), attrs);
	}

	/**
	 * 名前空間でキャッシュするオブジェクトのための参照名を指定します。<BR>
	 * 名付けられたオブジェクトは定義された群に所属します。<BR>
	 * @param key Object
	 * @param group_name String
	 * @param attrs Attributes
	 * @return  nothing
	 */

	public void defineObject(Object key, String group_name, Attributes attrs)
	throws CacheException
	{
		long seq = 0;

		if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
		{
			seq = TRACE("defineObject("+key+", \""+group_name+"\", "+attrs+")");
		}

		CacheHandle handle = null;

		try
		{
			// Both key and group are required; attrs may be null.
			if (group_name == null || key == null)
			{
				throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
			}

			handle = getHandle();

			// The handle needs both the region and the group to place the registration.
			handle.register(key, getRegionName(), group_name, attrs);
		}
		catch(Exception e)
		{
			throw exceptionHandler("CacheAccess.defineObject", e);
		}
		finally
		{
			if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
			{
				TRACE("return", seq);
			}
		}
	}

	/**
	 * 現在の名前空間で属性群を再設定します。<BR>
	 * @param attrs Attributes
	 * @return  nothing
	 */

	public void resetAttributes(Attributes attrs)
	throws CacheException, InvalidHandleException
	{
		// Uses the default group name as the key, so this resets the attributes of the region's
		// own group entry.
		resetAttributes(getDefGrpName(), attrs);
	}

	/**
	 * 現在の名前空間で属性群を再設定します。<BR>
	 * @param key Object
	 * @param attrs Attributes
	 * @return  nothing
	 */

	public void resetAttributes(Object key, Attributes attrs)
	throws CacheException, InvalidHandleException
	{
		long seq = 0;

		if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
		{
			seq = TRACE("resetAttributes("+key+", "+attrs+")");
		}

		try
		{
			if (key == null)
			{
				throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
			}

			// getHandle runs inside the try, so a released handle surfaces as a wrapped
			// InvalidHandleException.
			getHandle().resetAttributes(key, getRegionName(), attrs);
		}
		catch(Exception e)
		{
			throw exceptionHandler("CacheAccess.resetAttributes", e);
		}
		finally
		{
			if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
			{
				TRACE("return", seq);
			}
		}
	}

	/**
	 * キャッシュオブジェクトを取得します。
	 * @param key Object
	 * @return  Objectのインスタンス
	 */

	public Object get(Object key)
	throws ObjectNotFoundException, NotARetrievableObjectException, RegionNotFoundException,
			   InvalidHandleException, CacheException
	{
		long seq = 0;

		if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
		{
			seq = TRACE("get("+key+")");
		}

		Object result = null;

		try
		{
			if (key == null)
			{
				throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
			}

			// Looks in the region's default group and passes no load attributes.
			result = getHandle().locateObject(key, getRegionName(), getDefGrpName(), null);
		}
		catch (NullObjectException e)
		{
			// NullObjectException is caught before the general handler and becomes
			// ObjectNotFoundException. For key k1, the message is EXP_OBJNFOUND followed directly
			// by "\"k1\"".
			throw exceptionHandler("CacheAccess.get", new ObjectNotFoundException(""+CacheInternal.EXP_OBJNFOUND+"\""+key+"\""));
		}
		catch(Exception e)
		{
			throw exceptionHandler("CacheAccess.get", e);
		}
		finally
		{
			if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
			{
				// On failure, result is still null, so the return trace logs null.
				TRACE("return:"+result, seq);
			}
		}

		return result;
	}

	/**
		キャッシュオブジェクトを取得します。オプションの特質を指定可能です。
		@param key Object
		@param attrs Object
		@return  Objectのインスタンス
	*/

	public Object get(Object key, Object attrs)
	throws ObjectNotFoundException, NotARetrievableObjectException, RegionNotFoundException,
				   InvalidHandleException, CacheException
	{
		long seq = 0;

		if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
		{
			seq = TRACE("get("+key+", "+attrs+")");
		}

		Object result = null;

		try
		{
			if (key == null)
			{
				throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
			}

			// Same lookup as get(key), but the caller's attributes are passed on to the handle.
			result = getHandle().locateObject(key, getRegionName(), getDefGrpName(), attrs);
		}
		catch (NullObjectException e)
		{
			throw exceptionHandler("CacheAccess.get", new ObjectNotFoundException(""+CacheInternal.EXP_OBJNFOUND+"\""+key+"\""));
		}
		catch(Exception e)
		{
			throw exceptionHandler("CacheAccess.get", e);
		}
		finally
		{
			if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
			{
				TRACE("return:"+result, seq);
			}
		}

		return result;
	}

	/**
	 *
	 * キャッシュオブジェクトを取得します。オプションの特質を指定可能です。
	 * @param key Object
	 * @param group String  群指定
	 * @param attrs Object
	 * @return  Objectのインスタンス
	 */

	public Object get(Object key, String group, Object attrs)
	throws ObjectNotFoundException, NotARetrievableObjectException, RegionNotFoundException,
				   InvalidHandleException, CacheException
	{
		long seq = 0;

		if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
		{
			seq = TRACE("get("+key+", \""+group+"\", "+attrs+")");
		}

		Object result = null;

		try
		{
			// An explicit group must be non-null, in addition to the key.
			if (key == null || group == null)
			{
				throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
			}

			result = getHandle().locateObject(key, getRegionName(), group, attrs);
		}
		catch (NullObjectException e)
		{
			// A missing object is reported as ObjectNotFoundException, with the key quoted as in
			// the other get overloads.
			throw exceptionHandler("CacheAccess.get", new ObjectNotFoundException(""+CacheInternal.EXP_OBJNFOUND+"\""+key+"\""));
		}
		catch(Exception e)
		{
			throw exceptionHandler("CacheAccess.get", e);
		}
		finally
		{
			if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
			{
				TRACE("return:"+result, seq);
			}
		}

		return result;
	}

	/**
	 * キャッシュにオブジェクトを前もってロードします。<BR>
	 * ロードされたオブジェクトは返しません。
	 *
	 * @param key Object
	 */

	public void preLoad(Object key)
	throws ObjectNotFoundException, InvalidHandleException, CacheException
	{
		// Preloads into the default group with no attributes.
		preLoad(key, getDefGrpName(), null);
	}

	/**
	 * キャッシュにオブジェクトを前もってロードします。<BR>
	 * ロードされたオブジェクトは返しません。
	 *
	 * @param key Object
	 * @param attrs  Object
	 */

	public void preLoad(Object key, Object attrs)
	throws ObjectNotFoundException, InvalidHandleException, CacheException
	{
		// Preloads into the default group with the caller's attributes.
		preLoad(key, getDefGrpName(), attrs);
	}

	/**
	 * キャッシュにオブジェクトを前もってロードします。<BR>
	 * ロードされたオブジェクトは返しません。
	 *
	 * @param key Object
	 * @param group String
	 * @param attrs  Object
	 */

	public void preLoad(Object key, String group, Object attrs)
	throws ObjectNotFoundException, InvalidHandleException, CacheException
	{
		long seq = 0;

		if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
		{
			seq = TRACE("preLoad("+key+", \""+group+"\", "+attrs+")");
		}

		try
		{
			if (key == null || group == null)
			{
				// Here a null key or group is reported as ObjectNotFoundException, the type this
				// method declares, rather than NullObjectNameException.
				throw new ObjectNotFoundException(CacheInternal.EXP_NULLOBJNAM);
			}

			// Only asks the handle to load the object; nothing is returned to the caller.
			getHandle().preLoadObject(key, getRegionName(), group, attrs);
		}
		catch (Exception e)
		{
			throw exceptionHandler("CacheAccess.preLoad", e);
		}
		finally
		{
			if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
			{
				TRACE("return", seq);
			}
		}
	}

	/**
	 * キャッシュにオブジェクトを格納します。
	 *
	 * @param key Object
	 * @param value Object
	 * @return  nothing
	 */

	public void put(Object key, Object value)
	throws CacheException
	{
		// Stores in the default group with no attributes.
		put(key, getDefGrpName(), value, null);
	}

	/**
	 * キャッシュにオブジェクトを格納します。
	 *
	 * @param key Object
	 * @param group String
	 * @param value Object
	 * @return  nothing
	 */

	public void put(Object key, String group, Object value)
	throws CacheException
	{
		// Stores in the named group with no attributes.
		put(key, group, value, null);
	}

	/**
	 * キャッシュにオブジェクトを格納します。
	 *
	 * @param key Object
	 * @param attrs Attributes
	 * @param value Object
	 * @return  nothing
	 */

	public void put(Object key, Attributes attrs, Object value)
	throws CacheException
	{
		// Reorders the arguments into the four-argument form, using the default group.
		put(key, getDefGrpName(), value, attrs);
	}

	/**
	 * キャッシュにオブジェクトを格納します。
	 *
	 * @param key Object
	 * @param group String
	 * @param value Object
	 * @param attr Attributes
	 * @return  nothing
	 */

	public void put(Object key, String group, Object value, Attributes attr)
	throws CacheException
	{
		long seq = 0;

		if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
		{
			seq = TRACE("put("+key+", \""+group+"\", "+value+", "+attr+")");
		}

		try
		{
			// Names are checked before the value. put(null, null) therefore reports a null name,
			// while put("k", null) reports NullObjectException with message EXP_NULLOBJ + ":
			// \"k\"".
			if (key == null || group == null)
			{
				throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
			}

			if (value == null)
			{
				throw new NullObjectException(""+CacheInternal.EXP_NULLOBJ+": \""+key+"\"");
			}

			// The attributes may be null; the three-argument overloads pass null.
			getHandle().putObject(key, getRegionName(), group, value, attr);
		}
		catch(Exception e)
		{
			throw exceptionHandler("CacheAccess.put", e);
		}
		finally
		{
			if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
			{
				TRACE("return", seq);
			}
		}
	}

	/**
	 * 既存のキャッシュオブジェクトを置き換えます。<BR>
	 * @param key Object
	 * @param value Object
	 * @return  置き換えの結果のオブジェクト
	 */

	public Object replace(Object key, Object value)
	throws CacheException
	{
		// Replaces within the default group.
		return replace(key, getDefGrpName(), value);
	}

	/**
	 * 既存のキャッシュオブジェクトを置き換えます。<BR>
	 * @param key Object
	 * @param group String
	 * @param value Object
	 * @return  置き換えの結果のオブジェクト
	 */

	public Object replace(Object key, String group, Object value)
	throws CacheException, NullObjectException
	{
		long seq = 0;

		if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
		{
			seq = TRACE("replace("+key+", \""+group+"\", "+value+")");
		}

		Object result = null;

		try
		{
			if (key == null || group == null)
			{
				throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
			}

			if (value == null)
			{
				throw new NullObjectException(""+CacheInternal.EXP_NULLOBJ+": \""+key+"\"");
			}

			// Unlike put, no attributes are passed to the handle. The returned object is whatever
			// replaceObject gives back.
			result = getHandle().replaceObject(key, getRegionName(), group, value);
		}
		catch(Exception e)
		{
			throw exceptionHandler("CacheAccess.replace", e);
		}
		finally
		{
			if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
			{
				TRACE("return:"+result, seq);
			}
		}

		return result;
	}

	/**
	 * 現在の参照RegionAccess内のオブジェクトを無効にします。
	 * @return  nothing
	 */

	public void invalidate()
	throws CacheException
	{
		// Uses the default group name as the key, so this targets the region's own group entry.
		invalidate(getDefGrpName());
	}

	/**
	 * 現在のRegionAccess内の名付けられたオブジェクトを無効にします。
	 * @param key Object
	 * @return  nothing
	 */

	public void invalidate(Object key)
	throws CacheException
	{
		long seq = 0;

		if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
		{
			seq = TRACE("invalidate("+key+")");
		}

		try
		{
			if (key == null)
			{
				throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
			}

			// Only the key and the region reach the handle; no group is passed.
			getHandle().invalidate(key, getRegionName());
		}
		catch(Exception e)
		{
			throw exceptionHandler("CacheAccess.invalidate", e);
		}
		finally
		{
			if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
			{
				TRACE("return", seq);
			}
		}
	}

	/**
	 * 現在の参照RegionAccess内のオブジェクトを無効化にします。
	 * @return  nothing
	 */

	public void disable()
	throws CacheException
	{
		// Disables the entry named after the region's default group.
		disable(getDefGrpName());
	}

	/**
	 * 現在の参照RegionAccess内のオブジェクトを無効化にします。
	 * @param key Object
	 * @return  nothing
	 */

	public void disable(Object key)
	throws CacheException
	{
		long seq = 0;

		if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
		{
			seq = TRACE("disable("+key+")");
		}

		try
		{
			if (key == null)
			{
				throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
			}

			// As with invalidate, the key is resolved against the region alone.
			getHandle().disable(key, getRegionName());
		}
		catch(Exception e)
		{
			throw exceptionHandler("CacheAccess.disable", e);
		}
		finally
		{
			if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
			{
				TRACE("return", seq);
			}
		}
	}

	/**
	 * 現在の参照RegionAccess内のオブジェクトを有効化にします。
	 * @return  nothing
	 */

	public void enable()
	throws CacheException
	{
		// Enables the entry named after the region's default group.
		enable(getDefGrpName());
	}

	/**
	 * 現在の参照RegionAccess内のオブジェクトを有効化にします。
	 * @param key Object
	 * @return  nothing
	 */

	public void enable(Object key)
	throws CacheException
	{
		long seq = 0;

		if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
		{
			seq = TRACE("enable("+key+")");
		}

		try
		{
			if (key == null)
			{
				throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
			}

			// Reverses disable for the same key-and-region pair.
			getHandle().enable(key, getRegionName());
		}
		catch(Exception e)
		{
			throw exceptionHandler("CacheAccess.enable", e);
		}
		finally
		{
			if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
			{
				TRACE("return", seq);
			}
		}
	}

	/**
	 * 現在の参照RegionAccess内のオブジェクトが無効かどうかチェックします。
	 * @return  無効ならtrue
	 */

	public boolean isDisabled()
	throws CacheException
	{
		// Checks the entry named after the region's default group.
		return isDisabled(getDefGrpName());
	}

	/**
	 * 現在の参照RegionAccess内のオブジェクトが無効かどうかチェックします。
	 * @param key Object
	 * @return  無効ならtrue
	 */

	public boolean isDisabled(Object key)
	throws CacheException
	{
		long seq = 0;

		if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
		{
			seq = TRACE("isDisabled("+key+")");
		}

		try
		{
			if (key == null)
			{
				throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
			}

			// The finally block still logs the return trace before this value reaches the caller.
			return getHandle().isDisabled(key, getRegionName());
		}
		catch(Exception e)
		{
			throw exceptionHandler("CacheAccess.isDisabled", e);
		}
		finally
		{
			if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
			{
				TRACE("return", seq);
			}
		}
	}

	/**
	* 保存の属性を持つオブジェクトを保存。
	* 保存属性がないものは無視されます。
	* @return  nothing
	*/

	public void save()
	throws CacheException, NullObjectNameException
	{
		// Saves the entry named after the region's default group.
		save(getDefGrpName());
	}

	/**
	* 保存の属性を持つオブジェクトを保存。
	* 保存属性がないものは無視されます。
	* @param key Object
	* @return  nothing
	*/

	public void save(Object key)
	throws CacheException, NullObjectNameException
	{
		long seq = 0;

		if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
		{
			seq = TRACE("save("+key+")");
		}

		// Because this call comes before the try, a released handle throws InvalidHandleException
		// directly. No return trace is logged in that case.
		CacheHandle handle = getHandle();

		try
		{
			if (key == null)
			{
				throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
			}

			handle.saveObject(key, getRegionName());
		}
		catch(Exception e)
		{
			throw exceptionHandler("CacheAccess.save", e);
		}
		finally
		{
			if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
			{
				TRACE("return", seq);
			}
		}
	}

	/**
	 * キャッシュリソースの返却
	 * 保持しているキャッシュハンドルを解放する
	 */

	public void close()
	{
		long seq = 0;

		if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
		{
			TRACE("close()");
		}

		try
		{
			// After this, every instance method that needs the handle fails with
			// InvalidHandleException. Calling close twice does no harm because releaseHandle
			// checks for null.
			releaseHandle();
		}
		catch(Exception e)
		{
			CacheInternal.exceptionLog(CacheInternal.MEM, e);
		}
	}

	/** 新しい群を生成
	 * @param group String
	 * @return  nothing
	 */

	public void defineGroup(String group)
	throws CacheException
	{
		// The parent defaults to the region's own group. On region "orders", defineGroup("g1")
		// creates g1 under "orders".
		defineGroup(group, getDefGrpName(), null);
	}

	/** 新しい群を生成
	 * @param group String
	 * @param parent String
	 * @return  nothing
	 */

	public void defineGroup(String group, String parent)
	throws CacheException
	{
		// Creates the group with null attributes.
		defineGroup(group, parent, null);
	}

	/** 新しい群を生成
	 * @param group String
	 * @param attrs Attributes optional
	 * @return  nothing
	 */

	public void defineGroup(String group, Attributes attrs)
	throws CacheException
	{
		// Uses the default group as the parent.
		defineGroup(group, getDefGrpName(), attrs);
	}

	/** 新しい群を生成
	 * @param group String
	 * @param parent String
	 * @param attrs Attributes optional
	 * @return  nothing
	 */

	public void defineGroup(String group, String parent, Attributes attrs)
	throws CacheException
	{
		long seq = 0;

		if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
		{
			seq = TRACE("defineGroup(\""+group+"\", \""+parent+"\", "+attrs+")");
		}

		try
		{
			if (group == null || parent == null)
			{
				throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
			}

			// The group is created in this region, with the caller's parent in the fourth slot and
			// the third slot null.
			getHandle().createGroup(group, getRegionName(), null, parent, attrs);
		}
		catch(Exception e)
		{
			throw exceptionHandler("CacheAccess.defineGroup", e);
		}
		finally
		{
			if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
			{
				TRACE("return", seq);
			}
		}
	}


	public void defineSubRegion(String subRegion)
	throws CacheException
	{
		// Creates the sub-region with null attributes.
		defineSubRegion(subRegion, null);
	}

	public void defineSubRegion(String subRegion, Attributes attrs)
	throws CacheException
	{
		long seq = 0;

		if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
		{
			seq = TRACE("defineSubRegion(\""+subRegion+"\", \""+attrs+")");
		}

		try
		{
			if (subRegion == null)
			{
				throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
			}

			// A released handle fails here, inside the try, and is wrapped.
			CacheHandle handle = getHandle();

			// create sub group named like sub region
			String groupRegionName = getRegionName() + SUBREGION_DELIM + subRegion;

			// The sub-region is a group whose name and region are both the composed path. For
			// example, "orders" + "/" + "eu" gives "orders/eu". The current region's name fills
			// both the third slot and the fourth (parent) slot. Failures are labelled
			// CacheAccess.defineGroup in the wrapped message.
			handle.createGroup(groupRegionName, groupRegionName, getRegionName(), getRegionName(), attrs);
		}
		catch(Exception e)
		{
			throw exceptionHandler("CacheAccess.defineGroup", e);
		}
		finally
		{
			if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
			{
				TRACE("return", seq);
			}
		}
	}

	/**
	 * Builds the same composed name that defineSubRegion uses, so on region "orders",
	 * getSubRegion("eu") returns an access for "orders/eu". Calling it again composes further, for
	 * example "orders/eu/x". The sub-region's existence is not checked. A null argument
	 * concatenates to "orders/null".
	 */
	public CacheAccess getSubRegion(String region)
	throws CacheException
	{
		if (initCacheService() == false)
		{
			throw new CacheNotAvailableException(CacheInternal.EXP_NA);
		}

		long seq = 0;

		if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
		{
			seq = TRACE("getSubRegion("+region+")");
		}

		String groupRegionName = getRegionName() + SUBREGION_DELIM + region;

		CacheAccess rw;
		// The new instance takes its own pooled handle, independent of this one's.
		rw = new CacheAccess(groupRegionName);

		if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
		{
			TRACE("return:"+rw, seq);
		}

		return rw;
	}


	public String getParent()
	throws CacheException
	{
		String result = null;

		long seq = 0;

		if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
		{
			seq = TRACE("getParent()");
		}

		try
		{
			// Only RegionNotFoundException is wrapped here. Any other exception propagates as
			// thrown, and no return trace is logged on failure.
			result = getHandle().getParent(getDefGrpName());
		}
		catch (RegionNotFoundException e)
		{
			throw exceptionHandler("CacheAccess.getAccess", e);
		}

		if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
		{
			TRACE("return:"+result, seq);
		}

		return result;
	}



	/** Create a pool of objects of pool policy option
	*	@param pool_name String
	*	@param factory PoolInstanceFactory
	*	@param attrs Attributes
	*	@param start int
	*	@param end int
	*	@return  nothing
	*/

	public void createPool(String pool_name, PoolInstanceFactory factory, Attributes attrs,
	int start, int end)
	throws InvalidArgumentException, CacheException
	{
		// Creates the pool in the region's default group.
		createPool(pool_name, getDefGrpName(), factory, attrs, start, end);
	}

	/** Create a pool of objects of pool policy option
	*	@param pool_name String
	*	@param group String
	*	@param factory PoolInstanceFactory
	*	@param attrs Attributes
	*	@param pool_start int
	*	@param pool_end int
	*	@return  nothing
	*/

	public void createPool(String pool_name, String group, PoolInstanceFactory factory,
	Attributes attrs, int pool_start, int pool_end)
	throws InvalidArgumentException, CacheException
	{
		long seq = 0;

		if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
		{
			seq = TRACE("createPool(\""+pool_name+"\", "+"\""+group+"\", "+attrs+", "+
			pool_start+", "+pool_end+")");
		}

		try
		{
			if (pool_name == null || group == null)
			{
				throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
			}

			// Pool creation goes through PoolAccess rather than the held handle. Only the names
			// are checked here; the factory, attributes and bounds are passed on as given.
			PoolAccess.createPool(getRegionName(), group, pool_name, factory, attrs,
			pool_start, pool_end);
		}
		catch(Exception e)
		{
			throw exceptionHandler("CacheAccess.createPool", e);
		}
		finally
		{
			if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
			{
				TRACE("return", seq);
			}
		}
	}

	/**
	 *	Destroy this region, unless it is the default region
	 */

	public void destroy()
	throws CacheException
	{
		long seq = 0;

		if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
		{
			seq = TRACE("destroy()");
		}

		try
		{
			// The default region is never destroyed; calling this on it silently does nothing.
			if (getRegionName().equals(getDefRegionName()) == false)
			{
				// Destroys the entry named after the region's own group. The handle is then
				// released, so this instance can no longer be used.
				getHandle().destroy(getDefGrpName(), getRegionName());
				releaseHandle();
			}
		}
		catch(Exception e)
		{
			throw exceptionHandler("CacheAccess.destroy", e);
		}
		finally
		{
			if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
			{
				TRACE("return", seq);
			}
		}
	}

	/**
	 *	Destroy the named object in the current region
	 *	@param  arg Object
	 */

	public void destroy(Object arg)
	throws CacheException
	{
		long seq = 0;

		if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
		{
			seq = TRACE("destroy("+arg+")");
		}

		try
		{
			if (arg == null)
			{
				throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
			}

			// A key equal to the default region's name is skipped silently, whatever region this
			// instance is bound to.
			if (arg.equals(getDefRegionName()) == false)
			{
				getHandle().destroy(arg, getRegionName());

				// destroying current region, release handle access
				if (arg.equals(getDefGrpName()))
				{
					releaseHandle();
				}
			}
		}
		catch(Exception e)
		{
			throw exceptionHandler("CacheAccess.destroy", e);
		}
		finally
		{
			if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
			{
				TRACE("return", seq);
			}
		}
	}

	/**
	 *
	 *  全てのレスポンスを待ち受け
	 * @param wait_timeout int
	 * @return  nothing
	 */

	public void waitForResponse(int wait_timeout)
	throws CacheException
	{
		long seq = 0;

		if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
		{
			seq = TRACE("waitForResponse("+wait_timeout+")");
		}

		// Fetched outside the try, so a released handle is not wrapped.
		CacheHandle handle = getHandle();

		try
		{
			// The timeout is passed through unchanged to the handle.
			handle.waitForAllResponse(wait_timeout);
		}
		catch(Exception e)
		{
			throw exceptionHandler("CacheAccess.waitForResponse", e);
		}
		finally
		{
			if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
			{
				TRACE("return", seq);
			}
		}
	}

	/**
	 *
	 * cancel all on-going responses
	 * @return  nothing
	 */

	public void cancelResponse()
	throws CacheException
	{
		long seq = 0;

		if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
		{
			seq = TRACE("cancelResponse()");
		}

		// Fetched outside the try, as in waitForResponse.
		CacheHandle handle = getHandle();

		try
		{
			handle.cancelAllResponse();
		}
		catch(Exception e)
		{
			throw exceptionHandler("CacheAccess.cancelResponse", e);
		}
		finally
		{
			if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
			{
				TRACE("return", seq);
			}
		}
	}

	/**
	 *  get ownership on the current working group
	 */

	public Object getOwnership(int timeout_ms)
	throws CacheException
	{
		// The default group name serves as both the ownership content and the group.
		return getOwnership(getDefGrpName(), getDefGrpName(), timeout_ms);
	}

	/**
	 *  get ownership on the current working group
	 * @param content Object Object for ownership control
	 */

	public Object getOwnership(Object content, int timeout_ms)
	throws CacheException
	{
		// Uses the region's default group.
		return getOwnership(content, getDefGrpName(), timeout_ms);
	}

	/**
	 *
	 *  ownershipを取得します。
	 * @param content Object
	 * @param group String
	 * @param timeout_ms int
	 * @return  ownership
	 */

	public Object getOwnership(Object content, String group, int timeout_ms)
	throws CacheException
	{
		long seq = 0;

		if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
		{
			seq = TRACE("getOwnership("+content+", "+group+", "+timeout_ms+")");
		}

		try
		{
			if (content == null || group == null)
			{
				throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
			}

			return getHandle().getOwnership(content, getRegionName(), group, timeout_ms);
		}
		catch (TimeoutException e)
		{
			// A timeout is rethrown as is so that callers can tell it apart from other failures.
			// This catch must come before the general one, which wraps everything else.
			throw e;
		}
		catch(Exception e)
		{
			throw exceptionHandler("CacheAccess.getOwnership", e);
		}
		finally
		{
			if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
			{
				TRACE("return", seq);
			}
		}
	}

	/** Is a name already registered in the current region?
	 */

	public boolean isPresent(Object key)
	{
		// Never throws. A null key, a released handle or any handle error all produce false.
		long seq = 0;

		if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
		{
			seq = TRACE("isPresent("+key+")");
		}

		try
		{
			if (key == null)
			{
				throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
			}

			return getHandle().isPresent(key, getRegionName());
		}
		catch(Exception e)
		{
			// The CacheException built here is not thrown; only its construction happens before
			// false is returned.
			exceptionHandler("CacheAccess.isPresent", e);
			return false;
		}
		finally
		{
			if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
			{
				TRACE("return", seq);
			}
		}
	}

	/**
	 *
	 *  ownershipを解放します。
	 * @param timeout_ms int
	 * @return  nothing
	 */

	public void releaseOwnership(int timeout_ms)
	throws CacheException
	{
		long seq = 0;

		if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
		{
			TRACE("releaseOwnership("+timeout_ms+")");
		}

		// Releases ownership on the default group name.
		releaseOwnership(getDefGrpName(), timeout_ms);
	}

	/**
	 *
	 *  ownershipを解放します。
	 * @param content Object
	 * @param timeout_ms int
	 * @return  nothing
	 */

	public void releaseOwnership(Object content, int timeout_ms)
	throws CacheException
	{
		long seq = 0;

		if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
		{
			seq = TRACE("releaseOwnership("+content+", "+timeout_ms+")");
		}

		try
		{
			if (content == null)
			{
				throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
			}

			// Unlike getOwnership, no group is passed, only the content and the region.
			getHandle().releaseOwnership(content, getRegionName(), timeout_ms);
		}
		catch(Exception e)
		{
			throw exceptionHandler("CacheAccess.releaseOwnership", e);
		}
		finally
		{
			if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
			{
				TRACE("return", seq);
			}
		}
	}

	/** Get current working group attributes
	*	@return  Attributes
	*/

	public Attributes getAttributes()
	throws CacheException
	{
		long seq = 0;

		if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
		{
			seq = TRACE("getAttributes()");
		}

		// Goes through the keyed overload, so debug logging shows two sequence ids: one for this
		// call and one nested.
		Attributes attrs = getAttributes(getDefGrpName());

		if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
		{
			TRACE("return:"+attrs, seq);
		}

		return attrs;
	}

	/** Get attributes of the named object
	*	@param key Object
	*	@return  Attributes
	*/

	public Attributes getAttributes(Object key)
	throws CacheException
	{
		long seq = 0;

		if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
		{
			seq = TRACE("getAttributes("+key+")");
		}

		Attributes attrs = null;

		try
		{
			if (key == null)
			{
				throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
			}

			// Attributes are looked up by key within the region.
			attrs = getHandle().getAttributes(key, getRegionName());
		}
		catch(Exception e)
		{
			throw exceptionHandler("CacheAccess.getAttributes", e);
		}
		finally
		{
			if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
			{
				TRACE("return:"+attrs, seq);
			}
		}

		return attrs;
	}

	/**
	*  @param pool_name String
	*  @return  PoolAccess object
	*/
	    public PoolAccess getPool(String pool_name)
	    throws NotAPoolException, ObjectNotFoundException, CacheException
	    {
	            long seq = 0;

	            if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
	                    seq = TRACE("getPool(\""+pool_name+"\")");

	            PoolAccess pool = null;

	            try
	            {
	                    // Lookup goes through PoolAccess, not the held handle. A missing pool, or
	                    // a name that is not a pool, comes back wrapped.
	                    pool = PoolAccess.getPool(getRegionName(), pool_name);
	            }
	            catch(Exception e)
	            {
	                    throw exceptionHandler("CacheAccess.getPool", e);
	            }
	            finally
	            {
	                    if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
	                            TRACE("return:"+pool, seq);
	            }

	            return pool;
	}

	/**
	 * @return  string
	 */

	public String getRegionName()
	{
		// Set once in the constructor and never changed.
		return region_;
	}
	/**
		 * regionに属する個々のオブジェクトを列挙します。
	 * @return  オブジェクト名のリスト
	 */

	public Object[] listNames()
	throws RegionNotFoundException, InvalidHandleException, CacheException
	{
		long seq = 0;

		if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
		{
			seq = TRACE("listNames()");
		}

		// The handle is fetched outside any try, so handle and lookup exceptions reach the caller
		// unwrapped, with no return trace.
		Object[] r = getHandle().listNames(getRegionName());

		if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
		{
			TRACE("return:", seq);
		}

		return r;
	}

	/**
	 *   regionに所属するsubregionの名前を列挙します。
	 * @return  オブジェクト名のリスト
	 */

	public String[] listRegions()
	throws RegionNotFoundException, InvalidHandleException, CacheException
	{
		long seq = 0;

		if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
		{
			seq = TRACE("listRegions()");
		}

		// Lists the sub-regions that the handle reports for this region.
		String[] r = getHandle().listRegions(getRegionName());

		if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
		{
			TRACE("return:", seq);
		}

		return r;
	}

	/**
	 *   regionに所属するオブジェクトを列挙します
	 * @return  オブジェクト名のリスト
	 */

	public Enumeration listObjects()
	throws RegionNotFoundException, InvalidHandleException, CacheException
	{
		long seq = 0;

		if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
		{
			seq = TRACE("listObjects()");
		}

		// The enumeration comes directly from the handle's createList for this region.
		Enumeration e = getHandle().createList(getRegionName());

		if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
		{
			TRACE("return:", seq);
		}

		return e;
	}

	/**
		defaultクラス生成子
	*/

	CacheAccess(String region_name)
	{
		// The name is stored without validation. The factory methods decide whether it must
		// already exist.
		region_ = region_name;
		// Every instance takes a pooled handle at construction and holds it until close, destroy
		// or destroy(key) on its own group releases it.
		grphandle_ = CacheHandleQ.getHandle();
	}

	/**
	 * @return  string
	 */

	public static String getDefRegionName()
	{
		// Always returns DEF_QUAL_. The only work done is the paired trace lines.
		long seq = 0;

		if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
		{
			seq = TRACE("getDefRegionName()");
		}

		String result = DEF_QUAL_;

		if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
		{
			TRACE("return:"+result, seq);
		}

		return result;
	}


	/**
	 * @param  message  String
	 * @return  sequence id
	 */

	private final static long TRACE(String message)
	{
		// Passing 0 asks for a fresh sequence id.
		return TRACE(message, 0L);
	}

	/**
	 * @param  message  String
	 * @param  seq long
	 * @return  sequence id
	 */

	private final static long TRACE(String message, long seq)
	{
		long new_seq = seq;

		// Zero means no id yet. The entry trace gets a new id from getSeqId, and the return trace
		// reuses it, giving pairs like "[Seq:42] CacheAccess:get(k1)" and "[Seq:42]
		// CacheAccess:return:v". If debug logging is switched on between entry and return, the
		// stored seq is still 0 and the return line gets a new id.
		if (new_seq == 0)
		{
			new_seq = CacheInternal.getSeqId();
		}

		CacheInternal.logger.log(CacheInternal.MEM+"[Seq:"+new_seq+"] CacheAccess:"+message);

		return new_seq;
	}



	// *** variables
	private String region_ = null;      // region name
	/**
	 * The pooled handle owned by this instance. It is null once released, which getHandle treats
	 * as invalid.
	 */
	private CacheHandle grphandle_ = null;//現在の名前空間を意味する
	private String owned_ = null;

	// *** static variables
	static final String DEF_GROUP_NAME_ = DEF_QUAL_; // default group name

	/**
	 * Joins a parent region name and a child name in defineSubRegion and getSubRegion.
	 */
	static final String SUBREGION_DELIM	= "/";
	static CacheAttributes defcacheattr_ = null;
}
