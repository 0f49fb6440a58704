package ru.selrovan.smpp;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;

/**
 * Connectors inited from the example config as the Multiplexor does it, bound to a fresh SMSC
 * simulator; what they hand to receivePDU is recorded before the Multiplexor gets it.
 */
public abstract class GatewayTestCase {
    SmscSimulator smsc;
    /**
     * Guarded by its own monitor, which both record and await hold.
     */
    final List<AbstractPDU> received = new ArrayList<AbstractPDU>();
    final List<ConnectorImpl> connectors = new ArrayList<ConnectorImpl>();

    @Before
    public void startSmsc() throws Exception {
        smsc = new SmscSimulator();
    }

    @After
    public void stopSmsc() throws Exception {
        // Each connection is closed before the simulator stops, and a failure to close is ignored.
        for (ConnectorImpl connector : connectors) {
            try {
                connector.session.getConnection().close();
            } catch (Exception e) {
                // already closed
            }
        }
        smsc.stop();
    }

    void record(AbstractPDU pdu) {
        synchronized (received) {
            received.add(pdu);
            // Wakes any await blocked on the list.
            received.notifyAll();
        }
    }

    /**
     * Inits the connector with the example config's settings under prefix, changed by the given
     * key and value pairs, and binds it.
     */
    <T extends ConnectorImpl> T connect(T connector, String prefix, String... settings) throws Exception {
        Properties config = new Properties();
        config.load(new FileInputStream("etc/multiplexor.properties"));
        // Points the connector at this test's simulator rather than the configured SMSC.
        config.setProperty(prefix + ".smsc.port", "" + smsc.port);
        // Settings come in key and value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < settings.length; i += 2)
            config.setProperty(prefix + "." + settings[i], settings[i + 1]);
        connector.init(config, prefix);
        connector.connect();
        // Added only after connect returns, so a connector that failed to bind is not closed in
        // stopSmsc.
        connectors.add(connector);
        return connector;
    }

    ConnectorImpl mts(String... settings) throws Exception {
        return connect(new MTSBEConnectorImpl() {
            public void receivePDU(AbstractPDU pdu) {
                record(pdu);
                super.receivePDU(pdu);
            }
        }, "mts", settings);
    }

    /**
     * The next PDU of this class handed to receivePDU.
     */
    <T extends AbstractPDU> T await(Class<T> type) throws Exception {
        // A single 5 s deadline covers every wait in this call.
        long end = System.currentTimeMillis() + 5000;
        synchronized (received) {
            while (true) {
                // Takes the earliest matching PDU and removes it, so the next call gets the next
                // one. PDUs of other types stay in the list.
                for (int i = 0; i < received.size(); i++) {
                    if (type.isInstance(received.get(i)))
                        return type.cast(received.remove(i));
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    throw new AssertionError("no " + type.getSimpleName() + " received");
                // A wakeup may bring a different type or none at all, so the loop checks again
                // against the time left.
                received.wait(left);
            }
        }
    }
}
