/*
 * A final NoSuchElementException subtype that carries only a message.
 */
package unnamed;

import java.util.NoSuchElementException;

public final class ChannelClosedException extends NoSuchElementException {
  public ChannelClosedException(String message) {
    super(message);
  }
}
