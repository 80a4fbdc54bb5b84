package unnamed;

/**
 * Record with start and end times in milliseconds. All instances share one logger.
 */
public class TimedRecord extends BaseRecord {

    public static final LogChannel logger = LogChannels.forClass(TimedRecord.class);

    public long startMillis;
    public long endMillis;

    /**
     * Copy constructor.
     *
     * @param event Event to copy.
     */
    public TimedRecord(TimedRecord event) {
        super(event);
        this.startMillis = event.endMillis;
        this.endMillis = event.endMillis;
        this.payload = event.payload;
    }

    public TimedRecord() {}

    /**
     * Both times stay at zero.
     */
    public TimedRecord(BaseRecord baseRecord) {
        super(baseRecord);
    }
}
