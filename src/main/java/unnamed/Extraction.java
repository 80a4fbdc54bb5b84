/*
 * Value type pairing a list of pages with a count of expanded bytes; equality, hash and text form
 * are all built from these two fields.
 */
package unnamed;

import java.util.ArrayList;

public final class Extraction {
    public final ArrayList pages;

    public final long expandedBytes;

    public Extraction(ArrayList arrayList, long expandedBytes) {
        this.pages = arrayList;
        this.expandedBytes = expandedBytes;
    }

    /**
     * Two instances are equal when their page lists are equal and their byte counts match; the
     * same reference returns true at once.
     */
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof Extraction) {
                Extraction other = (Extraction) obj;
                if (this.pages.equals(other.pages) && this.expandedBytes == other.expandedBytes) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Hashes the same two fields that equals compares, so equal objects always hash equally.
     */
    public final int hashCode() {
        return Long.hashCode(this.expandedBytes) + (this.pages.hashCode() * 31);
    }

    public final String toString() {
        return "Extraction(pages=" + this.pages + ", expandedBytes=" + this.expandedBytes + ")";
    }
}
