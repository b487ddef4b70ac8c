/*
 * An empty abstract base class; it declares no members here.
 */
package unnamed;

public abstract class BaseHandle {
}
