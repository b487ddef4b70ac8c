/*
 * Empty abstract base of linked nodes such as CleanupBase.
 */
package unnamed;

public abstract class LinkedNode {
}
