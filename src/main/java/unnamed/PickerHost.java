package unnamed;

import android.content.Intent;

public final class PickerHost {
  public final void startActivityForResult(Intent intent, int requestCode, ResultListener listener) {
    throw new UnsupportedOperationException("TODO");
  }

  public static void putAcceptTypes(Intent intent, AcceptTypes acceptTypes) {
    throw new UnsupportedOperationException("TODO");
  }

  public static void putInitialPath(Intent intent, String initialPath) {
    throw new UnsupportedOperationException("TODO");
  }
}
