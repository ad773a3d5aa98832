package oracle.ias.cache;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.ias.cache.group.Address;

/**
 * Configuration attributes of the cache.
 **/
public class CacheAttributes
{
  /**
   * Both names are looked up first as classpath resources at the root, then as paths relative to
   * the working directory.
   */
  static final String DEFAULT_CONFIG = "CacheDefaultConfig.properties";
  static final String CACHE_CONFIG = "OCS4J.properties";

  /**
   * Boolean denoting if this object is distributed or not 
   **/
  public boolean distribute;

  /**
   * The cache version.
   **/
  public String version;

  /**
   * The maximum number of objects in the cache at one time.
   **/
  public int maxObjects;

  /**
   * The maximum size of the cache at one time. Can be 0
   **/
  public int maxSize;

  /**
   * The maximum size allocated for the disk cache. Can be 0
   **/
  public int diskSize;

  /**
   * The directory for storing disk objects
   **/
  public String diskPath;

  /**
   * The interval between clean runs.
   **/
  public int cleanInterval;

  /**
   * The interval between ping runs.
   **/
  public int pingInterval;

  /**
   * Per setLogger, this holds the full class name of a CacheLogger subclass, not an instance.
   */
  public String logger;

  public String logFileName;

  public int logSeverity;

  // list of Address objects representing each node's discovery address
  Vector cacheAddr;

  // true if vars have had values explicitly set so we know to
  // use these values and not the ones in the external cfg file
  public boolean maxObjectsSet;
  public boolean maxSizeSet;
  public boolean diskSizeSet;
  public boolean logSeveritySet;
  public boolean cleanIntervalSet;

  /**
   * Holds the lower-cased key/value pairs of the file being read. It exists only during readConfig
   * and is set to null at its end.
   */
  private Hashtable configTable;
  /**
   * Filled lazily by getConfigInfo so the class lookup happens once.
   */
  static Class cacheAttributesClass;

  /**
   * Default constructor. Will read default configuration.
   * @exception CacheException
   **/
  public CacheAttributes() throws CacheException
  {
    try
    {
      // The Set flags record only calls to the setters. Values read from the configuration file
      // never set them.
      maxObjectsSet = false;
      maxSizeSet = false;
      diskSizeSet = false;
      logSeveritySet = false;
      cleanIntervalSet = false;

      readConfig(DEFAULT_CONFIG, true);
    }
    catch(CacheException e)
    {
      throw e;
    }
    catch(Exception e)
    {
      // Any other failure is wrapped with a null message: a missing file, a non-numeric integer
      // value, or an unresolvable discovery host. A CacheException passes through unchanged.
      throw new CacheException(null, e);
    }
  }

  /**
   * Each field is overwritten only when its key is present with a non-empty value, so a second
   * call layers over the first. The version is taken only from the default config. Integer values
   * must parse with Integer.parseInt, or NumberFormatException propagates.
   */
  void readConfig(String configfile, boolean defConfig) throws Exception
  {
    String val;
    getConfigInfo(configfile);

    if(defConfig)
      if((val = getConfigItem("version")) != null)
        version = val;

    if((val = getConfigItem("cleanInterval")) != null)
      cleanInterval = Integer.parseInt(val);

    if((val = getConfigItem("pingInterval")) != null)
      pingInterval = Integer.parseInt(val);

    if((val = getConfigItem("maxSize")) != null)
      maxSize = Integer.parseInt(val);

    if((val = getConfigItem("maxObjects")) != null)
      maxObjects = Integer.parseInt(val);

    if((val = getConfigItem("logFileName")) != null)
      logFileName = val;

    if((val = getConfigItem("logSeverity")) != null)
      logSeverity = convertSeverity(val);

    if((val = getConfigItem("logger")) != null)
    {
      logger = val;
    }

    if((val = getConfigItem("diskPath")) != null)
    {
      // The literal "null" in any case leaves diskPath as it was. Otherwise '/' becomes the
      // platform separator, e.g. "cache/disk" becomes "cache\disk" on Windows.
      if(!val.equalsIgnoreCase("null"))
        diskPath = val.replace('/', File.separatorChar);
    }

    if((val = getConfigItem("diskSize")) != null)
      diskSize = Integer.parseInt(val);

    if((val = getConfigItem("distribute")) != null)
    {
      // Any value other than "true" in any case turns distribution off.
      if(val.equalsIgnoreCase("true"))
        distribute = true;

      else
        distribute = false;
    }

    if((val = getConfigItem("discoveryAddress")) != null)
    {
      // Entries are added with override, so an entry whose IP is already listed replaces that
      // entry.
      buildAddrList(val);
    }

    // clean up
    configTable = null;
  }

  // gets cache config info & stores it in a hashtable
  void getConfigInfo(String fileName) throws Exception {
    // Each call starts a fresh table, so only the most recently read file is visible.
    configTable = new Hashtable();

    BufferedReader reader;
    char[] chrarr;
    int first, end;
    String key, val;
    InputStream fileIn;

    // look on the classpath first, then fall back to the file system
    String relName = new StringBuffer().append("/").append(fileName).toString();
    Class ref = cacheAttributesClass == null ? 
                (cacheAttributesClass = classForName("oracle.ias.cache.CacheAttributes")) : 
                cacheAttributesClass;
    // The leading "/" makes the lookup absolute from the classpath root rather than relative to
    // this package.
    fileIn = ref.getResourceAsStream(relName);
    if (fileIn == null) {
      // Throws FileNotFoundException when the name exists neither as a resource nor as a file.
      fileIn = new FileInputStream(fileName);
    }

    reader = new BufferedReader(new InputStreamReader(fileIn));
    while(true)
    {
      String curline = reader.readLine();
      if(curline == null)
        break;

      chrarr = curline.toCharArray();
      if(chrarr.length == 0)
        continue;

      // it's a comment, skip
      if(chrarr[0] == '#')
        continue;
     
      for(first=0; first < chrarr.length; first++)
      {
        if(chrarr[first] == '=')
          break;
      }

      // there is no equal sign
      if(first == chrarr.length)
        continue;

      // A '#' is searched for only after the '=', so it ends the value but may appear in a key.
      for(end=first; end < chrarr.length; end++)
      {
        if(chrarr[end] == '#')
          break;
      }

      key = (new String(chrarr, 0, first)).trim();
      // Example: "maxSize = 20 # MB" gives first=8 and end=13, so the key is "maxsize" and the
      // value is "20". Without '#', end is the line length.
      val = (new String(chrarr, first+1, end-first-1)).trim();

      // value has to exist
      if(val.equals(""))
        continue;

      // A later line with the same key replaces the earlier one. getConfigItem lower-cases its
      // argument, so lookups are case-insensitive.
      configTable.put(key.toLowerCase(), val);
    }

    reader.close();
  }

  private String getConfigItem(String key)
  {
    return (String)configTable.get(key.toLowerCase());
  }

  // create list of Address objects representing each node in cluster
  private void buildAddrList(String list) throws UnknownHostException {
    // The expected form is "host:port,host:port". Example: "hostA:7000,:7001" yields hostA:7000
    // and the local host at 7001. Delimiters come back as tokens because the tokenizer's third
    // argument is true. Each host must be followed by a port; a host directly followed by another
    // host fails in parseInt.
    String addrString;
    int portnum;
    InetAddress tempAddr = null;
    StringTokenizer addrList = new StringTokenizer(list, ":,", true);

    while(addrList.hasMoreTokens()) {
      addrString = addrList.nextToken();
      if(addrString.equals(",")) {
        continue;
      }
      else if(addrString.equals(":")) {
        // means they've left the address off in the first
        // address entry. So, assume we can use our own address
        if(tempAddr == null)
          tempAddr = InetAddress.getLocalHost();
 
        continue;
      }

      // we have already found the address but not the port #
      else if(tempAddr != null) {
        // tempAddr is cleared after use, so the next non-delimiter token is read as a host again.
        portnum = Integer.parseInt(addrString);
        addCacheAddr(tempAddr, portnum, true);
        tempAddr = null;
      }
      else {
        // addrstring should be the InetAddress.
        tempAddr = InetAddress.getByName(addrString);
      }
    }
  }

  /** set methods **/
  /**
   * Sets this object to be distributed.
   * @param flag the distribute flag
   **/
  public void setDistribute(boolean flag) 
    { distribute = flag; }

  /**
   * Sets the maximum number of objects.
   **/
  public void setMaxObjects(int val) 
  { 
    maxObjects = val;
    maxObjectsSet = true;
  }

  /**
   * Sets the maximum size of the cache. 
   **/
  public void setMaxSize(int val) 
  { 
    maxSize = val;
    maxSizeSet = true;
  }

  /**
   * Sets the maximum size of the disk cache. 
   **/
  public void setDiskSize(int val) 
  { 
    diskSize = val;
    diskSizeSet = true;
  }

  /**
   * Sets the disk cache's root directory. 
   **/
  public void setDiskPath(String val) 
    { diskPath = val; }

  /**
   * Sets the cleaning interval
   **/
  public void setCleanInterval(int val) 
  { 
    cleanInterval = val;
    cleanIntervalSet = true;
  }

  /**
   * Sets the ping interval
   **/
  public void setPingInterval(int val) 
    { pingInterval = val; }

  /**
   * Sets the logger to user defined oracle.ias.cache.CacheLogger
   * @param logger the full class name 
   **/
  public void setLogger(String logger)
    { this.logger = logger; }

  /**
   * Sets the log severity level
   * @param severity the severity level
   **/
  public void setLogSeverity(int severity)
  { 
    logSeverity = severity;
    logSeveritySet = true;
  }

  /**
   * Sets the user defined log file name
   * @param name the log file name
   **/
  public void setLogFileName(String name)
    { logFileName = name; }
  
  /**
   * Adds an address of a node participating in the distributed
   * cache.  The address is an InetAddress object which represents
   * the discovery port of this node.
   *
   * @param addr the InetAddress of the node
   * @param portnum the discovery port # of the node
   **/

  public void addCacheAddr(InetAddress addr, int portnum) { 
    // Always appends, so the same address may appear more than once.
    addCacheAddr(addr, portnum, false);
  }

  /**
   * With override, the first entry with the same IP string is replaced whatever its port, so two
   * ports on one host collapse to one entry. Without override, the address is always appended.
   */
  public void addCacheAddr(InetAddress addr, int portnum, boolean override) { 
    if(cacheAddr == null) {
      cacheAddr = new Vector();
    }

    Address nodeAddr = new Address(addr, portnum);
    // replace an existing address or add it?
    if(override) {
      int size = cacheAddr.size();
      boolean replace = false;
      int i;
      
      for(i=0; i < size; i++)
      {
        Address curaddr = (Address)cacheAddr.elementAt(i);
        if(curaddr != null)
        {
          if(curaddr.getIPString().equals(nodeAddr.getIPString()))
          {
            replace = true;
            break;
          }
        }
      }

      // After the break, i still holds the index of the matching entry.
      if(replace)
      {
        // replace this address
        cacheAddr.setElementAt(nodeAddr, i);
      }
      else
      {
        // add the address
        cacheAddr.addElement(nodeAddr);
      }
    }

    else
      cacheAddr.addElement(nodeAddr);
  }

  // return an enumeration of the cache nodes in this cache build group
  public Enumeration getCacheAddrs() {
    // Walks the live vector and yields each address's getString() value rather than the Address
    // objects.
    return new AddrEnumerator();
  }

  /**
   * Returns the internal vector itself, which is null until an address is added.
   */
  Vector getAddrList() {
    return cacheAddr;
  }

  // returns a string representing the list of cache addresses
  public String getAddrListString() {
    // "none" is returned when no addresses are known.
    String cacheAddrList = "none";
    int i;

    if(cacheAddr == null || cacheAddr.isEmpty())
      return cacheAddrList; 

    Address nodeAddr;

    // get the first element
    nodeAddr = (Address)cacheAddr.elementAt(0);
    cacheAddrList = nodeAddr.toString();

    for(i=1; i < cacheAddr.size(); i++) {
      nodeAddr = (Address)cacheAddr.elementAt(i);
      cacheAddrList = cacheAddrList + "," + nodeAddr.toString(); 
    }

    return cacheAddrList;
  }

  private class AddrEnumerator implements Enumeration {
    int next;

    AddrEnumerator() {
      next = 0;
    }

    public boolean hasMoreElements() {
      if(cacheAddr == null) {
        return false;
      }
      else
      if(next >= cacheAddr.size()) return false;

      return true;
    }

    public Object nextElement() {
      if(cacheAddr == null) {
        throw new NoSuchElementException();
      }

      Address curaddr = (Address)cacheAddr.elementAt(next);
      next++;

      // return the address string
      return curaddr.getString();
    }
  }

  /**
   *  Returns a string representation of the attributes.
   **/
  public String toString()
  {
    String retVal;
    String severityStr, maxCache;

    // A maxSize of 0 means the cache is bounded by object count alone.
    if(maxSize == 0)
      maxCache = "using count only";
    else
      maxCache = String.valueOf(maxSize) + " mb";

    severityStr = convertSevToString(logSeverity);

    retVal = new String( 
                 "distribute = " + distribute +
                 " \n" + "version = " + version + 
                 "\n" + "max objects = " + maxObjects + 
                 "\n" + "max cache size = " + maxCache + 
                 "\n" + "diskSize = " + diskSize + " mb" +
                 "\n" + "diskPath = " + diskPath +
                 "\n" + "clean interval = " + cleanInterval + 
                 "\n" + "ping interval = " + pingInterval + 
                 "\n" + "LogFileName = " + logFileName +
                 "\n" + "Logger = " + logger + 
                 "\n" + "Log severity = " + severityStr +
                 "\n" + "cache address list = " + 
                    getAddrListString());

    return retVal;
  }

  /**
   * Names match in any case. An unrecognized name maps to DEFAULT without error.
   */
  private int convertSeverity(String severity)
  {
     if (severity.equalsIgnoreCase("OFF"))
     {
        return CacheLogger.OFF;
     }
     else if (severity.equalsIgnoreCase("FATAL"))
     {
        return CacheLogger.FATAL;
     }
     else if (severity.equalsIgnoreCase("ERROR"))
     {
        return CacheLogger.ERROR;
     }
     else if (severity.equalsIgnoreCase("DEFAULT"))
     {
        return CacheLogger.DEFAULT;
     }
     else if (severity.equalsIgnoreCase("WARNING"))
     {
        return CacheLogger.WARNING;
     }
     else if (severity.equalsIgnoreCase("TRACE"))
     {
        return CacheLogger.TRACE;
     }
     else if (severity.equalsIgnoreCase("INFO"))
     {
        return CacheLogger.INFO;
     }
     else if (severity.equalsIgnoreCase("DEBUG"))
     {
        return CacheLogger.DEBUG;
     }
     else
     {
        return CacheLogger.DEFAULT;
     }
  }

  /**
   * A value matching no constant is shown as "unknown severity N".
   */
  private String convertSevToString(int severity)
  {
    if(severity == CacheLogger.OFF)
      return "OFF";

    if(severity == CacheLogger.FATAL)
      return "FATAL";

    if(severity == CacheLogger.ERROR)
      return "ERROR";

    if(severity == CacheLogger.DEFAULT)
      return "DEFAULT";

    if(severity == CacheLogger.WARNING)
      return "WARNING";

    if(severity == CacheLogger.TRACE)
      return "TRACE";

    if(severity == CacheLogger.INFO)
      return "INFO";

    if(severity == CacheLogger.DEBUG)
      return "DEBUG";

    return "unknown severity " + String.valueOf(severity);
  }
  /**
   * Turns the checked ClassNotFoundException into an error so the lookup can sit inside an
   * expression.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
