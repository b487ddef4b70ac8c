/*
 * Loads a stored patch candidate described by a JSON record and re-verifies it against that
 * record's sha256, fingerprint, seq and hash fields. Kind 0 reads one "<sha256>.fptc" file, checks
 * its envelope through PatchFormat.verify and a hash, then parses the trailing ZIP under strict
 * layout rules into name-to-range entries. Any other kind reads an unpacked "<sha256>" directory
 * whose patch_manifest.json, libapp.so, assets and fonts are each matched against a stored
 * SHA-256. Each mismatch is reported through PatchChecks.fail with a message naming the check that
 * failed.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PatchKind {
   public static final PatchKind BYTECODE = new PatchKind(0);
   public static final PatchKind SO = new PatchKind(1);
   /**
    * Only 0 is tested in each switch; every other value, not just 1, takes the shared-library
    * branch.
    */
   public final int kind;

   public PatchKind(int kind) {
      this.kind = kind;
   }

   // Hashes only the 146-byte envelope header that precedes the archive.
   public static String headerSha256Hex(byte[] bytes) throws IOException, NoSuchAlgorithmException {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      digest.update(bytes, 0, PatchFormat.HEADER_SIZE);
      // %02x formats each byte as two unsigned lowercase hex digits, so the 32-byte digest becomes
      // a 64-character string; the hashing methods below use the same loop.
      StringBuilder hex = new StringBuilder();
      for (byte value : digest.digest()) {
         hex.append(String.format("%02x", value));
      }
      return hex.toString();
   }

   public final boolean isSharedLibrary() {
      switch (this.kind) {
         case 0:
            return false;
         default:
            return true;
      }
   }

   public final String typeName() {
      switch (this.kind) {
         case 0:
            return "bytecode";
         default:
            return "so";
      }
   }

   public static JSONObject readManifest(File root, JSONObject candidate) throws IOException, NoSuchAlgorithmException, JSONException {
      // The unpacked candidate lives in a directory under root named by its sha256.
      File candidateDir = new File(root, candidate.getString("sha256"));
      byte[] bytes = FileUtils.readBytes(new File(candidateDir, "patch_manifest.json"));
      // The raw file bytes are hashed before parsing, so any byte change fails the manifest_sha256
      // comparison, even one that parses to the same JSON.
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      digest.update(bytes, 0, bytes.length);
      StringBuilder hex = new StringBuilder();
      for (byte value : digest.digest()) {
         hex.append(String.format("%02x", value));
      }
      if (hex.toString().equals(candidate.getString("manifest_sha256"))) {
         return new JSONObject(new String(bytes, Encodings.UTF_8));
      }

      PatchChecks.fail("Unpacked manifest changed");
      return null;
   }

   public final File resolveLibapp(File root, JSONObject candidate) throws IOException, NoSuchAlgorithmException, JSONException {
      switch (this.kind) {
         case 0:
            return null;
         default:
            // Reading the manifest first also re-checks its own hash, so code.length and
            // code.sha256 come from a verified file.
            JSONObject code = PatchKind.readManifest(root, candidate).getJSONObject("code");
            File candidateDir = new File(root, candidate.getString("sha256"));
            File libapp = new File(candidateDir, "libapp.so");
            // Comparing File.length first avoids reading and hashing a file whose size already
            // differs; a missing file reports length 0.
            if (libapp.length() == code.getLong("length")) {
               byte[] bytes = FileUtils.readBytes(libapp);
               MessageDigest digest = MessageDigest.getInstance("SHA-256");
               digest.update(bytes, 0, bytes.length);
               StringBuilder hex = new StringBuilder();
               for (byte value : digest.digest()) {
                  hex.append(String.format("%02x", value));
               }
               if (hex.toString().equals(code.getString("sha256"))) {
                  return libapp;
               }
            }

            PatchChecks.fail("Unpacked libapp.so changed");
            return null;
      }
   }

   public final Map loadPatchContents(File root, JSONObject candidate, HostTrustPolicy bootstrap) throws IOException, NoSuchAlgorithmException, JSONException {
      switch (this.kind) {
         case 0: {
            // These timestamps split the work into read, envelope-verification and archive-parsing
            // phases for the profile_us result.
            long started = System.nanoTime();
            File archive = new File(root, PatchKind.archiveName(candidate));
            byte[] data = FileUtils.readBytes(archive);
            long bytesDone = System.nanoTime();
            String fingerprint = candidate.getString("fingerprint");
            // PatchFormat.verify receives the fingerprint and bootstrap.key; the sequence it
            // returns must equal the candidate's seq, or the candidate counts as changed.
            long sequence = PatchFormat.verify(data, fingerprint, bootstrap.key).seq;
            if (sequence == candidate.getLong("seq")) {
               String headerSha256 = candidate.optString("header_sha256");
               boolean matches;
               // Without header_sha256, the whole file is hashed and compared with sha256; with
               // it, only the header is hashed, through headerSha256Hex.
               if (headerSha256.length() == 0) {
                  MessageDigest digest = MessageDigest.getInstance("SHA-256");
                  digest.update(data, 0, data.length);
                  StringBuilder hex = new StringBuilder();
                  for (byte value : digest.digest()) {
                     hex.append(String.format("%02x", value));
                  }
                  matches = hex.toString().equals(candidate.getString("sha256"));
               } else {
                  matches = headerSha256.equals(PatchKind.headerSha256Hex(data));
               }

               if (matches) {
                  long verified = System.nanoTime();
                  int total = data.length;
                  // The stored ZIP archive follows the 146-byte header; offsets below are relative to it.
                  int zipLength = total - PatchFormat.HEADER_SIZE;
                  ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                  // With no archive comment, the 22-byte end record occupies the last 22 bytes of
                  // the archive: zipLength − 22 = total − 146 − 22. Example: a 1000-byte file has
                  // zipLength 854 and endRecord 832.
                  int endRecord = total - 168;
                  // The end record needs its signature, zero in both disk-number fields (endRecord
                  // + 4 and + 6) and a zero comment length (endRecord + 20); the zero comment
                  // length is what pins the record to the very end.
                  if (PatchUtils.readUInt32(zipLength, buffer, endRecord) == 101010256L
                        && PatchUtils.readUInt16(zipLength, buffer, total - 164) == 0
                        && PatchUtils.readUInt16(zipLength, buffer, total - 162) == 0
                        && PatchUtils.readUInt16(zipLength, buffer, total - 148) == 0) {
                     // The entry count is read at endRecord + 10 and the directory offset at + 16;
                     // the per-disk count at + 8 must match, and the count must lie in 1..4096.
                     int entryCount = PatchUtils.readUInt16(zipLength, buffer, total - 158);
                     long directoryOffset = PatchUtils.readUInt32(zipLength, buffer, total - 152);
                     if (1 <= entryCount && entryCount < 4097 && PatchUtils.readUInt16(zipLength, buffer, total - 160) == entryCount) {
                        // The directory size at + 12 plus the directory offset must land exactly
                        // on the end record, leaving no bytes between them.
                        if (PatchUtils.readUInt32(zipLength, buffer, total - 156) + directoryOffset == endRecord) {
                           LinkedHashMap entries = new LinkedHashMap<>();
                           // central steps through the directory records and local through the
                           // local headers; local starts at 0, so the first entry must begin the
                           // archive and each later one must follow the previous entry directly.
                           int central = (int) directoryOffset;
                           int index = 0;
                           int local = 0;
                           while (index < entryCount) {
                              // Each step requires a central-directory signature at central and a
                              // local-header signature at local.
                              if (PatchUtils.readUInt32(zipLength, buffer, central) == 33639248L && PatchUtils.readUInt32(zipLength, buffer, local) == 67324752L) {
                                 // Beyond the method check, flags may contain only 0x800 (the
                                 // UTF-8-name bit), size must equal the compressed size and be at
                                 // most 64 MiB (2^26), and the recorded local offset must equal
                                 // the cursor.
                                 int flags = PatchUtils.readUInt16(zipLength, buffer, central + 8);
                                 int nameLength = PatchUtils.readUInt16(zipLength, buffer, central + 28);
                                 long size = PatchUtils.readUInt32(zipLength, buffer, central + 24);
                                 // Only stored, uncompressed entries without extra fields or comments are accepted.
                                 if ((flags & ~0x800) == 0 && PatchUtils.readUInt16(zipLength, buffer, central + 10) == 0
                                       && size == PatchUtils.readUInt32(zipLength, buffer, central + 20) && size <= 67108864L
                                       && PatchUtils.readUInt16(zipLength, buffer, central + 30) == 0
                                       && PatchUtils.readUInt16(zipLength, buffer, central + 32) == 0
                                       && PatchUtils.readUInt16(zipLength, buffer, central + 34) == 0
                                       && PatchUtils.readUInt32(zipLength, buffer, central + 42) == local) {
                                    String name = PatchUtils.readString(data, zipLength, central + 46, nameLength);
                                    long attributes = PatchUtils.readUInt32(zipLength, buffer, central + 38);
                                    // The upper 16 bits of the external attributes hold a Unix
                                    // mode; its file-type field must be either absent (0) or a
                                    // regular file (0x8000).
                                    long fileType = attributes >> 16 & 0xf000L;
                                    if (fileType != 0L && fileType != 32768L) {
                                       PatchChecks.fail("ZIP non-regular entry");
                                       return null;
                                    }
                                    // 0x10 is the DOS directory attribute; a name already present
                                    // in entries is also refused.
                                    if ((attributes & 0x10L) == 0L && !entries.containsKey(name)) {
                                       // The local header must repeat the central flags, method 0,
                                       // the CRC, both sizes and the name length, and must carry
                                       // no extra field.
                                       if (PatchUtils.readUInt16(zipLength, buffer, local + 6) == flags
                                             && PatchUtils.readUInt16(zipLength, buffer, local + 8) == 0) {
                                          long storedCrc = PatchUtils.readUInt32(zipLength, buffer, local + 14);
                                          int crcOffset = central + 16;
                                          if (storedCrc == PatchUtils.readUInt32(zipLength, buffer, crcOffset)
                                                && PatchUtils.readUInt32(zipLength, buffer, local + 18) == size
                                                && PatchUtils.readUInt32(zipLength, buffer, local + 22) == size
                                                && PatchUtils.readUInt16(zipLength, buffer, local + 26) == nameLength
                                                && PatchUtils.readUInt16(zipLength, buffer, local + 28) == 0) {
                                             // Skips the 30-byte fixed local header to reach the
                                             // name, which must equal the central name.
                                             local += 30;
                                             if (PatchUtils.readString(data, zipLength, local, nameLength).equals(name)) {
                                                int dataStart = local + nameLength;
                                                long dataStartOffset = dataStart;
                                                // The data must fit inside the archive and end
                                                // before the central directory starts.
                                                PatchUtils.checkRange(zipLength, dataStartOffset, size);
                                                if (dataStartOffset + size <= directoryOffset) {
                                                   CRC32 checksum = new CRC32();
                                                   // The cursors are archive-relative, but CRC32 and
                                                   // ArchiveEntry work on the whole data array, so the
                                                   // 146-byte header size is added.
                                                   int absoluteStart = PatchFormat.HEADER_SIZE + dataStart;
                                                   int entryLength = (int) size;
                                                   checksum.update(data, absoluteStart, entryLength);
                                                   // The computed CRC is compared with the central CRC,
                                                   // which already matched the local header's CRC.
                                                   if (checksum.getValue() == PatchUtils.readUInt32(zipLength, buffer, crcOffset)) {
                                                      entries.put(name, new ArchiveEntry(data, absoluteStart, entryLength));
                                                      // Moving local to the end of the data, and central
                                                      // forward by 46 plus the name length (extra and
                                                      // comment are zero), positions both cursors for the
                                                      // next entry.
                                                      local = dataStart + entryLength;
                                                      central += nameLength + 46;
                                                      index++;
                                                      continue;
                                                   }
                                                   PatchChecks.fail("ZIP CRC mismatch");
                                                   return null;
                                                }
                                                PatchChecks.fail("ZIP overlapping entry");
                                                return null;
                                             }
                                          }
                                       }
                                       PatchChecks.fail("ZIP local/central mismatch");
                                       return null;
                                    }
                                    PatchChecks.fail("ZIP duplicate/directory");
                                    return null;
                                 }
                                 PatchChecks.fail("ZIP unsupported entry");
                                 return null;
                              }
                              PatchChecks.fail("ZIP record");
                              return null;
                           }

                           // After the last entry, local must reach the directory and central must
                           // reach the end record, so every byte of the archive belongs to a
                           // listed entry or record.
                           if (local == directoryOffset && central == endRecord) {
                              // parseSoBundle receives the entries along with the fingerprint, the
                              // sequence and the "bytecode" and "module.bc" strings; its files map
                              // is what the result describes.
                              LinkedHashMap payloadMap = PatchUtils.parseSoBundle(entries, fingerprint, sequence, "bytecode", "module.bc").files;
                              Map files = new LinkedHashMap<>(MapUtils.mapCapacity(payloadMap.size()));

                              for (Object element : payloadMap.entrySet()) {
                                 Map.Entry entry = (Map.Entry) element;
                                 ArchiveEntry value = (ArchiveEntry) entry.getValue();
                                 // Each file is reduced to a two-element Integer list of its
                                 // ArchiveEntry offset and length, while envelopeBytes carries the
                                 // full data array alongside.
                                 files.put(entry.getKey(), Lists.listOf(new Integer[]{value.offset, value.length}));
                              }

                              // Nanosecond differences are divided by 1000, truncating to whole
                              // microseconds.
                              long readMicros = (bytesDone - started) / 1000L;
                              long verifyMicros = (verified - bytesDone) / 1000L;
                              long archiveMicros = (System.nanoTime() - verified) / 1000L;
                              return MapUtils.mapOf(new KeyValue[]{new KeyValue("envelopeBytes", data), new KeyValue("entries", files), new KeyValue("profile_us", MapUtils.mapOf(new KeyValue[]{new KeyValue("read", readMicros), new KeyValue("envelope_verify", verifyMicros), new KeyValue("archive", archiveMicros)}))});
                           }
                           PatchChecks.fail("ZIP unlisted bytes");
                           return null;
                        }
                     }
                     PatchChecks.fail("ZIP directory");
                     return null;
                  }
                  PatchChecks.fail("ZIP end record");
                  return null;
               }
            }

            PatchChecks.fail("Stored candidate changed");
            return null;
         }
         default: {
            // The manifest is re-verified here before its assets and fonts arrays are used.
            JSONObject manifest = PatchKind.readManifest(root, candidate);
            JSONArray assets = manifest.getJSONArray("assets");
            // Copies the JSON array into a list of objects by iterating indices from 0 up to its
            // length.
            IndexRange assetRange = RangeUtils.range(0, assets.length());
            ArrayList assetList = new ArrayList<>(CollectionUtils.sizeOrDefault(assetRange));
            Iterator assetIterator = assetRange.iterator();
            while (true) {
               IndexRangeIterator cursor = (IndexRangeIterator) assetIterator;
               if (!cursor.hasMore) {
                  break;
               }
               assetList.add(assets.getJSONObject(cursor.nextInt()));
            }

            int capacity = MapUtils.mapCapacity(CollectionUtils.sizeOrDefault(assetList));
            // Capacity is at least 16, however few assets there are.
            if (capacity < 16) {
               capacity = 16;
            }

            Map assetBytes = new LinkedHashMap<>(capacity);

            for (Object element : assetList) {
               JSONObject it = (JSONObject) element;
               String key = it.getString("key");
               // Each asset is read and hashed now, so the map holds verified bytes; a repeated
               // key replaces the earlier bytes but keeps the first key's position.
               assetBytes.put(key, PatchKind.readVerifiedAsset(root, candidate, it));
            }

            JSONArray fonts = manifest.getJSONArray("fonts");
            IndexRange fontRange = RangeUtils.range(0, fonts.length());
            ArrayList fontList = new ArrayList<>(CollectionUtils.sizeOrDefault(fontRange));
            Iterator fontIterator = fontRange.iterator();
            while (true) {
               IndexRangeIterator cursor = (IndexRangeIterator) fontIterator;
               if (!cursor.hasMore) {
                  break;
               }
               fontList.add(fonts.getJSONObject(cursor.nextInt()));
            }

            Map fontsByFamily = new LinkedHashMap<>();

            for (Object element : fontList) {
               JSONObject it = (JSONObject) element;
               String family = it.getString("family");
               Object value;
               // Fonts are grouped by family in manifest order; each family's list is created when
               // its first font appears.
               if ((value = fontsByFamily.get(family)) == null) {
                  value = new ArrayList<>();
                  fontsByFamily.put(family, value);
               }

               ((List) value).add(PatchKind.readVerifiedAsset(root, candidate, it));
            }

            // Unlike kind 0, this result carries the verified byte arrays themselves rather than
            // ranges into one buffer.
            return MapUtils.mapOf(new KeyValue[]{new KeyValue("kind", "libapp"), new KeyValue("assets", assetBytes), new KeyValue("fonts", fontsByFamily)});
         }
      }
   }

   /**
    * The names in root that a manifest owns: its "<sha256>.fptc" archive for kind 0, else its
    * "<sha256>" directory.
    */
   public final Set owned(JSONObject candidate) {
      // Unlike archiveName, optString does not throw when sha256 is missing.
      String sha256 = candidate.optString("sha256");
      return Collections.singleton(this.kind == 0 ? sha256 + ".fptc" : sha256);
   }

   public static String archiveName(JSONObject candidate) throws JSONException {
      // getString throws JSONException when sha256 is missing.
      return candidate.getString("sha256") + ".fptc";
   }

   public static final byte[] readVerifiedAsset(File root, JSONObject candidate, JSONObject source) throws IOException, NoSuchAlgorithmException, JSONException {
      File candidateDir = new File(root, candidate.getString("sha256"));
      // The path comes from the asset or font record and is resolved inside the candidate
      // directory; that record's own sha256 is the expected hash.
      byte[] bytes = FileUtils.readBytes(new File(candidateDir, source.getString("path")));
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      digest.update(bytes, 0, bytes.length);
      StringBuilder hex = new StringBuilder();
      for (byte value : digest.digest()) {
         hex.append(String.format("%02x", value));
      }
      if (hex.toString().equals(source.getString("sha256"))) {
         return bytes;
      }

      PatchChecks.fail("Unpacked resource changed");
      return null;
   }
}
