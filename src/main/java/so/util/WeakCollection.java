/*
 * Keeps elements through weak references in a list, so holding them here does not stop garbage
 * collection. add first purges references that are already cleared and then appends. remove and
 * contains match by identity, and the iterator unwraps each reference as it goes and can remove
 * the current one.
 */
package so.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A collection holding its elements weakly; iteration yields null for collected elements. Not
 * synchronized: callers lock it themselves.
 */
public class WeakCollection<E> implements Iterable<E> {

    private final List<WeakReference<E>> items = new ArrayList<WeakReference<E>>();

    public boolean add(E e) {
        // Purging happens only here, so cleared references stay in the list, and show up as null
        // in iteration, until the next add.
        purge();
        return items.add(new WeakReference<E>(e));
    }

    public boolean remove(Object o) {
        for (Iterator<WeakReference<E>> it = items.iterator(); it.hasNext();) {
            // Matches by identity (==), not equals, and removes only the first match when the same
            // object was added twice.
            if (it.next().get() == o) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    public boolean contains(Object o) {
        for (WeakReference<E> ref : items) {
            if (ref.get() == o) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Iterator<E> iterator() {
        final Iterator<WeakReference<E>> it = items.iterator();
        return new Iterator<E>() {

            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public E next() {
                return it.next().get();
            }

            @Override
            public void remove() {
                it.remove();
            }
        };
    }

    private void purge() {
        for (Iterator<WeakReference<E>> it = items.iterator(); it.hasNext();) {
            if (it.next().get() == null) {
                it.remove();
            }
        }
    }
}
