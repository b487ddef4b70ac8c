package unnamed;

import java.util.LinkedHashMap;

/**
 * A checked patch archive: its files by name and the bytes of its patch_manifest.json.
 */
public final class SoBundle {
  public final LinkedHashMap<String, ArchiveEntry> files;
  public final byte[] manifest;

  public SoBundle(LinkedHashMap<String, ArchiveEntry> files, byte[] manifest) {
    this.files = files;
    this.manifest = manifest;
  }
}
