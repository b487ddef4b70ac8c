package unnamed;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The WebView api: creates WebViews with the context and holds, in the registrar, the objects Dart
 * addresses by identifier (WebViews, their settings, clients, listeners, certificates).
 */
public final class WebViewInstance {
  public final Context context;
  public final Registrar registrar = new Registrar();

  public WebViewInstance(Context context) {
    this.context = context;
  }

  public static final class Registrar {
    /** The standard codec plus AcceptTypes as custom type 129 (its mime type list follows). */
    static final FallbackCodec CODEC = new FallbackCodec(0) {
      @Override
      public void writeValue(ByteArrayOutputStream stream, Object value) {
        if (!(value instanceof AcceptTypes)) {
          super.writeValue(stream, value);
          return;
        }
        stream.write(129);
        super.writeValue(stream, ((AcceptTypes) value).mimeTypes);
      }

      @Override
      @SuppressWarnings("unchecked")
      public Object readValue(ByteBuffer buffer) {
        if (!buffer.hasRemaining() || (buffer.get(buffer.position()) & 0xff) != 129) return super.readValue(buffer);
        buffer.get();
        return new AcceptTypes((List<String>) super.readValue(buffer));
      }
    };

    public final Map<Long, Object> instances = new HashMap<>();

    public FallbackCodec getCodec() {
      return CODEC;
    }

    /** The object held under a Dart identifier (Integer or Long); a null identifier gives null. */
    @SuppressWarnings("unchecked")
    public <T> T get(Object identifier) {
      if (identifier == null) return null;
      Object instance = instances.get(((Number) identifier).longValue());
      if (instance == null) throw new IllegalStateException("No instance for identifier " + identifier);
      return (T) instance;
    }

    public void put(Object identifier, Object instance) {
      instances.put(((Number) identifier).longValue(), instance);
    }
  }
}
