package unnamed;

/** Request tag of the jm source: HostFailoverInterceptor reroutes only requests that carry it. */
public final class SourceSettings {
}
