package unnamed;

public final class ExtendedHeader extends BaseRecord {
    static {
        LogRegistry.forClass(ExtendedHeader.class);
    }

    public ExtendedHeader(BaseRecord baseRecord, byte[] bytes) {
        super(baseRecord);
        SourceFactory.readShort(bytes, 0);
        SourceFactory.readInt(bytes, 2);
        if ((this.flags & 512) != 0) {
            byte value = bytes[6];
        }
    }

    /**
     * Bit 128 of flags marks the entry as hidden.
     */
    public final boolean isHidden() {
        return (this.flags & 128) != 0;
    }
}
