package unnamed;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * The patch envelope: a 146-byte header, then the stored ZIP (the payload). Header layout, numbers
 * big-endian:
 * <pre>
 *   0   2  magic 'S', format version 1
 *   2  32  host fingerprint (hostId is its lowercase hex)
 *  34   8  sequence
 *  42   8  payload size; 0 withdraws the accepted patch
 *  50  32  SHA-256 of the payload
 *  82  64  Ed25519 signature (R, S) over bytes 0..81
 * 146      payload
 * </pre>
 */
public final class PatchFormat {
  public static final int HEADER_SIZE = 146;
  public static final int SIGNED_SIZE = 82;
  public final String hostId;
  public final long seq;
  public final long payloadSize;

  public PatchFormat(String hostId, long seq, long payloadSize) {
    this.hostId = hostId;
    this.seq = seq;
    this.payloadSize = payloadSize;
  }

  /** Reads the header fields; checks nothing beyond the magic and the length. */
  public static PatchFormat parseHeader(byte[] bytes) {
    if (bytes.length < HEADER_SIZE || bytes[0] != 'S' || bytes[1] != 1) PatchChecks.fail("Not a patch file");
    ByteBuffer buffer = ByteBuffer.wrap(bytes);
    StringBuilder hostId = new StringBuilder();
    for (int i = 2; i < 34; i++) hostId.append(String.format("%02x", bytes[i]));
    return new PatchFormat(hostId.toString(), buffer.getLong(34), buffer.getLong(42));
  }

  /**
   * The header of an envelope for this host whose payload has the recorded size and hash and,
   * when a key is given, whose signature it verifies.
   */
  public static PatchFormat verify(byte[] bytes, String hostId, byte[] publicKey) {
    PatchFormat header = parseHeader(bytes);
    if (!header.hostId.equals(hostId)) PatchChecks.fail("Patch file of another host");
    if (header.payloadSize != bytes.length - HEADER_SIZE) PatchChecks.fail("Payload size");
    MessageDigest sha256 = digest("SHA-256");
    sha256.update(bytes, HEADER_SIZE, bytes.length - HEADER_SIZE);
    if (!Arrays.equals(sha256.digest(), Arrays.copyOfRange(bytes, 50, 82))) PatchChecks.fail("Payload hash");
    if (publicKey != null && !verifySignature(publicKey, Arrays.copyOfRange(bytes, 0, SIGNED_SIZE), Arrays.copyOfRange(bytes, SIGNED_SIZE, HEADER_SIZE))) {
      PatchChecks.fail("Bad signature");
    }
    return header;
  }

  /** Ed25519 (RFC 8032): [S]B equals R + [SHA-512(R || A || M)]A. */
  static boolean verifySignature(byte[] publicKey, byte[] message, byte[] signature) {
    Quadruple a = Curve25519Math.decodePoint(publicKey);
    Quadruple r = Curve25519Math.decodePoint(Arrays.copyOfRange(signature, 0, 32));
    BigInteger s = Curve25519Math.decodeLittleEndian(Arrays.copyOfRange(signature, 32, 64));
    if (a == null || r == null || s.compareTo(Curve25519Math.order) >= 0) return false;
    MessageDigest sha512 = digest("SHA-512");
    sha512.update(signature, 0, 32);
    sha512.update(publicKey);
    BigInteger h = Curve25519Math.decodeLittleEndian(sha512.digest(message)).mod(Curve25519Math.order);
    Quadruple left = Curve25519Math.scalarMultiply(Curve25519Math.BASE, s);
    Quadruple right = Curve25519Math.pointAdd(r, Curve25519Math.scalarMultiply(a, h));
    // Projective equality: X1·Z2 = X2·Z1 and Y1·Z2 = Y2·Z1.
    return cross(left.first, right.third).equals(cross(right.first, left.third))
        && cross(left.second, right.third).equals(cross(right.second, left.third));
  }

  private static BigInteger cross(Object a, Object b) {
    return ((BigInteger) a).multiply((BigInteger) b).mod(Curve25519Math.prime);
  }

  private static MessageDigest digest(String algorithm) {
    try {
      return MessageDigest.getInstance(algorithm);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
