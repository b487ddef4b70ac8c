/*
 * A callback that receives a phase name with received and total counts.
 */
package unnamed;

public interface ProgressListener {
  void onProgress(String phase, long received, long total);
}
