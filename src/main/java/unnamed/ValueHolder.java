/*
 * Holds a fixed value together with the FormatDescriptor taken from the ReadContext's meta at
 * construction; meta can later be reassigned through its public field, value cannot.
 */
package unnamed;

public final class ValueHolder implements Holder {
    public final Object value;
    public FormatDescriptor meta;

    public ValueHolder(Object value, ReadContext context) {
        this.value = value;
        this.meta = context.meta;
    }

    @Override
    public final Object getValue() {
        return this.value;
    }

    @Override
    public final FormatDescriptor getMeta() {
        return this.meta;
    }
}
