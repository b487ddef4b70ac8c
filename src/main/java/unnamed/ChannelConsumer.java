/*
 * Takes values one at a time through emit.
 */
package unnamed;

public interface ChannelConsumer {
  void emit(Object value);
}
