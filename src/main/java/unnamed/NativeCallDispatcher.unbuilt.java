// The library roles of NativeCallDispatcher (an R8-merged class) as the dump has them, left out of
// the build: score is media3 MediaCodecUtil's ScoreProvider lambda (a package-private interface)
// and consume the SeiConsumer lambda of a SeiReader (ReorderingSeiMessageQueue is not in media3
// 1.4.1, and SeiReader's outputs are private). Nothing in the program calls them. See the README.
abstract class NativeCallDispatcherLibraryRoles implements KeyIndexer, TrackPublisher {
    @Override
    public int score(Object obj) {
        Format3 format3 = (Format3) this.target;
        CodecInfo codecInfo = (CodecInfo) obj;
        String str = codecInfo.mimeType;
        // Returns 1 only when the codec's mime type equals the format's mime type or its
        // alternative, and isSupported(format3, false) holds; otherwise it returns 0.
        return !str.equals(format3.mimeType) && !str.equals(CodecLookup.alternativeMimeType(format3)) ? 0 : codecInfo.isSupported(format3, false) ? 1 : 0;
    }

    @Override
    public void consume(long j, IoMessage ioVar) {
        CodecHost mediaSourceChunk = (CodecHost) this.target;
        // outputs must really be a SampleSink[] array or the cast fails.
        CodecSupport.consume(j, ioVar, (SampleSink[]) mediaSourceChunk.outputs);
    }
}
