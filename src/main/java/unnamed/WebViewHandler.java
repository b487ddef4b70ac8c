package unnamed;

public final class WebViewHandler implements Handler {
  public final WebViewInstance api;
  public final int marker;

  public WebViewHandler(WebViewInstance api, int marker) {
    this.api = api;
    this.marker = marker;
  }

  @Override
  public final void invoke(Object message, ParsedArchive reply) {
    throw new UnsupportedOperationException("TODO");
  }
}
