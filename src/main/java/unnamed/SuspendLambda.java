/*
 * Coroutine body that rethrows a failed Result and otherwise hands the incoming result back
 * unchanged.
 */
package unnamed;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;

public final class SuspendLambda extends SuspendBase {
  @Override
  public final Object invokeSuspend(Object result) {
    ResultKt.throwOnFailure(result);
    return result;
  }

  public SuspendLambda(Continuation continuation, Releaser factory) {
    super(continuation, factory);
  }
}
