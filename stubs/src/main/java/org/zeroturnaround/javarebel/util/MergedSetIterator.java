/*
 * Stand-in for the agent SDK's merging iterator: the elements of the first iterator, then those of the
 * second that the comparator finds equal to none already given.
 */
package org.zeroturnaround.javarebel.util;

import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.TreeSet;

public class MergedSetIterator<T> implements Iterator<T> {

  private final Iterator<T> first;
  private final Iterator<T> second;
  private final TreeSet<T> seen;
  private T next;

  public MergedSetIterator(Iterator<T> first, Iterator<T> second, Comparator<? super T> comparator) {
    this.first = first;
    this.second = second;
    this.seen = new TreeSet<T>(comparator);
  }

  public boolean hasNext() {
    while (next == null) {
      Iterator<T> source = first.hasNext() ? first : second.hasNext() ? second : null;
      if (source == null) {
        return false;
      }
      T candidate = source.next();
      if (seen.add(candidate)) {
        next = candidate;
      }
    }
    return true;
  }

  public T next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    T result = next;
    next = null;
    return result;
  }
}
