/*
 * Connection states with string names plus a separate integer encoding; fromInt and getInt convert
 * between the two.
 */
package app.model;

public enum ConnectionState {

    DISCONNECTION("disconnection"),
    CONNECTION("connection"),
    CONNECTING("connecting"),
    DISCONNECTING("disconnecting");

    public String value;
    private ConnectionState(String value) {
        this.value = value;
    }

    /**
     * Any unrecognised integer falls through to DISCONNECTION, including the 4377 that getInt
     * produces for DISCONNECTION, so every state round-trips.
     */
    public static ConnectionState fromInt(int i) {
        return i == 4384? CONNECTION
                : i == 4385? CONNECTING
                : i == 4386? DISCONNECTING
                : DISCONNECTION;
    }

    public int getInt() {
        return CONNECTION.equals(this)? 4384
                : CONNECTING.equals(this)? 4385
                : DISCONNECTING.equals(this)? 4386
                : 4377;
    }
}
