/*
 * Declares an empty listener class with no fields or methods.
 */
package oracle.ias.cache;

public class CacheObjectListener {
}
