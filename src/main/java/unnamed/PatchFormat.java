package unnamed;

public final class PatchFormat {
  public final String hostId;
  public final long seq;
  public final long payloadSize;

  public PatchFormat(String hostId, long seq, long payloadSize) {
    this.hostId = hostId;
    this.seq = seq;
    this.payloadSize = payloadSize;
  }

  public static PatchFormat parseHeader(byte[] bytes) {
    throw new UnsupportedOperationException("TODO");
  }

  public static PatchFormat verify(byte[] bytes, String hostId, byte[] publicKey) {
    throw new UnsupportedOperationException("TODO");
  }
}
