/*
 * Adds absolute seeking to ByteOrderedDataInput by marking the source at its start and resetting
 * to that mark whenever a seek moves backward.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class SeekableDataInput extends ByteOrderedDataInput {
   public SeekableDataInput(InputStream inputStream) {
      super(inputStream);
      if (!inputStream.markSupported()) {
         PatchChecks.fail("Cannot create SeekableByteOrderedDataInputStream with stream that does not support mark/reset");
      }

      // Marking with Integer.MAX_VALUE keeps the start reachable by reset after up to that many
      // bytes have been read.
      this.source.mark(Integer.MAX_VALUE);
   }

   public SeekableDataInput(byte[] bytes) {
      super(bytes);
      this.source.mark(Integer.MAX_VALUE);
   }

   // Moves to an absolute offset, rewinding to the mark when the target lies behind the current position.
   public final void seek(long offset) throws IOException {
      int allowed = this.position;
      long length = offset;
      // Example: at position 100, seek(40) resets to the start and advances 40, while seek(150)
      // just advances 50.
      if ((long)allowed > offset) {
         this.position = 0;
         this.source.reset();
      } else {
         length = offset - (long)allowed;
      }

      this.advance((int)length);
   }
}
