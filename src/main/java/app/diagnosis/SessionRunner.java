package app.diagnosis;

import app.callback.StateMarker;

/**
 * Runnable that only runs client.startSession off the calling thread.
 */
public class SessionRunner implements Runnable {

    public final ApiContext client;
    public final String accountId;
    public final String token;
    public final StateMarker listener;

    public SessionRunner(ApiContext client, String accountId, String token, StateMarker listener) {
        this.client = client;
        this.accountId = accountId;
        this.token = token;
        this.listener = listener;
    }

    @Override
    public void run() {
        client.startSession(accountId, token, listener);
    }
}
