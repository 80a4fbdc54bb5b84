/*
 * Parses one Ogg page header from an extractor input into reusable public fields, and can scan
 * forward to the next page. populate clears the fields, reads the 27-byte fixed header and then
 * the segment table into the shared scratch reader, and sums the segment sizes into payloadSize.
 * skipToPage needs the read and peek positions to be equal on entry. It reads four bytes at a time
 * looking for the capture pattern; on a match it resets the peek position and returns true,
 * otherwise it skips bytes up to the limit or end of input and returns false.
 */
package unnamed;

import java.io.EOFException;

public final class OggPageHeader {

    public int headerType;
    public long granulePosition;
    public int segmentCount;
    public int headerSize;
    public int payloadSize;
    /**
     * Sized 255 because segmentCount is read from a single unsigned byte.
     */
    public final int[] segmentSizes = new int[255];

    public final ByteArrayReader scratch = new ByteArrayReader(255);

  /**
   * In quiet mode, end of input and a nonzero revision return false instead of throwing; a wrong
   * capture pattern returns false in either mode.
   */
  public boolean populate(ExtractorInput2 input, boolean quiet) throws ParserException {
    // Reset headers
    headerType = 0;
    granulePosition = 0;
    segmentCount = 0;
    headerSize = 0;
    payloadSize = 0;

    // The fixed part of a page header is 27 bytes long.
    scratch.reset(27);
    boolean headerRead;
    try {
      headerRead = input.readFully(scratch.data, 0, 27, quiet);
    } catch (Exception e) {
      if (!quiet || !(e instanceof EOFException)) {
        throw e;
      }
      headerRead = false;
    }
    // 0x4F676753 is the "OggS" capture pattern.
    if (!headerRead || scratch.readUnsignedInt() != 0x4F676753L) {
      return false;
    }
    int revision = scratch.readUnsignedByte();
    if (revision != 0) {
      if (quiet) {
        return false;
      }
      throw ParserException.createForUnsupportedContainerFeature("unsupported bit stream revision");
    }

    headerType = scratch.readUnsignedByte();
    granulePosition = scratch.readLongLe();
    // Skip the bit stream serial number, page counter and check sum.
    scratch.skipInt();
    scratch.skipInt();
    scratch.skipInt();

    segmentCount = scratch.readUnsignedByte();
    // The segment table follows the fixed part, one byte per segment; for example, 3 segments give
    // a 30-byte header.
    headerSize = 27 + segmentCount;

    scratch.reset(segmentCount);
    boolean segmentTableRead;
    try {
      segmentTableRead = input.readFully(scratch.data, 0, segmentCount, quiet);
    } catch (Exception e) {
      if (!quiet || !(e instanceof EOFException)) {
        throw e;
      }
      segmentTableRead = false;
    }
    if (!segmentTableRead) {
      return false;
    }

    // payloadSize is the sum of the lacing values; for example, sizes 255, 255 and 10 give 520
    // bytes.
    for (int i = 0; i < segmentCount; i++) {
      int segmentSize = scratch.readUnsignedByte();
      segmentSizes[i] = segmentSize;
      payloadSize += segmentSize;
    }
    return true;
  }

  public boolean skipToPage(ExtractorInput2 input, long limit) {
    CoroutineLauncher.checkState(input.getPosition() == input.getPeekPosition());
    scratch.reset(4);

    // Look for the "OggS" capture pattern, but only up to limit, if the limit isn't -1.
    while (limit == -1L || input.getPosition() + 4 < limit) {
      boolean patternRead = false;
      try {
        patternRead = input.readFully(scratch.data, 0, 4, true);
      } catch (Exception e) {
        if (!(e instanceof EOFException)) {
          throw e;
        }
      }
      if (!patternRead) {
        break;
      }
      scratch.setPosition(0);
      if (scratch.readUnsignedInt() == 0x4F676753L) {
        input.resetPeekPosition();
        return true;
      }
      input.advancePeekPosition(1);
    }
    // Scanning failed. Skip the remaining bytes up to the limit.
    while ((limit == -1L || input.getPosition() < limit)
        && input.skipByte() != -1) {}
    return false;
  }

}
