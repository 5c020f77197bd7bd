/*
 * Keeps the four arguments from construction and, when run on whatever thread executes it, passes
 * them unchanged to client.fetchUpgradeNotice; run ignores any result and catches nothing.
 */
package app.diagnosis;

import app.callback.StateMarker;

/**
 * Runnable that only runs client.fetchUpgradeNotice off the calling thread.
 */
public class UpgradeNoticeFetcher implements Runnable {

    public final ApiContext client;
    public final String authUrl;
    public final String customerId;
    public final StateMarker listener;

    public UpgradeNoticeFetcher(ApiContext client, String authUrl, String customerId, StateMarker listener) {
        this.client = client;
        this.authUrl = authUrl;
        this.customerId = customerId;
        this.listener = listener;
    }

    @Override
    public void run() {
        client.fetchUpgradeNotice(authUrl, customerId, listener);
    }
}
