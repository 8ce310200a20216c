package mobi.dallario;

import mobi.dallario.server.VendorServer;

/**
 * Starts the vendor server stand-in once (per class loader, so once per Robolectric sandbox) on a
 * free port and points the app's server setting (Constants.serverUrl) at it.
 */
public final class TestServer {

    private static VendorServer server;

    private TestServer() {
    }

    public static synchronized VendorServer get() {
        if (server == null) {
            server = VendorServer.start(0);
            System.setProperty("dallario.server", "http://127.0.0.1:" + server.port());
        }
        return server;
    }
}
