package unnamed;

import java.util.Iterator;

/**
 * The ints from first to last, both inclusive; empty when last is below first.
 */
public final class IndexRange implements Iterable<Integer> {
  public final int first;
  public final int last;

  public IndexRange(int first, int last) {
    this.first = first;
    this.last = last;
  }

  @Override
  public Iterator<Integer> iterator() {
    return new IndexRangeIterator(first, last);
  }
}
