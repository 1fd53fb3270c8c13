package stubs.server;

// Stands in for the app's back-end servers (the https hosts in its code): one HTTPS server on the
// loopback address that target/stub-server/hosts gives those hosts, answering from stubs/server/data.json.

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

public class StubServer {
    private static final String NAME = "stubs.server:type=StubServer";

    /**
     * The test hooks. The running server is registered with the JVM's MBean server, so a
     * Robolectric sandbox with its own copy of these classes finds and drives the same one.
     */
    public interface ControlMBean {
        void setSubscribed(String userId, boolean subscribed);

        void offline(boolean offline);

        void reset() throws Exception;
    }

    /** Starts the stand-in once per JVM (its threads are daemons) and returns a handle on it. */
    public static synchronized StubServer start() {
        try {
            MBeanServer beans = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = new ObjectName(NAME);
            if (!beans.isRegistered(name)) {
                beans.registerMBean(new StandardMBean(new Api(), ControlMBean.class), name);
            }
            return new StubServer();
        } catch (Exception e) {
            throw new IllegalStateException("server stand-in did not start", e);
        }
    }

    /** Billing stays closed: every account starts unsubscribed; only a test changes that. */
    public void setSubscribed(String userId, boolean subscribed) {
        call("setSubscribed", new Object[]{userId, subscribed}, String.class.getName(), "boolean");
    }

    /** While offline the server drops every connection unanswered, as a lost network would. */
    public void setOffline(boolean offline) {
        call("offline", new Object[]{offline}, "boolean");
    }

    /** Back to the data file: accounts, sessions, libraries, reviews and download links; online. */
    public void reset() {
        call("reset", new Object[0]);
    }

    private static void call(String operation, Object[] args, String... signature) {
        try {
            ManagementFactory.getPlatformMBeanServer().invoke(new ObjectName(NAME), operation, args, signature);
        } catch (Exception e) {
            throw new IllegalStateException(operation, e);
        }
    }
}
