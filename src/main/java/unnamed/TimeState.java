package unnamed;

/** The stored clock state of VipManager: the highest time seen, in seconds, and the tamper flag. */
public final class TimeState {
    public final long maxObservedTime;
    public final boolean tampered;

    public TimeState(long maxObservedTime, boolean tampered) {
        this.maxObservedTime = maxObservedTime;
        this.tampered = tampered;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TimeState)) {
            return false;
        }
        TimeState other = (TimeState) obj;
        return maxObservedTime == other.maxObservedTime && tampered == other.tampered;
    }

    @Override
    public final int hashCode() {
        return Long.hashCode(maxObservedTime) * 31 + Boolean.hashCode(tampered);
    }
}
