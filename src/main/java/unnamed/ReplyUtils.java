/*
 * Builds pigeon error replies from exceptions. The code is the class's simple name, the message is
 * its toString, and the details hold the cause and the full stack trace.
 */
package unnamed;

import android.util.Log;

import java.util.Arrays;
import java.util.List;

public final class ReplyUtils {
  public static void replyError(PendingReply pending, Exception error) {
    pending.reply.reply(wrapError(error));
  }

  /** A pigeon error reply: [code, message, details]. */
  public static List<Object> wrapError(Throwable error) {
    return Arrays.asList(error.getClass().getSimpleName(), error.toString(),
        "Cause: " + error.getCause() + ", Stacktrace: " + Log.getStackTraceString(error));
  }
}
