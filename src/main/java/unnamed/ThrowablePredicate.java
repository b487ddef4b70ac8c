/*
 * Filter that decides whether a given Throwable matches.
 */
package unnamed;

public interface ThrowablePredicate extends Filter {
  boolean matches(Throwable throwable);
}
