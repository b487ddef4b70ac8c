/*
 * An empty abstract base class with no members declared here.
 */
package unnamed;

public abstract class BaseService {
}
