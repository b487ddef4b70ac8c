package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ListenerAdapter implements ListenerCallback {
  public final Function1<Throwable, Unit> block;

  public ListenerAdapter(Function1<Throwable, Unit> block) {
    this.block = block;
  }

  @Override
  public void invoke(Throwable cause) {
    block.invoke(cause);
  }
}
