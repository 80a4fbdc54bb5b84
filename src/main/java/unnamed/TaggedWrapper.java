package unnamed;

public final class TaggedWrapper extends BaseRecord {

    /**
     * Not set by the constructor, so it starts at zero.
     */
    public int depth;

    public TaggedWrapper(BaseRecord record) {
        super(record);
        LoggerFactory.getLogger(TaggedWrapper.class.getName());
    }
}
