package unnamed;

public final class FormatSupportBuilder {
    public boolean primaryFormatSupported;
    public boolean secondaryGaplessFlag;
    public boolean secondaryOffloadFlag;

    public r4 build() {
        // A secondary flag set while the primary format is unsupported is rejected: build throws.
        if (this.primaryFormatSupported || !(this.secondaryOffloadFlag || this.secondaryGaplessFlag)) {
            return new r4(this);
        }
        Failures.fail("Secondary offload attribute fields are true but primary isFormatSupported is false");
        return null;
    }
}
