package app.callback;

/**
 * Only onConnectionChanged has a default; subclasses must still implement onLoginStart and
 * onLoginEnd.
 */
public abstract class AbstractStateListener implements StateListener {

    /**
     * Does nothing by default.
     */
    @Override
    public void onConnectionChanged(boolean connected, boolean connecting) {}
}
