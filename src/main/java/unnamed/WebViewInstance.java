package unnamed;

public final class WebViewInstance {
  public final Registrar registrar = new Registrar();

  public static final class Registrar {
    public FallbackCodec getCodec() {
      throw new UnsupportedOperationException("TODO");
    }
  }
}
