/*
 * Runnable that later reports a key event to a KeySink, carrying the entry, down time and event
 * captured at construction.
 */
package unnamed;

import android.view.KeyEvent;

public final class KeyEventDispatchTask implements Runnable {
  public final int kind;
  public final KeySink sink;
  public final KeyEntry entry;
  public final long downTime;
  public final KeyEvent event;

  public KeyEventDispatchTask(KeySink keySink, KeyEntry keyEntry, long downTime, KeyEvent keyEvent, int kind) {
    this.kind = kind;
    this.sink = keySink;
    this.entry = keyEntry;
    this.downTime = downTime;
    this.event = keyEvent;
  }

  @Override
  public final void run() {
    // Each kind makes the same call: dispatch with false, the entry id, the boxed down time and
    // the event's own time.
    if (this.kind != 0) {
      this.sink.dispatch(false, this.entry.id, Long.valueOf(this.downTime), this.event.getEventTime());
    } else {
      this.sink.dispatch(false, this.entry.id, Long.valueOf(this.downTime), this.event.getEventTime());
    }
  }
}
