package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the document pickers on the activity it holds and hands each activity result to the
 * listener kept for its request code.
 */
public final class PickerHost {
  public final Activity activity;
  private final Map<Integer, ResultListener> listeners = new HashMap<>();

  public PickerHost(Activity activity) {
    this.activity = activity;
  }

  public final void startActivityForResult(Intent intent, int requestCode, ResultListener listener) {
    activity.startActivityForResult(intent, requestCode);
    listeners.put(requestCode, listener);
  }

  /** The activity's result; false when no picker waits for this request code. */
  public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    ResultListener listener = listeners.remove(requestCode);
    if (listener == null) return false;
    listener.onResult(resultCode, data);
    return true;
  }

  /** One mime type sets the type; none or several set any type, several also EXTRA_MIME_TYPES. */
  public static void putAcceptTypes(Intent intent, AcceptTypes acceptTypes) {
    List<String> types = acceptTypes == null ? List.of() : acceptTypes.mimeTypes;
    intent.setType(types.size() == 1 ? types.get(0) : "*/*");
    if (types.size() > 1) intent.putExtra(Intent.EXTRA_MIME_TYPES, types.toArray(new String[0]));
  }

  public static void putInitialPath(Intent intent, String initialPath) {
    if (initialPath != null) intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(initialPath));
  }
}
