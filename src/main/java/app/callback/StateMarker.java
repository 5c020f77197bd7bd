package app.callback;

/**
 * A marker parent interface for additional asynchronous callback interfaces centered on client
 * state.
 */
public interface StateMarker {
}
