package org.symetor.radioapp;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import radiobackend.RadioBackend;

/**
 * A test of the app run as a user runs it: each test starts as a new process of the app, with the
 * backend replacement running.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedTest {

    protected static RadioBackend backend;
    protected final AppHost host = new AppHost();

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = AppHost.startBackend();
    }

    @Before
    public void startNewProcess() throws Exception {
        AppHost.newProcess();
    }

    protected interface Steps {
        void run() throws Exception;
    }

    /** Runs the steps with the backend out of reach: the app's proxy is a port nothing listens on. */
    protected static void backendDown(Steps steps) throws Exception {
        int closedPort;
        try (ServerSocket closed = new ServerSocket(0)) {
            closedPort = closed.getLocalPort();
        }
        throughProxy(closedPort, steps);
    }

    /** Runs the steps with the app's HTTP going to this local port instead of the backend. */
    protected static void throughProxy(int port, Steps steps) throws Exception {
        String backendPort = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", Integer.toString(port));
        try {
            steps.run();
        } finally {
            System.setProperty("http.proxyPort", backendPort);
        }
    }

    /** How many requests the backend got for this call so far. */
    protected static long requests(String call) {
        return backend.getLog().stream().filter(line -> line.contains(call)).count();
    }
}
