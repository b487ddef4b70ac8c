/*
 * ValueSource that hands back its value as an Object through get.
 */
package unnamed;

public interface ValueProvider extends ValueSource {
  Object get();
}
