/*
 * Concrete BaseHandle subtype that adds no fields or behaviour of its own.
 */
package unnamed;

public final class FallbackHandle extends BaseHandle {
}
