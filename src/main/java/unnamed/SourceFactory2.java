package unnamed;

import java.util.concurrent.CancellationException;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Checks handed to the copy helpers, chosen by kind; each returns Unit or throws. Kind 9: a font
 * pick stops once its Storage is disposed.
 */
public final class SourceFactory2 implements Function0 {
    public final int kind;
    public final Object target;

    public SourceFactory2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 9:
                if (((Storage) this.target).disposed.get()) {
                    throw new CancellationException("字体导入已取消");
                }
                return Unit.INSTANCE;
            default:
                throw new IllegalArgumentException("SourceFactory2 kind " + this.kind);
        }
    }
}
