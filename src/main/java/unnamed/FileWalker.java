/*
 * Walks a single directory level, one entry per next() call. The listing is taken lazily on the
 * first call and cached in children, with index as the read cursor and parentReturned marking the
 * final step.
 */
package unnamed;

import java.io.File;

public final class FileWalker extends WalkState {
   public File[] children;
   public int index;
   public boolean parentReturned;
   public boolean listingFailed;

   public FileWalker(File directory) {
      super(directory);
   }

   // Returns each child first, then the directory itself, then null.
   @Override
   public final File next() {
      if (!this.listingFailed) {
         if (this.children == null) {
            // listFiles returns null when the path cannot be listed; listingFailed prevents a
            // retry on every later call, so only the directory itself is returned.
            this.children = this.directory.listFiles();
            if (this.children == null) {
               this.listingFailed = true;
            }
         }
      }

      if (this.children != null && this.index < this.children.length) {
         return this.children[this.index++];
      } else if (!this.parentReturned) {
         this.parentReturned = true;
         return this.directory;
      } else {
         return null;
      }
   }
}
