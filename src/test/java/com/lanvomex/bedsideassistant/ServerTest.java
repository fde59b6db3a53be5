package com.lanvomex.bedsideassistant;

import org.junit.After;
import org.junit.Before;

import stub.HospitalServer;

/** A test against the replacement server, started before each test (TestSupport.startServer) and stopped after it. */
public abstract class ServerTest {
    protected HospitalServer server;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
