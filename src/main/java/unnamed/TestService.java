/*
 * Lazily created, process-wide TestService singleton.
 */
package unnamed;

import java.util.concurrent.Executors;

public final class TestService extends BaseService {

    public static volatile TestService instance;

    public static TestService getInstance() {
        // Double-checked locking: the volatile read skips the lock once the instance is set, and
        // the second check inside the lock stops two threads from both creating one.
        if (instance != null) {
            return instance;
        }
        synchronized (TestService.class) {
            if (instance == null) {
                TestService testService = new TestService();
                // The pool is created but not kept.
                Executors.newFixedThreadPool(4, new ServiceThreadFactory());
                instance = testService;
            }
        }
        return instance;
    }
}
