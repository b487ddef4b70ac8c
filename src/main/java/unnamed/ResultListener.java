package unnamed;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers a picker's reply with what was picked: kind 0 one document's URI, 1 a list of URIs, any
 * other a tree URI. Cancelled, it answers null (an empty list for kind 1).
 */
public final class ResultListener {
  public final PickerHost host;
  public final PendingReply pending;
  public final int kind;

  public ResultListener(PickerHost host, PendingReply pending, int kind) {
    this.host = host;
    this.pending = pending;
    this.kind = kind;
  }

  public final void onResult(int resultCode, Intent data) {
    boolean picked = resultCode == Activity.RESULT_OK && data != null;
    if (kind != 1) {
      pending.success(picked && data.getData() != null ? data.getData().toString() : null);
      return;
    }
    List<String> uris = new ArrayList<>();
    ClipData clip = picked ? data.getClipData() : null;
    if (clip != null) {
      for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri().toString());
    } else if (picked && data.getData() != null) {
      uris.add(data.getData().toString());
    }
    pending.success(uris);
  }
}
