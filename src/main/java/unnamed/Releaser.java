/*
 * A single-method interface that returns a value looked up by key.
 */
package unnamed;

public interface Releaser {
  Object get(Object key);
}
