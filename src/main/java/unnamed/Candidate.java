package unnamed;

import java.io.File;

import org.json.JSONObject;

/**
 * The accepted patch this process may boot: its manifest, the resolved payload file (null for a
 * bytecode patch) and the state of its attempt.
 */
public final class Candidate {
  public final CandidateState state = new CandidateState();
  public final File payload;
  public final JSONObject manifest;
  public boolean attempted;

  public Candidate(File payload, JSONObject manifest) {
    this.payload = payload;
    this.manifest = manifest;
  }
}
