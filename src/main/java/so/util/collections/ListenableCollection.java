/*
 * A Collection type that declares no members of its own.
 */
package so.util.collections;

import java.util.Collection;

public interface ListenableCollection<E> extends Collection<E> {


}
