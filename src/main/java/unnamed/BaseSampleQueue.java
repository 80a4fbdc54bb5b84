package unnamed;

public abstract class BaseSampleQueue extends JobChildNode {
}
