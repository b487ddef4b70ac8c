/*
 * An empty abstract base class, with no fields or methods here.
 */
package unnamed;

public abstract class FutureWaiter {
}
