package unnamed;

import kotlin.coroutines.Continuation;

public abstract class SuspendBase {
  public SuspendBase(Continuation continuation, Releaser context) {
  }

  public abstract Object invokeSuspend(Object result);
}
