/*
 * Contract for looking up the int index of a given object.
 */
package unnamed;

public interface KeyIndexer {
    int indexOf(Object o);
}
