package unnamed;

public final class SslCertificateHandler implements Handler {
  public final WebViewInstance api;
  public final int index;

  public SslCertificateHandler(WebViewInstance api, int index) {
    this.api = api;
    this.index = index;
  }

  @Override
  public final void invoke(Object message, ParsedArchive reply) {
    throw new UnsupportedOperationException("TODO");
  }
}
