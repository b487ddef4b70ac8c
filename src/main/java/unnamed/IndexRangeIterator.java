/*
 * Steps through the ints from first to last inclusive, holding the next value and a flag for
 * whether one remains.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IndexRangeIterator implements Iterator<Integer> {
  public final int last;
  public boolean hasMore;
  public int next;

  public IndexRangeIterator(int first, int last) {
    this.last = last;
    this.hasMore = first <= last;
    this.next = first;
  }

  @Override
  public boolean hasNext() {
    return hasMore;
  }

  @Override
  public Integer next() {
    return nextInt();
  }

  public int nextInt() {
    if (!hasMore) throw new NoSuchElementException();
    int value = next;
    // Stopping at last instead of incrementing past it avoids overflow at Integer.MAX_VALUE; e.g.
    // 1..3 yields 1, 2, 3.
    if (value == last) hasMore = false;
    else next++;
    return value;
  }
}
