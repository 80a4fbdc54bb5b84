package unnamed;

/** Maps one time value to another; MessageCodec's role maps each time to itself. */
public interface TimeMapper {
    long identity(long time);
}
