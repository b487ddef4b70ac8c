package unnamed;

/**
 * A named marker object compared by identity.
 */
public final class StateToken {
  public final String name;
  public final int kind;

  public StateToken(String name, int kind) {
    this.name = name;
    this.kind = kind;
  }
}
