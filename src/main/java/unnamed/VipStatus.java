package unnamed;

/**
 * One VIP state as VipManager publishes it: whether VIP is on, permanent or a trial, the expiry in
 * seconds, the text shown for it and the days left.
 */
public final class VipStatus {
    public final boolean active;
    public final boolean permanent;
    public final boolean trial;
    public final long expireTime;
    public final String description;
    public final int daysLeft;

    public VipStatus(boolean active, boolean permanent, boolean trial, long expireTime, String description, int daysLeft) {
        this.active = active;
        this.permanent = permanent;
        this.trial = trial;
        this.expireTime = expireTime;
        this.description = description;
        this.daysLeft = daysLeft;
    }

    // Compared by value, so the state flow drops a status equal to the current one.
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof VipStatus)) {
            return false;
        }
        VipStatus other = (VipStatus) obj;
        return active == other.active && permanent == other.permanent && trial == other.trial
                && expireTime == other.expireTime && description.equals(other.description) && daysLeft == other.daysLeft;
    }

    @Override
    public final int hashCode() {
        int result = Boolean.hashCode(active);
        result = result * 31 + Boolean.hashCode(permanent);
        result = result * 31 + Boolean.hashCode(trial);
        result = result * 31 + Long.hashCode(expireTime);
        result = result * 31 + description.hashCode();
        return result * 31 + daysLeft;
    }
}
