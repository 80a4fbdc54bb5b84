/*
 * RAR block subclass that adds start and end times in milliseconds and a shared logger.
 */
package unnamed;

import com.github.junrar.rarfile.BaseBlock;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimedRecord extends BaseBlock {

    public static final Logger logger = LoggerFactory.getLogger(TimedRecord.class);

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
        // Copies positionInFile from the source after the base-class copy.
        this.positionInFile = event.positionInFile;
    }

    public TimedRecord() {}

    /**
     * Wraps an existing base block; both time fields stay 0.
     */
    public TimedRecord(BaseBlock baseRecord) {
        super(baseRecord);
    }
}
