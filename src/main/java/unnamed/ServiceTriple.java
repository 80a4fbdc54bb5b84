/*
 * Immutable holder that groups a Source, a PlayerEventAction and a ServiceBinding so they can be
 * passed or returned together.
 */
package unnamed;

public final class ServiceTriple {
    public final Source first;
    public final PlayerEventAction second;
    public final ServiceBinding third;

    public ServiceTriple(Source source, PlayerEventAction action, ServiceBinding binding) {
        this.first = source;
        this.second = action;
        this.third = binding;
    }
}
