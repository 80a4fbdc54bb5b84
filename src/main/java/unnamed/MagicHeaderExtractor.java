/*
 * Recognizes a file by a 16-bit magic value at its start and passes the whole file through as one
 * sample with a fixed MIME type. init must run first: it creates the single track, declares its
 * format, ends track setup, installs an unseekable map and enters state 1. read then streams
 * chunks of at most 1024 bytes while counting them, and at end of input commits one sample
 * covering all counted bytes and enters state 2, after which read returns -1.
 */
package unnamed;

public final class MagicHeaderExtractor implements ContainerExtractor {

   public int bytesWritten;
   public final String mimeType;
   public SampleOutput trackOutput;
   public final int magic;
   public int state;
   public ExtractorSink output;
   public final int headerSize;

   public MagicHeaderExtractor(int magic, int headerSize, String mimeType) {
      this.magic = magic;
      this.headerSize = headerSize;
      this.mimeType = mimeType;
   }

   @Override
   public final boolean sniff(ExtractorInput2 input) {
      int headerSize = this.headerSize;
      int magic = this.magic;
      // A value of -1 for either setting means it is unconfigured, and sniffing is refused then.
      BackgroundAgents.checkArgument(magic != -1 && headerSize != -1);
      ByteArrayReader header = new ByteArrayReader(headerSize);
      byte[] data = header.data;
      ((BufferedExtractorInput) input).peekFully(data, 0, headerSize, false);
      // Only the first two of the peeked bytes are compared; with headerSize 4, bytes 0 and 1 form
      // the value and bytes 2 and 3 are ignored.
      return header.readUnsignedShort() == magic;
   }

   @Override
   public final void seek(long position, long timeUs) {
      // A seek to position 0 always restarts counting; a seek elsewhere restarts only while
      // reading (state 1) and is ignored after the sample is committed.
      if (position != 0L && this.state != 1) {
         return;
      }
      this.state = 1;
      this.bytesWritten = 0;
   }

   @Override
   public final int read(ExtractorInput2 input, SeekPosition seekPosition) {
      int state = this.state;
      if (state != 1) {
         if (state == 2) {
            return -1;
         }
         // Any state other than 1 or 2, such as 0 before init, is an illegal state.
         InternalErrors.illegalState();
         return 0;
      }

      SampleOutput track = this.trackOutput;
      int written = track.writeSampleData(input, 1024, true);
      if (written == -1) {
         // End of input: the whole file becomes a single sample
         this.state = 2;
         // The sample has time 0, flags 1, size equal to every byte written since the last reset
         // and offset 0.
         this.trackOutput.commitSample(0L, 1, this.bytesWritten, 0, null);
         this.bytesWritten = 0;
         return 0;
      }

      this.bytesWritten += written;
      return 0;
   }

   @Override
   public final void init(ExtractorSink output) {
      this.output = output;
      SampleOutput track = this.trackOutput = output.track(1024, 4);
      FormatBuilder builder = new FormatBuilder();
      builder.mimeType = StringUtil.normalizeMimeType(this.mimeType);
      track.setFormat(new Format3(builder));
      this.output.endTracks();
      this.output.seekMap(new UnseekableMap());
      this.state = 1;
   }

   @Override
   public final void release() {
   }
}
