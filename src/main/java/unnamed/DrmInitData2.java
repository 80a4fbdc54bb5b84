/*
 * Parcelable, immutable group of DrmInitData entries with an optional scheme type. The group is
 * its own Comparator, and the constructor uses it to sort the entries in place: entries with the
 * designated UUID come last and the rest follow UUID order. Equality compares the scheme type and
 * the ordered array. The hash is computed on first use and cached.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;
import java.util.UUID;

public final class DrmInitData2 implements Comparator, Parcelable {
  public final String schemeType;
  public final DrmInitData[] schemeDatas;
  public final int schemeDataCount;
  public int hashCache;
  public static final Parcelable.Creator<DrmInitData2> CREATOR = new CreatorFactory(6);

  /**
   * Reads fields in the order writeToParcel writes them. The array is not sorted again here, so it
   * keeps the order it was written in.
   */
  public DrmInitData2(Parcel parcel) {
    this.schemeType = parcel.readString();
    DrmInitData[] datas = (DrmInitData[])parcel.createTypedArray(DrmInitData.CREATOR);
    int sdkInt = AndroidVersion.SDK_INT;
    this.schemeDatas = datas;
    this.schemeDataCount = datas.length;
  }

  public DrmInitData2(String schemeType, boolean copy, DrmInitData... schemeDatas) {
    this.schemeType = schemeType;
    if (copy) {
      // Without copy, the caller's array is used directly and sorted in place below, so the caller
      // sees its order change.
      schemeDatas = (DrmInitData[])schemeDatas.clone();
    }

    this.schemeDatas = schemeDatas;
    this.schemeDataCount = schemeDatas.length;
    Arrays.sort(schemeDatas, this);
  }

  @Override
  public int compare(Object first, Object second) {
    DrmInitData left = (DrmInitData)first;
    DrmInitData right = (DrmInitData)second;
    // Entries with this UUID sort after all others
    UUID lastUuid = DrmUuids.SORT_LAST_UUID;
    if (lastUuid.equals(left.uuid)) {
      return lastUuid.equals(right.uuid) ? 0 : 1;
    } else if (lastUuid.equals(right.uuid)) {
      return -1;
    } else {
      return left.uuid.compareTo(right.uuid);
    }
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeString(this.schemeType);
    parcel.writeTypedArray(this.schemeDatas, 0);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public boolean equals(Object other) {
    boolean equal = true;
    if (this == other) {
      return true;
    } else if (other != null && DrmInitData2.class == other.getClass()) {
      DrmInitData2 that = (DrmInitData2)other;
      int sdkInt = AndroidVersion.SDK_INT;
      if (!Objects.equals(this.schemeType, that.schemeType) || !Arrays.equals(this.schemeDatas, that.schemeDatas)) {
        equal = false;
      }
      return equal;
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    // A stored 0 means the hash is not yet computed, so a group whose real hash is 0 recomputes it
    // on every call.
    if (this.hashCache == 0) {
      String type = this.schemeType;
      int typeHash;
      if (type == null) {
        typeHash = 0;
      } else {
        typeHash = type.hashCode();
      }
      this.hashCache = typeHash * 31 + Arrays.hashCode(this.schemeDatas);
    }
    return this.hashCache;
  }

  public DrmInitData2 withSchemeType(String schemeType) {
    int sdkInt = AndroidVersion.SDK_INT;
    // Reuses the existing array without copying. It is already sorted, so the constructor's stable
    // sort leaves its order unchanged.
    return Objects.equals(this.schemeType, schemeType) ? this : new DrmInitData2(schemeType, false, this.schemeDatas);
  }
}
