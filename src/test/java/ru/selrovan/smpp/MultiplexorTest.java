/*
 * Starts the whole Multiplexor from a copy of etc/multiplexor.properties in which the mts and
 * kavkaz connections both point at one SMSC simulator. It then sends a version query as a
 * DELIVER_SM on the kavkaz connection and checks two results: an acknowledgement with the query's
 * own sequence number, and a SUBMIT_SM reply carrying Multiplexor.versionString with the two
 * addresses swapped.
 */
package ru.selrovan.smpp;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import org.junit.Test;
import org.smpp.Data;
import org.smpp.pdu.DeliverSM;
import org.smpp.pdu.DeliverSMResp;
import org.smpp.pdu.SubmitSM;

public class MultiplexorTest {

    @Test
    public void versionQueryIsAcknowledgedAndAnsweredThroughTheExampleConfig() throws Exception {
        SmscSimulator smsc = new SmscSimulator();
        try {
            Properties config = new Properties();
            config.load(new FileInputStream("etc/multiplexor.properties"));
            config.setProperty("mts.smsc.port", "" + smsc.port);
            config.setProperty("kavkaz.smsc.port", "" + smsc.port);
            // Multiplexor.main takes a file path, so the changed config is written to a temporary
            // file first.
            File file = File.createTempFile("multiplexor", ".properties");
            file.deleteOnExit();
            config.store(new FileOutputStream(file), null);
            Multiplexor.main(new String[]{file.getPath()});

            DeliverSM query = new DeliverSM();
            query.setSequenceNumber(7);
            query.setSourceAddr((byte) 1, (byte) 1, "79001234567");
            query.setDestAddr((byte) 0, (byte) 0, "1234");
            // This is the same query text that the DATA_SM version test in SMPPPDUListenerTest
            // sends.
            query.setShortMessage("314151617181900");
            smsc.client("kavkaz").serverRequest(query);

            DeliverSMResp ack = (DeliverSMResp) smsc.await(Data.DELIVER_SM_RESP);
            assertEquals(7, ack.getSequenceNumber());
            assertEquals(Data.ESME_ROK, ack.getCommandStatus());
            SubmitSM reply = (SubmitSM) smsc.await(Data.SUBMIT_SM);
            assertEquals(Multiplexor.versionString, reply.getShortMessage());
            assertEquals("1234", reply.getSourceAddr().getAddress());
            assertEquals("79001234567", reply.getDestAddr().getAddress());
            // The reply's TON 1 and NPI 1 match those of the query's source address, which becomes
            // the reply's destination.
            assertEquals(1, reply.getDestAddr().getTon());
            assertEquals(1, reply.getDestAddr().getNpi());
            smsc.client("mts");
        } finally {
            smsc.stop();
        }
    }
}
