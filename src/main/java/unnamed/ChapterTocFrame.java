/*
 * A parcelable table-of-contents frame tagged "CTOC". It holds an element id, root and ordered
 * flags, child ids and nested sub-frames, and can be built directly or read back from a Parcel.
 * writeToParcel writes the fields in exactly the order the Parcel constructor reads them, so the
 * two must change together. equals compares every field, arrays element by element, while hashCode
 * uses only the flags and element id; this stays consistent because equal frames always share
 * those three values.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Objects;

public final class ChapterTocFrame extends p00 {
    public static final Parcelable.Creator<ChapterTocFrame> CREATOR = new CreatorFactory(4);
    public final String elementId;
    public final boolean isOrdered;
    public final boolean isRoot;
    public final String[] childIds;
    public final p00[] subFrames;

    public ChapterTocFrame(Parcel parcel) {
        super("CTOC");
        String readString = parcel.readString();
        int i = AndroidVersion.a;
        this.elementId = readString;
        this.isRoot = parcel.readByte() != 0;
        this.isOrdered = parcel.readByte() != 0;
        this.childIds = parcel.createStringArray();
        int readInt = parcel.readInt();
        // The sub-frame count written by writeToParcel sizes the array. Each sub-frame is then
        // read with p00's class loader, which the platform uses to find the concrete Parcelable
        // class.
        this.subFrames = new p00[readInt];
        for (int i2 = 0; i2 < readInt; i2++) {
            this.subFrames[i2] = (p00) parcel.readParcelable(p00.class.getClassLoader());
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || ChapterTocFrame.class != obj.getClass()) {
            return false;
        }
        ChapterTocFrame chapterTocFrame = (ChapterTocFrame) obj;
        if (this.isRoot != chapterTocFrame.isRoot || this.isOrdered != chapterTocFrame.isOrdered) {
            return false;
        }
        String str = this.elementId;
        String str2 = chapterTocFrame.elementId;
        int i = AndroidVersion.a;
        // Arrays.equals compares element by element, so two frames holding distinct but equal
        // arrays are still equal.
        return Objects.equals(str, str2) && Arrays.equals(this.childIds, chapterTocFrame.childIds) && Arrays.equals(this.subFrames, chapterTocFrame.subFrames);
    }

    @Override
    public final int hashCode() {
        // Standard 31-multiplier hash over the flags and then the element id. For example, isRoot
        // true and isOrdered false gives (527 + 1) * 31 = 16368, then (16368 + 0) * 31 = 507408,
        // plus the id's hash, or 0 for a null id.
        int i = (((527 + (this.isRoot ? 1 : 0)) * 31) + (this.isOrdered ? 1 : 0)) * 31;
        String str = this.elementId;
        return i + (str != null ? str.hashCode() : 0);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.elementId);
        parcel.writeByte(this.isRoot ? (byte) 1 : (byte) 0);
        parcel.writeByte(this.isOrdered ? (byte) 1 : (byte) 0);
        parcel.writeStringArray(this.childIds);
        p00[] frames = this.subFrames;
        // The length goes before the frames so the Parcel constructor knows how many to read back.
        // A null subFrames array throws here.
        parcel.writeInt(frames.length);
        for (p00 frame : frames) {
            parcel.writeParcelable(frame, 0);
        }
    }

    public ChapterTocFrame(String str, boolean z, boolean z2, String[] strArr, p00[] frames) {
        super("CTOC");
        this.elementId = str;
        this.isRoot = z;
        this.isOrdered = z2;
        this.childIds = strArr;
        this.subFrames = frames;
    }
}
