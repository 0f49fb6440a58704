/*
 * Feeds PDUs from the SMSC simulator to a connector bound under the mts prefix and checks what its
 * listener makes of them. Enquire_link requests are answered, and responses become SubmitResponse,
 * DataResponse or EnquireLinkResponse objects. DELIVER_SM, DATA_SM and alert_notification become
 * acknowledged Message objects, and per-connection settings change addresses, the default data
 * coding and receipt handling. A version query is answered directly instead of being handed on,
 * while a generic_nack, a request the listener does not handle, and events after the connection
 * closes never reach receivePDU.
 */
package ru.selrovan.smpp;

import static org.junit.Assert.*;

import com.mimedex.smpp.pdu.AlertNotification;
import com.mimedex.smpp.pdu.DataSM;
import com.mimedex.smpp.pdu.DeliverSM;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.smpp.Data;
import org.smpp.ServerPDUEvent;
import org.smpp.ServerPDUEventListener;
import org.smpp.pdu.Address;
import org.smpp.pdu.DataSMResp;
import org.smpp.pdu.DeliverSMResp;
import org.smpp.pdu.EnquireLink;
import org.smpp.pdu.EnquireLinkResp;
import org.smpp.pdu.GenericNack;
import org.smpp.pdu.QuerySM;
import org.smpp.pdu.SubmitSMResp;
import org.smpp.smscsim.SimulatorPDUProcessor;
import org.smpp.util.ByteBuffer;

public class SMPPPDUListenerTest extends GatewayTestCase {

    /**
     * The source is TON 1, NPI 1 "79001234567" and the destination is TON 0, NPI 0 "1234";
     * ConnectorsTest builds its incoming PDUs with this helper too.
     */
    static DeliverSM deliverSM(int seq, int dcs, byte[] data) throws Exception {
        DeliverSM pdu = new DeliverSM();
        pdu.setSequenceNumber(seq);
        pdu.setSourceAddr((byte) 1, (byte) 1, "79001234567");
        pdu.setDestAddr((byte) 0, (byte) 0, "1234");
        pdu.setDataCoding((byte) dcs);
        pdu.setShortMessageData(new ByteBuffer(data));
        return pdu;
    }

    @Test
    public void enquireLinkIsAnsweredAndItsResponseHandedOn() throws Exception {
        mts();
        EnquireLink enquireLink = new EnquireLink();
        enquireLink.setSequenceNumber(42);
        // A request from the SMSC side is answered by the connector itself with the same sequence
        // number, 42.
        smsc.client("mts").serverRequest(enquireLink);
        assertEquals(42, smsc.await(Data.ENQUIRE_LINK_RESP).getSequenceNumber());

        EnquireLinkResp resp = new EnquireLinkResp();
        resp.setSequenceNumber(43);
        smsc.client("mts").serverResponse(resp);
        EnquireLinkResponse response = await(EnquireLinkResponse.class);
        assertEquals(43, response.getSequenceNumber());
        assertEquals(Data.ENQUIRE_LINK_RESP, response.getType());
    }

    @Test
    public void submitAndDataResponsesCarryTheirStatusClassAndFields() throws Exception {
        mts();
        // The three responses carry OK, throttled and invalid destination statuses, which map to
        // the OK, temporary and permanent status classes. await removes the first match each time,
        // so they come back in the order sent.
        SimulatorPDUProcessor client = smsc.client("mts");
        SubmitSMResp ok = new SubmitSMResp();
        ok.setSequenceNumber(1);
        ok.setMessageId("id1");
        client.serverResponse(ok);
        SubmitSMResp throttled = new SubmitSMResp();
        throttled.setSequenceNumber(2);
        throttled.setCommandStatus(Data.ESME_RTHROTTLED);
        client.serverResponse(throttled);
        SubmitSMResp refused = new SubmitSMResp();
        refused.setSequenceNumber(3);
        refused.setCommandStatus(Data.ESME_RINVDSTADR);
        client.serverResponse(refused);

        SubmitResponse response = await(SubmitResponse.class);
        assertEquals("id1", response.getMessageId());
        assertEquals(ConnectorImpl.STATUS_CLASS_OK, response.getStatusClass());
        response = await(SubmitResponse.class);
        assertEquals(Data.ESME_RTHROTTLED, response.getStatus());
        assertEquals(ConnectorImpl.STATUS_CLASS_TEMPORARY, response.getStatusClass());
        assertEquals(ConnectorImpl.STATUS_CLASS_PERMANENT, await(SubmitResponse.class).getStatusClass());

        DataSMResp dataResp = new DataSMResp();
        dataResp.setSequenceNumber(4);
        // A system error status also maps to the temporary class.
        dataResp.setCommandStatus(Data.ESME_RSYSERR);
        dataResp.setMessageId("id4");
        dataResp.setDeliveryFailureReason((byte) 2);
        dataResp.setNetworkErrorCode(new ByteBuffer(new byte[]{3, 0, 27}));
        dataResp.setAdditionalStatusInfoText("absent");
        dataResp.setDpfResult((byte) 1);
        client.serverResponse(dataResp);
        DataResponse data = await(DataResponse.class);
        assertEquals("id4", data.getMessageId());
        assertEquals(ConnectorImpl.STATUS_CLASS_TEMPORARY, data.getStatusClass());
        assertEquals(2, data.getDeliveryFailureReason());
        assertArrayEquals(new byte[]{3, 0, 27}, data.getNetworkErrorCode());
        assertEquals("absent", data.getAdditionalStatusInfoText());
        assertEquals(1, data.getDpfResult());
    }

    @Test
    public void deliverSmBecomesAcknowledgedMessageWithAddressesAndText() throws Exception {
        mts();
        // With data coding 0, byte 0x00 reads as '@' of the GSM default alphabet. With cutting
        // enabled by default, the destination "1234#tr77" at TON 1, NPI 1 splits into the address
        // "1234", the prefix ".1.1." and the transaction id "tr77".
        DeliverSM pdu = deliverSM(5, 0, new byte[]{'H', 'i', 0x00});
        pdu.setDestAddr((byte) 1, (byte) 1, "1234#tr77");
        smsc.client("mts").serverRequest(pdu);
        Message msg = await(Message.class);
        assertEquals("+79001234567", msg.getSourceAddress());
        assertEquals(".1.1.", msg.getAddressPrefix());
        assertEquals("1234", msg.getDestinationAddress());
        assertEquals("tr77", msg.getTransactionId());
        assertEquals(Message.TRID_IN_DEST_ADDRESS, msg.getTransactionIdPlace());
        assertEquals("Hi@", msg.getMessageString());
        assertEquals("mts", msg.getConnectionName());
        assertEquals(5, smsc.await(Data.DELIVER_SM_RESP).getSequenceNumber());

        // Data coding 3 reads 0xE9 as é. The TON 0 source gets no plus, and its "#" suffix marks
        // the transaction id as taken from the source address.
        pdu = deliverSM(6, 3, new byte[]{(byte) 0xE9});
        pdu.setSourceAddr((byte) 0, (byte) 0, "79001234567#s6");
        smsc.client("mts").serverRequest(pdu);
        msg = await(Message.class);
        assertEquals("\u00e9", msg.getMessageString());
        assertEquals("79001234567", msg.getSourceAddress());
        assertEquals(Message.TRID_IN_SOURCE_ADDRESS, msg.getTransactionIdPlace());
        // Data coding 8 is read as big-endian UCS-2.
        smsc.client("mts").serverRequest(deliverSM(7, 8, "\u0416".getBytes("UTF-16BE")));
        assertEquals("\u0416", await(Message.class).getMessageString());

        // When the short message is empty, the text comes from message_payload.
        pdu = deliverSM(8, 3, new byte[0]);
        pdu.setMessagePayload(new ByteBuffer("from payload".getBytes("ISO8859-1")));
        smsc.client("mts").serverRequest(pdu);
        assertEquals("from payload", await(Message.class).getMessageString());

        pdu = deliverSM(9, 3, new byte[]{5, 0, 3, 9, 2, 1, 'o', 'k'});
        pdu.setEsmClass((byte) 0x40);
        smsc.client("mts").serverRequest(pdu);
        msg = await(Message.class);
        assertArrayEquals(new byte[]{0, 3, 9, 2, 1}, msg.getUdh());
        assertEquals("ok", msg.getMessageString());
    }

    @Test
    public void settingsChangeAddressesDefaultDcsAndReceipts() throws Exception {
        // With cutting off, the destination keeps its plus and "#tr77", and no transaction id is
        // set. default.dcs.latin1 makes data coding 0 read 0xE9 as é instead of as GSM text.
        mts("cut.ton.npi.trid", "false", "default.dcs.latin1", "true", "receipt.correction", "true");
        DeliverSM pdu = deliverSM(1, 0, new byte[]{(byte) 0xE9});
        pdu.setDestAddr((byte) 1, (byte) 1, "1234#tr77");
        smsc.client("mts").serverRequest(pdu);
        Message msg = await(Message.class);
        assertEquals("+1234#tr77", msg.getDestinationAddress());
        assertFalse(msg.hasTransactionId());
        assertEquals(Message.ENCODING_LATIN1, msg.getEncoding());
        assertEquals("\u00e9", msg.getMessageString());

        // A 0x04 esm_class with receipted_message_id and message_state 2 is taken as a delivered
        // receipt. The same text and flag without those options, sent next, is not treated as a
        // receipt.
        pdu = deliverSM(2, 0, "id:x stat:DELIVRD".getBytes());
        pdu.setEsmClass((byte) 0x04);
        pdu.setReceiptedMessageId("msg42");
        pdu.setMessageState((byte) 2);
        smsc.client("mts").serverRequest(pdu);
        msg = await(Message.class);
        assertTrue(msg.isReceipt());
        assertEquals("msg42", msg.getReceiptedMessageId());
        assertEquals(Message.MSG_STATE_DELIVERED, msg.getMessageState());

        pdu = deliverSM(3, 0, "id:x stat:DELIVRD".getBytes());
        pdu.setEsmClass((byte) 0x04);
        smsc.client("mts").serverRequest(pdu);
        assertFalse(await(Message.class).isReceipt());
    }

    @Test
    public void deliverSmOptionalTlvsReachTheMessage() throws Exception {
        mts();
        DeliverSM pdu = deliverSM(1, 3, "x".getBytes());
        pdu.setUssdServiceOp((byte) 1);
        // A short of -1 reads back as 65535, so the reference is treated as unsigned.
        pdu.setUserMessageReference((short) -1);
        pdu.setItsSessionInfo((short) 0x0102);
        pdu.setSarMsgRefNum((short) 300);
        pdu.setSarTotalSegments((short) 3);
        pdu.setSarSegmentSeqnum((short) 2);
        pdu.setSourcePort((short) 2948);
        pdu.setDestinationPort((short) 9200);
        pdu.setDestAddrSubunit((byte) 1);
        pdu.setMsValidity((byte) 2);
        pdu.setMsMsgWaitFacilities((byte) 0x81);
        pdu.setNetworkErrorCode(new ByteBuffer(new byte[]{3, 0, 1}));
        pdu.setUserResponseCode((byte) 4);
        // The asserts map each extra option to a getter: 0x1402 to the deliver route, 0x4101 to
        // the codeset, 0x4910 to the dialog directive, 0x2010 to the life charging id, 0x4102 to
        // the IMSI, 0x4103 to the MSC address, and 0x4105 and 0x4106 to the SCCP originating and
        // destination addresses. The string values lose their trailing NUL.
        pdu.setExtraOptional((short) 0x1402, new ByteBuffer("route1".getBytes()));
        pdu.setExtraOptional((short) 0x4101, new ByteBuffer(new byte[]{5}));
        pdu.setExtraOptional((short) 0x4910, new ByteBuffer(new byte[]{3}));
        pdu.setExtraOptional((short) 0x2010, new ByteBuffer(new byte[]{1}));
        pdu.setExtraOptional((short) 0x4102, new ByteBuffer("250011234567890\0".getBytes()));
        pdu.setExtraOptional((short) 0x4103, new ByteBuffer("79000000001\0".getBytes()));
        pdu.setExtraOptional((short) 0x4105, new ByteBuffer("79000000002\0".getBytes()));
        pdu.setExtraOptional((short) 0x4106, new ByteBuffer("79000000003\0".getBytes()));
        smsc.client("mts").serverRequest(pdu);

        Message msg = await(Message.class);
        assertEquals(1, msg.getUssdServiceOp());
        assertEquals(65535, msg.getUserMessageReference());
        assertEquals(0x0102, msg.getItsSessionInfo());
        assertEquals(300, msg.getSarMsgRefNum());
        assertEquals(3, msg.getSarTotalSegments());
        assertEquals(2, msg.getSarSegmentSeqnum());
        assertEquals(2948, msg.getSourcePort());
        assertEquals(9200, msg.getDestinationPort());
        assertEquals(1, msg.getDestAddrSubunit());
        assertEquals(2, msg.getMsValidity());
        assertEquals((byte) 0x81, msg.getMsMsgWaitFacilities());
        assertArrayEquals(new byte[]{3, 0, 1}, msg.getNetworkErrorCode());
        assertEquals(4, msg.getUserResponseCode());
        assertEquals("route1", msg.getDeliverRoute());
        assertEquals(5, msg.getCodeset());
        assertEquals(3, msg.getDialogDirective());
        assertEquals(1, msg.getLifeChargingId());
        assertEquals("250011234567890", msg.getImsi());
        assertEquals("79000000001", msg.getMscAddress());
        assertEquals("79000000002", msg.getSccpOriginatingAddress());
        assertEquals("79000000003", msg.getSccpDestinationAddress());
    }

    @Test
    public void dataSmBecomesAcknowledgedMessageFromItsPayload() throws Exception {
        mts();
        DataSM pdu = new DataSM();
        pdu.setSequenceNumber(11);
        // A source with TON 5 keeps its TON and NPI inside the address as ".5.0.Service". The TON
        // 1 destination comes out without a plus, unlike TON 1 sources.
        pdu.setSourceAddr((byte) 5, (byte) 0, "Service");
        pdu.setDestAddr((byte) 1, (byte) 1, "79001234567");
        pdu.setDataCoding((byte) 8);
        pdu.setMessagePayload(new ByteBuffer("\u041f\u0440\u0438\u0432\u0435\u0442".getBytes("UTF-16BE")));
        pdu.setUssdServiceOp((byte) 18);
        pdu.setItsSessionInfo((short) 7);
        pdu.setDestAddrSubunit((byte) 2);
        pdu.setMsValidity((byte) 1);
        pdu.setExtraOptional((short) 0x4910, new ByteBuffer(new byte[]{2}));
        pdu.setExtraOptional((short) 0x4102, new ByteBuffer("250011234567890\0".getBytes()));
        smsc.client("mts").serverRequest(pdu);

        Message msg = await(Message.class);
        assertEquals(Data.DATA_SM, msg.getType());
        assertEquals(".5.0.Service", msg.getSourceAddress());
        assertEquals("79001234567", msg.getDestinationAddress());
        assertEquals("\u041f\u0440\u0438\u0432\u0435\u0442", msg.getMessageString());
        assertEquals(18, msg.getUssdServiceOp());
        assertEquals(7, msg.getItsSessionInfo());
        assertEquals(2, msg.getDestAddrSubunit());
        assertEquals(1, msg.getMsValidity());
        assertEquals(2, msg.getDialogDirective());
        assertEquals("250011234567890", msg.getImsi());
        DataSMResp ack = (DataSMResp) smsc.await(Data.DATA_SM_RESP);
        assertEquals(11, ack.getSequenceNumber());
    }

    @Test
    public void versionQueryByDataSmIsAnsweredWithUssdOp17() throws Exception {
        mts();
        DataSM pdu = new DataSM();
        pdu.setSequenceNumber(12);
        pdu.setSourceAddr((byte) 1, (byte) 1, "79001234567");
        pdu.setDestAddr((byte) 0, (byte) 0, "100");
        pdu.setMessagePayload(new ByteBuffer("314151617181900".getBytes()));
        pdu.setUssdServiceOp((byte) 1);
        smsc.client("mts").serverRequest(pdu);

        // The version query is acknowledged first. The reply is a DATA_SM whose payload is
        // Multiplexor.versionString in Latin-1, with USSD operation 17 and the addresses swapped.
        assertEquals(12, smsc.await(Data.DATA_SM_RESP).getSequenceNumber());
        DataSM reply = (DataSM) smsc.await(Data.DATA_SM);
        assertEquals(Multiplexor.versionString, new String(reply.getMessagePayload().getBuffer(), "ISO8859-1"));
        assertEquals(17, reply.getUssdServiceOp());
        assertEquals("100", reply.getSourceAddr().getAddress());
        assertEquals("79001234567", reply.getDestAddr().getAddress());
        assertEquals(1, reply.getDestAddr().getTon());
        // The list is read under its lock, because the listener thread appends to it; no Message
        // may have been handed on.
        synchronized (received) {
            assertFalse(received.stream().anyMatch(p -> p instanceof Message));
        }
    }

    @Test
    public void alertNotificationBecomesMessageToTheSme() throws Exception {
        mts();
        AlertNotification pdu = new AlertNotification();
        pdu.setSequenceNumber(3);
        pdu.setSourceAddr(new Address((byte) 1, (byte) 1, "79001234567"));
        pdu.setSmeAddr(new Address((byte) 0, (byte) 0, "1234"));
        // The value 0 still counts as present, so hasMsAvailabilityStatus tracks presence rather
        // than a nonzero value.
        pdu.setMsAvailabilityStatus((byte) 0);
        smsc.client("mts").serverRequest(pdu);
        Message msg = await(Message.class);
        assertEquals(Data.ALERT_NOTIFICATION, msg.getType());
        assertEquals("+79001234567", msg.getSourceAddress());
        assertEquals("1234", msg.getDestinationAddress());
        assertTrue(msg.hasMsAvailabilityStatus());
        assertEquals(0, msg.getMsAvailabilityStatus());
    }

    @Test
    public void genericNackUnknownPduAndClosedConnectionAreNotHandedOn() throws Exception {
        final List<ServerPDUEvent> extensions = new ArrayList<ServerPDUEvent>();
        final List<ServerPDUEventListener> listeners = new ArrayList<ServerPDUEventListener>();
        // This plain ConnectorImpl routes extension events into a list and only records in
        // receivePDU without calling the real one, so each PDU's path can be seen on its own.
        ConnectorImpl connector = connect(new ConnectorImpl() {
            protected ServerPDUEventListener createPDUListener() {
                listeners.add(new SMPPPDUListenerImpl(this) {
                    protected void handleExtensionEvent(ServerPDUEvent event) {
                        extensions.add(event);
                    }
                });
                // Returns the listener added by the first call; if createPDUListener ran again, it
                // would still hand back that first one.
                return listeners.get(0);
            }

            public void receivePDU(AbstractPDU pdu) {
                record(pdu);
            }
        }, "mts");
        // The generic_nack with sequence 21 reaches neither the extension list nor receivePDU;
        // query_sm 22 goes to handleExtensionEvent.
        smsc.client("mts").serverResponse(new GenericNack(Data.ESME_RINVCMDID, 21));
        QuerySM query = new QuerySM();
        query.setSequenceNumber(22);
        smsc.client("mts").serverRequest(query);
        EnquireLinkResp last = new EnquireLinkResp();
        last.setSequenceNumber(23);
        // This response is a marker: once it has been handed on, the two PDUs sent before it on
        // the same connection have been handled.
        smsc.client("mts").serverResponse(last);
        await(EnquireLinkResponse.class);
        assertEquals(Arrays.asList(22), Arrays.asList(extensions.get(0).getPDU().getSequenceNumber()));
        assertEquals(1, extensions.size());

        // After the connection closes, a DELIVER_SM passed straight to the listener is dropped.
        // The await above removed the marker response, so received must now be empty.
        connector.session.getConnection().close();
        listeners.get(0).handleEvent(new ServerPDUEvent(connector.session.getReceiver(), connector.session.getConnection(),
                deliverSM(24, 0, "late".getBytes())));
        assertTrue(received.isEmpty());
    }
}
