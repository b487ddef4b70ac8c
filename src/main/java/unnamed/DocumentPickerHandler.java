/*
 * Answers picker requests by building an Android document-picker Intent for one of three modes
 * chosen by kind, launching it through the host and routing the result or launch failure to a
 * pending reply. Kind 0 opens one document, kind 1 allows several, and any other kind opens a
 * document tree; each mode uses its own request code and ResultListener variant.
 */
package unnamed;

import android.content.Intent;

import java.util.List;

public final class DocumentPickerHandler implements Handler {
  public final int kind;
  public final PickerHost host;

  public DocumentPickerHandler(PickerHost pickerHost, int kind) {
    this.kind = kind;
    this.host = pickerHost;
  }

  @Override
  public final void invoke(Object obj, PigeonReply reply) {
    switch (kind) {
      case 0:
        // Arguments arrive as a list: index 0 is the initial path and index 1 the accepted types.
        List list = (List) obj;
        String initialPath = (String) list.get(0);
        AcceptTypes acceptTypes = (AcceptTypes) list.get(1);
        PendingReply pending =
            new PendingReply(reply, 1);
        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
        intent.addCategory("android.intent.category.OPENABLE");
        PickerHost.putAcceptTypes(intent, acceptTypes);
        PickerHost.putInitialPath(intent, initialPath);
        // If starting the activity throws, the error goes through the same pending reply instead
        // of propagating, so the caller still gets an answer.
        try {
          this.host.startActivityForResult(intent, 221, new ResultListener(this.host, pending, 0));
          break;
        } catch (Exception e) {
          ReplyUtils.replyError(pending, e);
          break;
        }
      case 1:
        List list2 = (List) obj;
        String initialPath2 = (String) list2.get(0);
        AcceptTypes acceptTypes2 = (AcceptTypes) list2.get(1);
        PendingReply pending2 =
            new PendingReply(reply, 2);
        Intent intent2 = new Intent("android.intent.action.OPEN_DOCUMENT");
        intent2.addCategory("android.intent.category.OPENABLE");
        intent2.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
        PickerHost.putAcceptTypes(intent2, acceptTypes2);
        PickerHost.putInitialPath(intent2, initialPath2);
        try {
          this.host.startActivityForResult(intent2, 222, new ResultListener(this.host, pending2, 1));
          break;
        } catch (Exception e) {
          ReplyUtils.replyError(pending2, e);
          break;
        }
      default:
        // Tree selection reads only the initial path; no accepted types are applied.
        List args = (List) obj;
        PendingReply pending3 =
            new PendingReply(reply, 0);
        Intent intent3 = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
        PickerHost.putInitialPath(intent3, (String) args.get(0));
        try {
          this.host.startActivityForResult(intent3, 223, new ResultListener(this.host, pending3, 2));
          break;
        } catch (Exception e) {
          ReplyUtils.replyError(pending3, e);
          break;
        }
    }
  }
}
