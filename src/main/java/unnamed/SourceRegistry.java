package unnamed;

import java.util.Set;

public abstract class SourceRegistry {

    public static final Set supportedSources = ArraysKt.setOf(new String[]{"wenku8", "noveldl:aaatxt", "noveldl:biquge5", "myacgm:1695557862", "myacgm:1779942490"});
}
