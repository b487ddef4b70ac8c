/*
 * Exposes its ValueChannel and can be cancelled with a CancellationException cause.
 */
package unnamed;

import java.util.concurrent.CancellationException;

public interface ChannelReceiver {
  ValueChannel getChannel();

  void cancel(CancellationException cause);
}
