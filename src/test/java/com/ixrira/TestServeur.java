package com.ixrira;

import stubserver.StubServer;

/**
 * stubs/server started once for the test JVM on a free port, with the app pointed at it through
 * the collectmydata.url setting, which Configuration reads once: call it before the app's code.
 */
public final class TestServeur {
    private static StubServer serveur_;

    public static synchronized StubServer get() {
        if (serveur_ == null) {
            serveur_ = StubServer.start(0);
            System.setProperty("collectmydata.url", serveur_.url());
        }
        return serveur_;
    }
}
