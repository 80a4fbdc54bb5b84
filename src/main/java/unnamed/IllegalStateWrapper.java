package unnamed;

/**
 * Pairs an IllegalStateException with the DecoderInfo it concerns.
 */
public final class IllegalStateWrapper extends DecoderFailureException {

  public IllegalStateWrapper(IllegalStateException cause, DecoderInfo format) {
    super(cause, format);
  }
}
