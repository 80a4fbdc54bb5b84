/*
 * Reorders, duplicates or drops the 16-bit channels of interleaved PCM according to channelMap.
 * configureFormat checks the map against the input and reports an output format, prepare copies
 * the map into activeChannelMap, and queueInputBuffer rewrites each frame using that copy; onReset
 * clears both maps.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * An {@link AudioStage} that outputs a configurable permutation of its input.
 */
public final class ChannelShuffler extends AudioStage {

  public int[] channelMap;
  public int[] activeChannelMap;

  @Override
  public final PcmFormat configureFormat(PcmFormat inputFormat) throws UnsupportedFormatException {
    if (channelMap == null) {
      return PcmFormat.NOT_SET;
    }
    // Only 16-bit samples are handled.
    if (inputFormat.encoding != 2) {
      throw new UnsupportedFormatException(inputFormat);
    }

    // The stage is active when the channel count or order changes: with 2 input channels, {1,0}
    // and {0} are active, while {0,1} returns NOT_SET.
    boolean active = inputFormat.channelCount != channelMap.length;
    for (int i = 0; i < channelMap.length; i++) {
      int channelIndex = channelMap[i];
      if (channelIndex >= inputFormat.channelCount) {
        throw new UnsupportedFormatException(inputFormat);
      }
      active |= (channelIndex != i);
    }
    if (active) {
        return new PcmFormat(
            inputFormat.sampleRate,
            channelMap.length, 2);
    }
    return PcmFormat.NOT_SET;
  }

  @Override
  public final void prepare() {
    activeChannelMap = channelMap;
  }

  @Override
  public final void queueInputBuffer(ByteBuffer inputBuffer) {
    int[] activeChannelMap = this.activeChannelMap;
    Objects.requireNonNull(activeChannelMap);

    int position = inputBuffer.position();
    int limit = inputBuffer.limit();
    // Each output frame takes, for every map entry, the 2-byte sample at offset 2*index within the
    // input frame; with 4-byte frames and map {1,0}, bytes 2-3 are written before bytes 0-1.
    int frameCount = (limit - position) / inFormat.bytesPerFrame;
    int outputSize = frameCount * outFormat.bytesPerFrame;
    ByteBuffer buffer = allocateOutput(outputSize);
    while (position < limit) {
      for (int channelIndex : activeChannelMap) {
        buffer.putShort(inputBuffer.getShort(position + 2 * channelIndex));
      }
      position += inFormat.bytesPerFrame;
    }
    inputBuffer.position(limit);
    buffer.flip();
  }

  @Override
  public final void onReset() {
    activeChannelMap = null;
    channelMap = null;
  }
}
