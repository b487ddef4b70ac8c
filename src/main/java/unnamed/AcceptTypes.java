package unnamed;

import java.util.List;

/**
 * The mime types a document picker accepts, as Dart passes them (custom type 129 of the registrar's
 * codec).
 */
public final class AcceptTypes {
  public final List<String> mimeTypes;

  public AcceptTypes(List<String> mimeTypes) {
    this.mimeTypes = mimeTypes;
  }
}
