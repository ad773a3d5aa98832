package oracle.ias.cache;

/**
 * The general exception thrown by the Cache API when a cache error occurs.
 *
 **/

public class CacheException extends Exception {

  /**
   * The base exception used for creating this exception
   **/
  protected Exception base;

  /**
   * Flag indicating whether this error has been logged
   **/
  private boolean logged;

  private String message;

  private String infoMsg;

  /**
   * Creates a new <code>CacheException</code> instance.
   */
  public CacheException() {
    base = null;
    logged = false;
    message = null;
    infoMsg = null;
  }

  /**
   * Creates an <code>CacheException</code> with the specified detail message.
   *
   * @param s the detail message
   */
  public CacheException(String s) {
    super(s);
    base = null;
    logged = false;
    message = s;
    infoMsg = null;
  }

  /**
   * Creates an <code>CacheException</code> with the specified detail message,
   * and the exception that caused the error.
   *
   * @param s the detail message
   * @param e the base exception
   */
  public CacheException(String s, Exception e) 
  {
    super(s);

    Exception ex;

    // When wrapping a CacheException that has a base, its base is taken directly, so nested
    // wrapping never chains. A CacheException without a base is kept itself.
    if((e instanceof CacheException) &&
       (ex = ((CacheException)e).getBaseException()) != null)
      base = ex;
    else
      base = e;

    logged = false;
    message = s;
    infoMsg = null;
  }

  /**
   * Accessor for the base exception that caused this exception.
   * 
   * @return the exception causing the handled exception
   */
  public Exception getBaseException() { return base; }

  /**
   * Prints the stack trace of the fused exceptions.
   */
  public void printStackTrace()
  {
    // With a base, the base's trace is printed in place of this exception's own.
    if(base == null)
      super.printStackTrace();
    else
    {
      System.err.println(message + "\n" + 
          CacheInternal.EXP_BASEEXCEPT);
      base.printStackTrace();
    }
  }

  /**
   * Returns the message of the fused exception.
   */
  public String getMessage()
  {
     String errmsg = "";

     // The info message goes first, framed by newlines. A null message is rendered as the text
     // "null".
     if (infoMsg != null)
        errmsg = "\n" + infoMsg + "\n";

     if(base == null)
      return errmsg + message;

     else
     {
      return (errmsg + message + "\n" + 
          CacheInternal.EXP_BASEEXCEPT + "\n" + 
          base.getMessage()); 
     }
  }

  /**
   * Sets the flag to indicate this exception has been logged
   **/
  void setLogged()
  {
    logged = true;
  }

  /**
   * Sets the info message
   **/
  void setInfoMsg(String m)
  {
     infoMsg = m;
  }

  /**
   * Checks the flag to see if this error has been logged
   **/
  boolean logged()
    { return logged;}
}
