/*
 * Runs an SMPP simulator on a free local port for tests and hands each new session a processor
 * that records every request and response a client sends before the simulator handles it. The
 * recorded PDUs sit in one shared list, guarded by its own monitor: recording appends and wakes
 * waiters, and tests wait on it for a PDU of a given command id. Tests can also poll for a bound
 * client by system id and call stop to end every session and then the listener.
 */
package ru.selrovan.smpp;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.smpp.pdu.PDU;
import org.smpp.pdu.Request;
import org.smpp.pdu.Response;
import org.smpp.smscsim.PDUProcessor;
import org.smpp.smscsim.PDUProcessorFactory;
import org.smpp.smscsim.PDUProcessorGroup;
import org.smpp.smscsim.SMSCListenerImpl;
import org.smpp.smscsim.SMSCSession;
import org.smpp.smscsim.ShortMessageStore;
import org.smpp.smscsim.SimulatorPDUProcessor;
import org.smpp.smscsim.util.Table;

/**
 * OpenSMPP's SMSC simulator on a free localhost port, with the users of etc/users.txt, recording
 * every PDU its clients send.
 */
public class SmscSimulator implements PDUProcessorFactory {
    final int port;
    final SMSCListenerImpl listener;
    final PDUProcessorGroup processors = new PDUProcessorGroup();
    final ShortMessageStore store = new ShortMessageStore();
    final Table users;
    final List<PDU> received = new ArrayList<PDU>();

    public SmscSimulator() throws Exception {
        // Binding to port 0 lets the system pick a free port, which is then closed so the listener
        // can bind it.
        ServerSocket socket = new ServerSocket(0);
        port = socket.getLocalPort();
        socket.close();
        users = new Table("etc/users.txt");
        listener = new SMSCListenerImpl(port, true);
        listener.setAcceptTimeout(100);
        // Makes every accepted session go through createPDUProcessor, so each client gets a
        // recording processor.
        listener.setPDUProcessorFactory(this);
        listener.start();
    }

    public PDUProcessor createPDUProcessor(SMSCSession session) {
        SimulatorPDUProcessor processor = new SimulatorPDUProcessor(session, store, users) {
            public void clientRequest(Request request) {
                record(request);
                super.clientRequest(request);
            }

            public void clientResponse(Response response) {
                record(response);
                super.clientResponse(response);
            }
        };
        processors.add(processor);
        return processor;
    }

    void record(PDU pdu) {
        synchronized (received) {
            received.add(pdu);
            // Wakes every thread blocked in await so it rechecks the list for its command id.
            received.notifyAll();
        }
    }

    /**
     * The bound processor of a system id, waiting for the bind.
     */
    SimulatorPDUProcessor client(String systemId) throws Exception {
        // Polls up to 100 times, 50 ms apart, so a client has about 5 seconds to bind before the
        // test fails.
        for (int i = 0; i < 100; i++) {
            for (int j = 0; j < processors.count(); j++) {
                SimulatorPDUProcessor processor = (SimulatorPDUProcessor) processors.get(j);
                if (processor.isActive() && systemId.equals(processor.getSystemId()))
                    return processor;
            }
            Thread.sleep(50);
        }
        throw new AssertionError(systemId + " did not bind");
    }

    /**
     * The next PDU with this command id that a client sent after those already taken.
     */
    PDU await(int commandId) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        synchronized (received) {
            while (true) {
                for (int i = 0; i < received.size(); i++) {
                    // Removing the earliest match returns each PDU only once, in arrival order,
                    // and leaves PDUs with other ids for later calls.
                    if (received.get(i).getCommandId() == commandId)
                        return received.remove(i);
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    throw new AssertionError("no PDU 0x" + Integer.toHexString(commandId) + " received");
                // Waits only for the time left, so with 4800 ms gone it sleeps at most 200 ms; any
                // wakeup loops back to rescan the list.
                received.wait(left);
            }
        }
    }

    void stop() throws Exception {
        for (int i = 0; i < processors.count(); i++)
            ((SimulatorPDUProcessor) processors.get(i)).stop();
        listener.stop();
    }
}
