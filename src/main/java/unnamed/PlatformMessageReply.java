/*
 * Sends one reply to a Flutter platform message through FlutterJNI under replyId; the replied flag
 * lets only the first reply call reach the engine.
 */
package unnamed;

import io.flutter.embedding.engine.FlutterJNI;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PlatformMessageReply implements MessageReply {
   public final FlutterJNI flutterJni;
   public final int replyId;
   public final AtomicBoolean replied = new AtomicBoolean(false);

   public PlatformMessageReply(FlutterJNI flutterJni, int replyId) {
      super();
      this.flutterJni = flutterJni;
      this.replyId = replyId;
   }

   @Override
   public final void reply(ByteBuffer reply) {
      // getAndSet is atomic, so when threads race only one of them sees false; every later call
      // just logs a diagnostic.
      if (!this.replied.getAndSet(true)) {
         if (reply == null) {
            this.flutterJni.invokePlatformMessageEmptyResponseCallback(this.replyId);
         } else {
            // The buffer's current position is passed as the third argument, so the buffer's
            // position at call time matters.
            this.flutterJni.invokePlatformMessageResponseCallback(this.replyId, reply, reply.position());
         }
      } else {
         Diagnostics.diagnostic("Reply already submitted");
      }

   }
}
