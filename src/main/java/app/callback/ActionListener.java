/*
 * Callback with a single method, invoked when an action is cancelled.
 */
package app.callback;

public interface ActionListener {
    void onCancel();
}
