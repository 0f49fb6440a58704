/*
 * Checks the operator-specific connectors against the SMSC simulator. It covers the default the
 * mts connector puts into option 0x4910 on outgoing SUBMIT_SM and DATA_SM, and how the kavkaz
 * connector rewrites USSD service operations, session info and text encoding in both directions.
 * It also covers the fields that MegaPiterConnectorImpl gives an incoming DELIVER_SM. Each
 * connector is an anonymous subclass whose receivePDU records the PDU before calling the real one,
 * so await can pick out what the connector produced.
 */
package ru.selrovan.smpp;

import static org.junit.Assert.*;

import com.mimedex.smpp.pdu.DataSM;
import com.mimedex.smpp.pdu.DeliverSM;

import org.junit.Test;
import org.smpp.Data;
import org.smpp.pdu.SubmitSM;
import org.smpp.pdu.tlv.TLVOctets;
import org.smpp.util.ByteBuffer;

public class ConnectorsTest extends GatewayTestCase {
    /**
     * A user data header whose first byte is its length, 5. MessageTest reads the same bytes as a
     * concatenation element with reference 9, total 2 and part 1.
     */
    static final byte[] UDH = {5, 0, 3, 9, 2, 1};

    static Message message(int type, int encoding, byte[] data) {
        Message msg = new Message(type, 0, 0, "test", "test", "1234", "+79001234567");
        msg.setMessage(data, encoding);
        return msg;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] data = new byte[a.length + b.length];
        System.arraycopy(a, 0, data, 0, a.length);
        System.arraycopy(b, 0, data, a.length, b.length);
        return data;
    }

    /**
     * Reads the raw bytes of option 0x4910, which reaches an incoming Message as
     * getDialogDirective in SMPPPDUListenerTest.
     */
    static byte[] dialogDirective(org.smpp.pdu.PDU pdu) throws Exception {
        return ((TLVOctets) pdu.getExtraOptional((short) 0x4910)).getValue().getBuffer();
    }

    MegafonKavkazConnectorImpl kavkaz() throws Exception {
        return connect(new MegafonKavkazConnectorImpl() {
            public void receivePDU(AbstractPDU pdu) {
                record(pdu);
                super.receivePDU(pdu);
            }
        }, "kavkaz");
    }

    @Test
    public void mtsbeSendsDefaultDialogDirectiveUnlessOneIsSet() throws Exception {
        ConnectorImpl mts = mts();
        // A Message of type DELIVER_SM leaves as SUBMIT_SM. Its "+79001234567" destination is sent
        // as TON 1 with the plus removed from the address.
        mts.sendMessage(message(Data.DELIVER_SM, 3, "hi".getBytes()));
        SubmitSM submit = (SubmitSM) smsc.await(Data.SUBMIT_SM);
        assertArrayEquals(new byte[]{0}, dialogDirective(submit));
        assertEquals("hi", submit.getShortMessage());
        assertEquals(1, submit.getDestAddr().getTon());
        assertEquals("79001234567", submit.getDestAddr().getAddress());

        mts.sendMessage(message(Data.DATA_SM, 3, "hi".getBytes()));
        assertArrayEquals(new byte[]{0}, dialogDirective(smsc.await(Data.DATA_SM)));

        Message msg = message(Data.DATA_SM, 3, "hi".getBytes());
        // An explicitly set value, 5, replaces the default 0 that the two earlier sends carried.
        msg.setDialogDirective((byte) 5);
        mts.sendMessage(msg);
        assertArrayEquals(new byte[]{5}, dialogDirective(smsc.await(Data.DATA_SM)));
        // The simulator's answer to the first submit comes back through receivePDU as a
        // SubmitResponse with the OK status class.
        assertEquals(ConnectorImpl.STATUS_CLASS_OK, await(SubmitResponse.class).getStatusClass());
    }

    @Test
    public void megafonKavkazMapsUssdOpsAndRecodesTextToCp1251() throws Exception {
        ConnectorImpl kavkaz = kavkaz();
        Message msg = message(Data.DELIVER_SM, 3, "a".getBytes());
        // The three cases map operations differently: 2 is sent with no USSD operation and session
        // info 0; 17 is sent with neither option; 5 is sent unchanged with no session info.
        msg.setUssdServiceOp(2);
        kavkaz.sendMessage(msg);
        SubmitSM submit = (SubmitSM) smsc.await(Data.SUBMIT_SM);
        assertFalse(submit.hasUssdServiceOp());
        assertEquals(0, submit.getItsSessionInfo());

        msg = message(Data.DELIVER_SM, 3, "a".getBytes());
        msg.setUssdServiceOp(17);
        kavkaz.sendMessage(msg);
        submit = (SubmitSM) smsc.await(Data.SUBMIT_SM);
        assertFalse(submit.hasUssdServiceOp());
        assertFalse(submit.hasItsSessionInfo());

        msg = message(Data.DELIVER_SM, 3, "a".getBytes());
        msg.setUssdServiceOp(5);
        kavkaz.sendMessage(msg);
        submit = (SubmitSM) smsc.await(Data.SUBMIT_SM);
        assertEquals(5, submit.getUssdServiceOp());
        assertFalse(submit.hasItsSessionInfo());

        // Encoding 3 text goes out with data coding 0; the bytes of "Hi" are the same in Cp1251.
        msg = message(Data.DELIVER_SM, 3, "Hi".getBytes());
        kavkaz.sendMessage(msg);
        submit = (SubmitSM) smsc.await(Data.SUBMIT_SM);
        assertEquals(0, submit.getDataCoding());
        assertArrayEquals("Hi".getBytes(), submit.getShortMessageData().getBuffer());

        // GSM 7-bit '@' is 0x00; in Cp1251 it is 0x40
        msg = message(Data.DELIVER_SM, 0, concat(UDH, new byte[]{'H', 'i', 0x00}));
        // With the 0x40 header flag set, the esm_class and the header bytes pass through
        // unchanged, and only the text after the header is recoded.
        msg.setEsmClass((byte) 0x40);
        kavkaz.sendMessage(msg);
        submit = (SubmitSM) smsc.await(Data.SUBMIT_SM);
        assertEquals(0x40, submit.getEsmClass());
        assertArrayEquals(concat(UDH, "Hi@".getBytes()), submit.getShortMessageData().getBuffer());
    }

    @Test
    public void megafonKavkazListenerDecodesCp1251AndMapsSessionInfo() throws Exception {
        kavkaz();
        String text = "\u041f\u0440\u0438\u0432\u0435\u0442";
        DeliverSM pdu = SMPPPDUListenerTest.deliverSM(1, 0, text.getBytes("Cp1251"));
        // Ordinary text with session info 0 arrives as USSD operation 18, with the session info
        // dropped.
        pdu.setItsSessionInfo((short) 0);
        smsc.client("kavkaz").serverRequest(pdu);
        Message msg = await(Message.class);
        assertEquals(text, msg.getMessageString());
        assertEquals(18, msg.getUssdServiceOp());
        assertFalse(msg.hasItsSessionInfo());

        // The header is split off into getUdh without its length byte, and only the remaining
        // bytes are decoded from Cp1251.
        pdu = SMPPPDUListenerTest.deliverSM(2, 0, concat(UDH, text.getBytes("Cp1251")));
        pdu.setEsmClass((byte) 0x40);
        smsc.client("kavkaz").serverRequest(pdu);
        msg = await(Message.class);
        assertTrue(msg.hasUDH());
        assertArrayEquals(new byte[]{0, 3, 9, 2, 1}, msg.getUdh());
        assertEquals(text, msg.getMessageString());

        // With session info 0, "*100#" and a single space both arrive as operation 1, while "1"
        // with session info 1 arrives as 19, so the result depends on both the text and the
        // session info.
        pdu = SMPPPDUListenerTest.deliverSM(3, 0, "*100#".getBytes());
        pdu.setItsSessionInfo((short) 0);
        smsc.client("kavkaz").serverRequest(pdu);
        assertEquals(1, await(Message.class).getUssdServiceOp());

        pdu = SMPPPDUListenerTest.deliverSM(4, 0, " ".getBytes());
        pdu.setItsSessionInfo((short) 0);
        smsc.client("kavkaz").serverRequest(pdu);
        assertEquals(1, await(Message.class).getUssdServiceOp());

        pdu = SMPPPDUListenerTest.deliverSM(5, 0, "1".getBytes());
        pdu.setItsSessionInfo((short) 1);
        smsc.client("kavkaz").serverRequest(pdu);
        assertEquals(19, await(Message.class).getUssdServiceOp());
    }

    @Test
    public void megaPiterListenerParsesAsTheBase() throws Exception {
        // Binds under the mts prefix of the example config.
        connect(new MegaPiterConnectorImpl() {
            public void receivePDU(AbstractPDU pdu) {
                record(pdu);
                super.receivePDU(pdu);
            }
        }, "mts");
        DeliverSM pdu = SMPPPDUListenerTest.deliverSM(1, 3, "piter".getBytes());
        pdu.setUssdServiceOp((byte) 1);
        smsc.client("mts").serverRequest(pdu);
        Message msg = await(Message.class);
        assertEquals("piter", msg.getMessageString());
        assertEquals("+79001234567", msg.getSourceAddress());
        assertEquals(1, msg.getUssdServiceOp());
    }
}
