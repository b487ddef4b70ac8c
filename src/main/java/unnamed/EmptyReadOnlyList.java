/*
 * A shared zero-size list: get throws for every index, and AbstractList's default add and set
 * throw UnsupportedOperationException.
 */
package unnamed;

import java.util.AbstractList;

public final class EmptyReadOnlyList extends AbstractList<Object> {
  public static final EmptyReadOnlyList INSTANCE = new EmptyReadOnlyList();

  @Override
  public Object get(int index) {
    throw new IndexOutOfBoundsException("Empty list doesn't contain element at index " + index + ".");
  }

  @Override
  public int size() {
    return 0;
  }
}
