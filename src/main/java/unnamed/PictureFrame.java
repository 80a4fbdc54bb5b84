/*
 * Immutable metadata entry for an embedded picture, holding its type, MIME type, description,
 * dimensions, color depth, color count and raw image bytes. It is built directly, from a Parcel,
 * or by fromBuffer, which reads the fields in a fixed order with each string and the image bytes
 * preceded by an int length. writeToParcel and the Parcel constructor use the same field order, so
 * a parcel round trip restores an equal frame. populateMetadata hands only the image bytes and
 * picture type to the builder.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class PictureFrame implements MetadataEntry {

  public final int pictureType;

  public final String mimeType;

  public final String description;

  public final int width;

  public final int height;

  public final int colorDepth;

  public final int colorCount;

  public final byte[] pictureData;

  public PictureFrame(
      int pictureType,
      String mimeType,
      String description,
      int width,
      int height,
      int colorDepth,
      int colorCount,
      byte[] pictureData) {
    this.pictureType = pictureType;
    this.mimeType = mimeType;
    this.description = description;
    this.width = width;
    this.height = height;
    this.colorDepth = colorDepth;
    this.colorCount = colorCount;
    this.pictureData = pictureData;
  }

  /**
   * Must read the fields in exactly the order writeToParcel writes them; a swap would shift every
   * later field.
   */
  public PictureFrame(Parcel in) {
    this.pictureType = in.readInt();
    this.mimeType = in.readString();
    this.description = in.readString();
    this.width = in.readInt();
    this.height = in.readInt();
    this.colorDepth = in.readInt();
    this.colorCount = in.readInt();
    this.pictureData = in.createByteArray();
  }

  public static PictureFrame fromBuffer(ByteArrayReader buffer) {
    // Each length is read just before its string, so the field order here fixes the buffer layout.
    int pictureType = buffer.readInt();
    int mimeTypeLength = buffer.readInt();
    String mimeType = buffer.readString(mimeTypeLength, StandardCharsets.US_ASCII);
    mimeType = StringUtil.trimNulls(mimeType);

    int descriptionLength = buffer.readInt();
    String description = buffer.readString(descriptionLength, StandardCharsets.UTF_8);

    int width = buffer.readInt();
    int height = buffer.readInt();
    int colorDepth = buffer.readInt();
    int colorCount = buffer.readInt();
    int pictureDataLength = buffer.readInt();
    // Rejects negative lengths and lengths larger than the whole backing array before allocating,
    // so a corrupt length cannot request an arbitrarily large array.
    if (pictureDataLength < 0 || pictureDataLength > buffer.data.length) {
      throw new IndexOutOfBoundsException("Invalid picture data length: " + pictureDataLength);
    }
    byte[] pictureData = new byte[pictureDataLength];
    buffer.readBytes(pictureData, 0, pictureDataLength);
    return new PictureFrame(
        pictureType, mimeType, description, width, height, colorDepth, colorCount, pictureData);
  }

  @Override
  public void populateMetadata(MetadataBuilder builder) {
    builder.addPicture(pictureData, pictureType);
  }

  @Override
  public int describeContents() {
    // No file descriptors are written to the parcel, so no content flags are reported.
    return 0;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    PictureFrame other = (PictureFrame) o;
    // Picture bytes are compared by content with Arrays.equals, matching the Arrays.hashCode used
    // in hashCode.
    return pictureType == other.pictureType
        && mimeType.equals(other.mimeType)
        && description.equals(other.description)
        && width == other.width
        && height == other.height
        && colorDepth == other.colorDepth
        && colorCount == other.colorCount
        && Arrays.equals(pictureData, other.pictureData);
  }

  @Override
  public int hashCode() {
    // Mixes the same fields that equals compares, so equal frames get equal hash codes.
    int result = 17;
    result = 31 * result + pictureType;
    result = 31 * result + mimeType.hashCode();
    result = 31 * result + description.hashCode();
    result = 31 * result + width;
    result = 31 * result + height;
    result = 31 * result + colorDepth;
    result = 31 * result + colorCount;
    result = 31 * result + Arrays.hashCode(pictureData);
    return result;
  }

  @Override
  public String toString() {
    // Leaves out the picture bytes and dimensions to keep the text short.
    return "Picture: mimeType=" + mimeType + ", description=" + description;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(pictureType);
    dest.writeString(mimeType);
    dest.writeString(description);
    dest.writeInt(width);
    dest.writeInt(height);
    dest.writeInt(colorDepth);
    dest.writeInt(colorCount);
    dest.writeByteArray(pictureData);
  }

  public static final Parcelable.Creator<PictureFrame> CREATOR = new CreatorFactory(22);
}
