package app.callback;

/**
 * Only onConnectionChanged has a default; subclasses must still implement
 * onPasswordChangeRequired and onTokenInvalid.
 */
public abstract class AbstractStateListener implements StateListener {

    /**
     * Does nothing by default.
     */
    @Override
    public void onConnectionChanged(boolean connected, boolean connecting) {}
}
