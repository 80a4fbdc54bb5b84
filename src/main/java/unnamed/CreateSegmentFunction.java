/*
 * Exposes SemaphoreSupport.createSegment as a two-argument function object, shared through the
 * CREATE_SEGMENT singleton, that builds a new SemaphoreSegment from a numeric id and the previous
 * segment.
 */
package unnamed;

public final class CreateSegmentFunction extends BaseRequest implements SuspendFunction2 {
    public static final CreateSegmentFunction CREATE_SEGMENT = new CreateSegmentFunction(2, SemaphoreSupport.class, "createSegment", "createSegment(JLkotlinx/coroutines/sync/SemaphoreSegment;)Lkotlinx/coroutines/sync/SemaphoreSegment;", 1);

    @Override // unnamed.BaseRequest, unnamed.SuspendFunction2
    public final Object invoke(Object id, Object previous) {
        // The id may be any Number and is narrowed to long; previous must be a SemaphoreSegment or
        // null for the cast to pass.
        long longValue = ((Number) id).longValue();
        SemaphoreSegment semaphoreSegment = (SemaphoreSegment) previous;
        int segmentSize = SemaphoreSupport.SEGMENT_SIZE;
        return new SemaphoreSegment(longValue, semaphoreSegment, 0);
    }

    public CreateSegmentFunction(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }
}
