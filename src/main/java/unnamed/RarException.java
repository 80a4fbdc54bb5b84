/*
 * Abstract base for the checked exceptions of the archive-reading code.
 */
package unnamed;

public abstract class RarException extends Exception {
}
