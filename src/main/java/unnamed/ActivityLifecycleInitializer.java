/*
 * Hooks each created activity into lifecycle reporting: on API 29 and above it registers
 * LifecycleFragment callbacks on the activity itself, and it adds one LifecycleFragment under a
 * fixed tag.
 */
package unnamed;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Build;
import android.os.Bundle;

public final class ActivityLifecycleInitializer extends ActivityCallbacks {

    @Override
    public void onActivityCreated(final Activity activity, final Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= 29) {
            activity.registerActivityLifecycleCallbacks(new LifecycleFragment.LifecycleCallbacks());
        }
        // Attach the headless reporting fragment once per activity.
        FragmentManager fragmentManager = activity.getFragmentManager();
        if (fragmentManager.findFragmentByTag("androidx.lifecycle.LifecycleDispatcher.report_fragment_tag") == null) {
            fragmentManager.beginTransaction()
                    .add(new LifecycleFragment(0), "androidx.lifecycle.LifecycleDispatcher.report_fragment_tag").commit();
            // Runs the commit now, so the fragment is attached before this method returns and a
            // later lookup by tag finds it.
            fragmentManager.executePendingTransactions();
        }
    }

}
