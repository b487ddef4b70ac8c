package unnamed;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

/**
 * A function object merged over its targets; kind 1 is PatchKind.owned on the receiver.
 */
public final class FunctionReference implements Function1<Object, Object> {
  public final int arity;
  public final Object receiver;
  public final Class owner;
  public final String name;
  public final String signature;
  public final int flags;
  public final int kind;

  public FunctionReference(int arity, Object receiver, Class owner, String name, String signature, int flags, int kind) {
    this.arity = arity;
    this.receiver = receiver;
    this.owner = owner;
    this.name = name;
    this.signature = signature;
    this.flags = flags;
    this.kind = kind;
  }

  @Override
  public Object invoke(Object argument) {
    switch (kind) {
      case 1:
        return ((PatchKind) receiver).owned((JSONObject) argument);
      default:
        throw new IllegalStateException("Unknown function " + name);
    }
  }
}
