/*
 * Creates unconfigured threads, which inherit the calling thread's priority and daemon flag.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;

public final class ServiceThreadFactory implements ThreadFactory {
  @Override
  public Thread newThread(Runnable runnable) {
    return new Thread(runnable);
  }
}
