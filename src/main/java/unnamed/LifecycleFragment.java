package unnamed;

import android.app.Fragment;

/**
 * The headless reporting fragment attached to each activity.
 */
public final class LifecycleFragment extends Fragment {
  public final int kind;

  public LifecycleFragment(int kind) {
    this.kind = kind;
  }

  /**
   * The system re-creates a restored activity's fragments through this constructor.
   */
  public LifecycleFragment() {
    this(0);
  }

  /**
   * The per-activity lifecycle callbacks registered beside the fragment on API 29+.
   */
  public static final class LifecycleCallbacks extends ActivityCallbacks {
  }
}
