package unnamed;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

/**
 * One suspend step: resuming it runs invokeSuspend with the result and passes the outcome, a
 * value or the failure it threw, on to the continuation.
 */
public abstract class SuspendBase implements Continuation<Object> {
  public final Continuation<Object> completion;
  public final Releaser context;

  @SuppressWarnings("unchecked")
  public SuspendBase(Continuation continuation, Releaser context) {
    this.completion = continuation;
    this.context = context;
  }

  public abstract Object invokeSuspend(Object result);

  @Override
  public CoroutineContext getContext() {
    return completion.getContext();
  }

  @Override
  public final void resumeWith(Object result) {
    Object outcome;
    try {
      outcome = invokeSuspend(result);
    } catch (Throwable failure) {
      outcome = ResultKt.createFailure(failure);
    }
    completion.resumeWith(outcome);
  }
}
