package unnamed;

import java.util.UUID;

/**
 * One boot attempt: a new id per candidate, loading once activated, reported after the first
 * frame, failed after a reported error.
 */
public final class CandidateState {
  public final String attemptId = UUID.randomUUID().toString();
  public boolean loading;
  public boolean failed;
  public boolean reported;
}
