/*
 * Names three overflow choices, SUSPEND, DROP_OLDEST and DROP_LATEST, with no behaviour of its
 * own.
 */
package unnamed;

public enum OverflowStrategy {
    SUSPEND,
    DROP_OLDEST,
    DROP_LATEST
}
