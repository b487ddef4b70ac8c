/*
 * Implemented by objects that report whether they can be cleaned up.
 */
package unnamed;

public interface Cleanable {
  boolean isCleanable();
}
