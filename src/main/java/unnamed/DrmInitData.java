/*
 * Parcelable value holding a DRM scheme UUID, a MIME type, a scheme type and raw init bytes, with
 * equality and hashing over all four.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

public final class DrmInitData implements Parcelable {
    public final UUID uuid;
    public final String mimeType;
    public final String schemeType;
    public final byte[] data;
    public int cachedHash;
    public static final Parcelable.Creator<DrmInitData> CREATOR = new CreatorFactory(7);


    /**
     * Reads fields in the order writeToParcel writes them: two UUID longs, MIME type, scheme type,
     * then the byte array. schemeType is kept as read, without the normalize step of the other
     * constructor.
     */
    public DrmInitData(Parcel parcel) {
        uuid = new UUID(parcel.readLong(), parcel.readLong());
        mimeType = parcel.readString();
        String readString = parcel.readString();
        int i = AndroidVersion.SDK_INT;
        schemeType = readString;
        data = parcel.createByteArray();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof DrmInitData)) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        DrmInitData drmInitData = (DrmInitData) obj;
        String str = drmInitData.mimeType;
        int i = AndroidVersion.SDK_INT;
        // data is compared by content, not identity.
        return Objects.equals(mimeType, str) && Objects.equals(schemeType, drmInitData.schemeType) && Objects.equals(uuid, drmInitData.uuid) && Arrays.equals(data, drmInitData.data);
    }

    @Override
    public final int hashCode() {
        // 0 means not yet computed, so a hash that really is 0 is recomputed on each call.
        if (cachedHash == 0) {
            int hashCode = uuid.hashCode() * 31;
            String str = mimeType;
            int hashCombine = ConcatKt.hashCombine((hashCode + (str == null ? 0 : str.hashCode())) * 31, 31, schemeType);
            cachedHash = Arrays.hashCode(data) + hashCombine;
        }
        return cachedHash;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        UUID uuid = this.uuid;
        parcel.writeLong(uuid.getMostSignificantBits());
        parcel.writeLong(uuid.getLeastSignificantBits());
        parcel.writeString(mimeType);
        parcel.writeString(schemeType);
        parcel.writeByteArray(data);
    }

    /**
     * uuid and str2 must be non-null, since getClass throws otherwise. str and bArr may be null,
     * and bArr is stored without copying.
     */
    public DrmInitData(UUID uuid, String str, String str2, byte[] bArr) {
        uuid.getClass();
        this.uuid = uuid;
        mimeType = str;
        str2.getClass();
        schemeType = StringUtil.normalize(str2);
        data = bArr;
    }
}
