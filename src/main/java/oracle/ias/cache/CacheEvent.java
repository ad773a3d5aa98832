package oracle.ias.cache;

import java.util.EventObject;

/**
 * This is the event that is delivered to the
 * listener callback when an event occurs.
 **/


public class CacheEvent extends EventObject
{

  /**
   * Object Invalidation Event.
   **/
  public static final int OBJECT_INVALIDATED = 0;

  /**
   * Object Update Event.
   **/
  public static final int OBJECT_UPDATED = 1;

  /**
   * Length of each slot's handler arrays, indexed by event id. Every event id must stay below this
   * value.
   */
  static final int MAX_EVENTS = 2;
  

  /**
   * The current event.
   **/
  int event_id;

  // cache object's name
  private Object name;
  
  /**
   * The CacheEventListener.
   **/
  CacheEventListener listener;


  protected CacheEvent(int event_id, Object name, Object source, CacheEventListener listener)
  {
    super(source);
    this.event_id = event_id;
    this.name = name;
    this.listener = listener;
  }

  public int getId() { return event_id; }

  public Object getName() { return name; }

};
