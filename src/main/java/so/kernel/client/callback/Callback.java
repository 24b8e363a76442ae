package so.kernel.client.callback;

import so.kernel.core.BrokerHandler;

/**
 * The session broker the client currently talks to, for code that needs it outside the
 * connection (null when logged off or the link is lost).
 */
public class Callback {

    private static volatile BrokerHandler broker;

    private Callback() {
    }

    public static void setBroker(BrokerHandler broker) {
        Callback.broker = broker;
    }

    public static BrokerHandler getBroker() {
        return broker;
    }
}
