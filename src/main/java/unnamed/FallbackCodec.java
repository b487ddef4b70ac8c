/*
 * Encodes values to direct buffers and decodes them back. Each value is one type byte, then its
 * body. Lists and maps recurse through writeValue and readValue. encodeMessage and decodeMessage
 * wrap a whole message: null passes through as null both ways, and decoding rejects trailing
 * bytes. The static helpers handle sizes, padding and little-endian integers for both directions.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Value codec. Kind 0 is Flutter's standard binary message format: a type byte, then the value in
 * little-endian order (null, booleans, int32, int64, float64 aligned to 8, UTF-8 strings, byte
 * arrays, lists and maps, each size in one byte below 254, else 254 plus two bytes or 255 plus
 * four).
 */
public class FallbackCodec {
  public final int kind;

  public FallbackCodec(int kind) {
    this.kind = kind;
  }

  /**
   * The buffer's position is left at the end of the data, as PlatformMessageReply expects.
   */
  public ByteBuffer encodeMessage(Object message) {
    // A null message becomes a null buffer, not an encoded null type byte.
    if (message == null) return null;
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    writeValue(stream, message);
    return toBuffer(stream);
  }

  public Object decodeMessage(ByteBuffer message) {
    if (message == null) return null;
    // The writer emits little-endian bytes by hand, so the buffer must be switched from its
    // big-endian default before getInt, getLong, getChar and getDouble.
    message.order(ByteOrder.LITTLE_ENDIAN);
    Object value = readValue(message);
    // Bytes left after one complete value mean the message is malformed.
    if (message.hasRemaining()) throw new IllegalArgumentException("Message corrupted");
    return value;
  }

  static ByteBuffer toBuffer(ByteArrayOutputStream stream) {
    // Sized exactly to the encoded bytes.
    ByteBuffer buffer = ByteBuffer.allocateDirect(stream.size());
    buffer.put(stream.toByteArray());
    return buffer;
  }

  public void writeValue(ByteArrayOutputStream stream, Object value) {
    if (value == null) {
      stream.write(0);
    } else if (value instanceof Boolean) {
      stream.write((Boolean) value ? 1 : 2);
    } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
      stream.write(3);
      writeInt(stream, ((Number) value).intValue());
    } else if (value instanceof Long) {
      stream.write(4);
      writeLong(stream, (Long) value);
    } else if (value instanceof Float || value instanceof Double) {
      stream.write(6);
      // Padding follows the type byte: with only that byte written, the size is 1, so 7 zeros
      // bring the eight value bytes to offset 8.
      writeAlignment(stream, 8);
      writeLong(stream, Double.doubleToLongBits(((Number) value).doubleValue()));
    } else if (value instanceof CharSequence) {
      stream.write(7);
      writeBytes(stream, value.toString().getBytes(StandardCharsets.UTF_8));
    } else if (value instanceof byte[]) {
      stream.write(8);
      writeBytes(stream, (byte[]) value);
    } else if (value instanceof List) {
      List<?> list = (List<?>) value;
      stream.write(12);
      writeSize(stream, list.size());
      for (Object item : list) writeValue(stream, item);
    } else if (value instanceof Map) {
      Map<?, ?> map = (Map<?, ?>) value;
      stream.write(13);
      writeSize(stream, map.size());
      for (Map.Entry<?, ?> entry : map.entrySet()) {
        writeValue(stream, entry.getKey());
        writeValue(stream, entry.getValue());
      }
    } else {
      // Any other type, such as a Set, is rejected here, mid-stream.
      throw new IllegalArgumentException("Unsupported value: " + value + " of " + value.getClass());
    }
  }

  public Object readValue(ByteBuffer buffer) {
    if (!buffer.hasRemaining()) throw new IllegalArgumentException("Message corrupted");
    // Masking with 0xff keeps type bytes above 127 positive for the switch.
    int type = buffer.get() & 0xff;
    switch (type) {
      case 0:
        return null;
      case 1:
        return true;
      case 2:
        return false;
      case 3:
        return buffer.getInt();
      case 4:
        return buffer.getLong();
      case 6:
        // Skips the writer's padding, measured from the absolute buffer position.
        readAlignment(buffer, 8);
        return buffer.getDouble();
      case 7:
        return new String(readBytes(buffer), StandardCharsets.UTF_8);
      case 8:
        return readBytes(buffer);
      case 12: {
        int size = readSize(buffer);
        List<Object> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) list.add(readValue(buffer));
        return list;
      }
      case 13: {
        int size = readSize(buffer);
        // Decoded maps are HashMaps, so encoded entry order is not kept.
        Map<Object, Object> map = new HashMap<>();
        for (int i = 0; i < size; i++) map.put(readValue(buffer), readValue(buffer));
        return map;
      }
      default:
        throw new IllegalArgumentException("Message corrupted");
    }
  }

  static void writeSize(ByteArrayOutputStream stream, int size) {
    // Example: 300 is written as 254, 44, 1 (0x012C, low byte first); 70000 is written as 255 and
    // then four bytes.
    if (size < 254) {
      stream.write(size);
    } else if (size <= 0xffff) {
      stream.write(254);
      stream.write(size);
      stream.write(size >>> 8);
    } else {
      stream.write(255);
      writeInt(stream, size);
    }
  }

  static int readSize(ByteBuffer buffer) {
    int value = buffer.get() & 0xff;
    if (value < 254) return value;
    // After 254 comes an unsigned 16-bit size, read with getChar; after 255 comes a 32-bit int.
    return value == 254 ? buffer.getChar() : buffer.getInt();
  }

  static void writeInt(ByteArrayOutputStream stream, int value) {
    // Low byte first; write keeps only the low eight bits of each shifted value.
    for (int i = 0; i < 32; i += 8) stream.write(value >>> i);
  }

  static void writeLong(ByteArrayOutputStream stream, long value) {
    for (int i = 0; i < 64; i += 8) stream.write((int) (value >>> i));
  }

  static void writeBytes(ByteArrayOutputStream stream, byte[] bytes) {
    writeSize(stream, bytes.length);
    stream.write(bytes, 0, bytes.length);
  }

  static byte[] readBytes(ByteBuffer buffer) {
    byte[] bytes = new byte[readSize(buffer)];
    // A size larger than the bytes left makes get throw BufferUnderflowException.
    buffer.get(bytes);
    return bytes;
  }

  static void writeAlignment(ByteArrayOutputStream stream, int alignment) {
    int mod = stream.size() % alignment;
    // Pads to the next multiple, e.g. size 13 with alignment 8 gets 3 zeros.
    if (mod != 0) for (int i = 0; i < alignment - mod; i++) stream.write(0);
  }

  static void readAlignment(ByteBuffer buffer, int alignment) {
    int mod = buffer.position() % alignment;
    if (mod != 0) buffer.position(buffer.position() + alignment - mod);
  }
}
