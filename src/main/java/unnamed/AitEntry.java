/*
 * Holds a control code and a URL as a parcelable metadata entry; toString renders both values.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class AitEntry implements MetadataEntry {

    public static final Parcelable.Creator<AitEntry> CREATOR = new CreatorFactory(1);
    public final int controlCode;
    public final String url;

    public AitEntry(String url, int controlCode) {
        this.controlCode = controlCode;
        this.url = url;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("Ait(controlCode=");
        sb.append(controlCode);
        sb.append(",url=");
        return StringFormat.concat(sb, url, ")");
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // The URL is written before the control code, and a Parcel must be read back in the same
        // order it was written.
        parcel.writeString(url);
        parcel.writeInt(controlCode);
    }

}
