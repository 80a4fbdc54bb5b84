/*
 * The list's own remove, clear and removeAll paths release each removed node. set and replaceAll
 * pass the old node its replacement through replacedBy. clone deep-copies every node, and toString
 * joins the rendered nodes with newlines.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/** Node list that releases nodes when they are removed and notifies them when replaced. */
public final class ReleasableList extends ArrayList {

    public ReleasableList() {
        super();
    }

    public ReleasableList(int initialCapacity) {
        super(initialCapacity);
    }

    public ReleasableList(Collection c) {
        super(c);
    }

    @Override
    public void clear() {
        // Nodes are released before the backing array is emptied, while they can still be reached.
        for (Object node : this) {
            ((TextNode) node).release();
        }
        super.clear();
    }

    @Override
    public Object clone() {
        // Builds a new list of deep-copied nodes instead of the shallow copy that ArrayList.clone
        // would make.
        final ReleasableList base = new ReleasableList(this.size());
        for (Object node : this) {
            base.add(((TextNode) node).deepCopy());
        }
        return base;
    }

    @Override
    public boolean remove(Object o) {
        final int i = this.indexOf(o);
        if (i == -1) {
            return false;
        }
        // Calls super.remove(int) rather than the override, so the node is released once, on the
        // next line.
        final TextNode node = (TextNode) super.remove(i);
        node.release();
        return true;
    }

    @Override
    public boolean removeAll(Collection c) {
        boolean modified = false;
        // Removes one occurrence per element of c: a node that appears twice in this list and once
        // in c leaves one copy behind.
        for (Object o : c) {
            modified |= this.remove(o);
        }
        return modified;
    }

    @Override
    public boolean removeIf(Predicate filter) {
        boolean result = false;
        for (Iterator it = this.iterator(); it.hasNext(); ) {
            if (filter.test((TextNode) it.next())) {
                it.remove();
                result = true;
            }
        }

        return result;
    }

    @Override
    public void replaceAll(final UnaryOperator operator) {
        for (int i = 0; i < this.size(); i++) {
            final TextNode current = (TextNode) this.get(i);
            final TextNode updated = (TextNode) operator.apply(current);
            FontUtils.checkNotNull(updated);
            // Writes through super.set, so replacedBy runs exactly once per slot, here, with the
            // old node and its replacement.
            final TextNode old = (TextNode) super.set(i, updated);
            old.replacedBy(updated);
        }
    }

    @Override
    public boolean retainAll(Collection c) {
        boolean result = false;
        for (Iterator it = this.iterator(); it.hasNext(); ) {
            if (!c.contains((TextNode) it.next())) {
                it.remove();
                result = true;
            }
        }

        return result;
    }

    @Override
    public Object set(int index, Object element) {
        final TextNode node = (TextNode) element;
        FontUtils.checkNotNull(node);
        final TextNode removed = (TextNode) super.set(index, node);
        removed.replacedBy(node);
        return removed;
    }

    @Override
    public String toString() {
        // The builder comes from a pool, and release returns its text.
        final StringBuilder out = StringBuilderPool.acquire();
        for (Object node : this) {
            // A newline is added only once the builder holds text, so a first node that renders
            // empty adds no separator before the next one.
            if (out.length() != 0) {
                out.append("\n");
            }
            out.append(((TextNode) node).render());
        }

        return StringBuilderPool.release(out);
    }

    @Override
    public Object remove(int index) {
        final TextNode node = (TextNode) super.remove(index);
        node.release();
        return node;
    }
}
