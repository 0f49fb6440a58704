/*
 * Manages one SMSC session. init reads the settings under a prefix, and connect binds with the
 * requested bind type and starts a keep-alive thread that runs run. The send methods turn gateway
 * Message objects into SUBMIT_SM or DATA_SM. Received PDUs go through the listener made by
 * createPDUListener, which subclasses override, and reach Multiplexor through receivePDU.
 * Addresses travel as strings in which a leading marker encodes TON and NPI; the two address
 * methods convert them in both directions.
 */
package ru.selrovan.smpp;

import com.mimedex.smpp.pdu.DataSM;

import java.lang.reflect.Field;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.log4j.Category;
import org.smpp.Data;
import org.smpp.ServerPDUEventListener;
import org.smpp.Session;
import org.smpp.TCPIPConnection;
import org.smpp.pdu.Address;
import org.smpp.pdu.BindReceiver;
import org.smpp.pdu.BindRequest;
import org.smpp.pdu.BindResponse;
import org.smpp.pdu.BindTransciever;
import org.smpp.pdu.BindTransmitter;
import org.smpp.pdu.DataSMResp;
import org.smpp.pdu.DeliverSMResp;
import org.smpp.pdu.PDU;
import org.smpp.pdu.PDUFactory;
import org.smpp.pdu.Response;
import org.smpp.pdu.SubmitSM;
import org.smpp.pdu.tlv.TLVOctets;
import org.smpp.util.ByteBuffer;

/**
 * One SMSC connection. Its settings are read under a prefix: prefix.smsc.host, prefix.smsc.port,
 * prefix.system.id, prefix.password, prefix.bind.type (transmitter, receiver or transceiver),
 * prefix.name, prefix.operator.name, prefix.enquire.link.interval (seconds of idle link before an
 * ENQUIRE_LINK), and for the listener prefix.cut.ton.npi.trid, prefix.default.dcs.latin1,
 * prefix.receipt.correction and prefix.time.zone.
 */
public class ConnectorImpl implements Runnable {
    private static Category logger = Category.getInstance(ConnectorImpl.class);

    /**
     * Results of createStatusClass, telling a caller whether a send succeeded, is worth retrying
     * or has failed for good.
     */
    public static final int STATUS_CLASS_OK = 0;
    public static final int STATUS_CLASS_TEMPORARY = 1;
    public static final int STATUS_CLASS_PERMANENT = 2;

    /**
     * Shared by all connectors and guarded by the class lock in connect, so each successful bind
     * gets the next id, starting at 1.
     */
    private static int connectionCount = 0;

    static {
        // OpenSMPP builds received PDUs from its factory's prototypes: ours go first.
        try {
            // Runs once when the class loads, reaching the factory's private prototype list by
            // reflection. Each add at index 0 goes in front of the previous one, leaving
            // AlertNotification first, then DataSM, then DeliverSM, all ahead of the library's own
            // classes. If the field cannot be reached, only the fatal log follows.
            Field field = PDUFactory.class.getDeclaredField("pduList");
            field.setAccessible(true);
            Vector<PDU> prototypes = (Vector<PDU>) field.get(null);
            prototypes.add(0, new com.mimedex.smpp.pdu.DeliverSM());
            prototypes.add(0, new DataSM());
            prototypes.add(0, new com.mimedex.smpp.pdu.AlertNotification());
        } catch (Exception e) {
            logger.fatal("Could not register PDU prototypes", e);
        }
    }

    protected String host;
    protected int port;
    protected String systemId;
    protected String password;
    protected String bindType;
    protected String name;
    protected String operatorName;
    protected long enquireLinkInterval;
    boolean cutTonNpiTrID;
    boolean defaultDCSIsLatin1;
    boolean receiptCorrection;
    TimeZone timeZone;

    protected Session session;
    private int connectionId;
    /**
     * Volatile because markActivity may be called from the sending thread while the keep-alive
     * thread reads the value.
     */
    private volatile long lastActivity;

    public void init(Properties config, String prefix) throws SMPPException {
        host = config.getProperty(prefix + ".smsc.host", "localhost");
        try {
            // A missing port key gives parseInt a null, which also throws NumberFormatException,
            // so a missing port ends in the same SMPPException.
            port = Integer.parseInt(config.getProperty(prefix + ".smsc.port"));
            // The setting is in seconds and is stored in milliseconds: the default 60 becomes
            // 60000.
            enquireLinkInterval = Long.parseLong(config.getProperty(prefix + ".enquire.link.interval", "60")) * 1000;
        } catch (NumberFormatException e) {
            throw new SMPPException(prefix + ": bad smsc.port or enquire.link.interval", e);
        }
        systemId = config.getProperty(prefix + ".system.id");
        password = config.getProperty(prefix + ".password", "");
        bindType = config.getProperty(prefix + ".bind.type", "transceiver");
        name = config.getProperty(prefix + ".name", prefix);
        operatorName = config.getProperty(prefix + ".operator.name", name);
        cutTonNpiTrID = Boolean.parseBoolean(config.getProperty(prefix + ".cut.ton.npi.trid", "true"));
        defaultDCSIsLatin1 = Boolean.parseBoolean(config.getProperty(prefix + ".default.dcs.latin1", "false"));
        receiptCorrection = Boolean.parseBoolean(config.getProperty(prefix + ".receipt.correction", "false"));
        // TimeZone.getTimeZone returns GMT for an unknown id instead of failing.
        timeZone = TimeZone.getTimeZone(config.getProperty(prefix + ".time.zone", TimeZone.getDefault().getID()));
    }

    /**
     * Subclasses override this to use their own listener; connect calls it once per bind.
     */
    protected ServerPDUEventListener createPDUListener() {
        return new SMPPPDUListenerImpl(this);
    }

    /**
     * Binds to the SMSC; from then on received PDUs reach the listener, and an idle link is kept
     * alive with ENQUIRE_LINK.
     */
    public void connect() throws SMPPException {
        BindRequest request;
        // Any bind.type other than transmitter or receiver, including a misspelt one, binds as
        // transceiver.
        if (bindType.equals("transmitter"))
            request = new BindTransmitter();
        else if (bindType.equals("receiver"))
            request = new BindReceiver();
        else
            request = new BindTransciever();
        try {
            request.setSystemId(systemId);
            request.setPassword(password);
            // 0x34 is the interface version byte for SMPP 3.4.
            request.setInterfaceVersion((byte) 0x34);
            session = new Session(new TCPIPConnection(host, port));
            // Passing a listener makes the session asynchronous. Received PDUs, and the responses
            // to what this connector sends, are delivered to the listener instead of being
            // returned by the send calls.
            BindResponse response = session.bind(request, createPDUListener());
            if (response == null || response.getCommandStatus() != Data.ESME_ROK)
                throw new SMPPException(name + ": bind refused, status=" + (response == null ? "none" : "" + response.getCommandStatus()));
        } catch (SMPPException e) {
            // Rethrown unchanged so the refusal message is not wrapped in the generic
            // could-not-bind error below.
            throw e;
        } catch (Exception e) {
            throw new SMPPException(name + ": could not bind to " + host + ":" + port, e);
        }
        // The id is taken only after a successful bind, so failed attempts use up no numbers.
        synchronized (ConnectorImpl.class) {
            connectionId = ++connectionCount;
        }
        markActivity();
        logger.info("Bound: conn=" + name + ":" + connectionId + " to " + host + ":" + port + " as " + bindType);
        // Starts one keep-alive thread per successful connect; the thread ends once isConnected
        // turns false.
        new Thread(this, name + "-keepalive").start();
    }

    /**
     * Keep-alive: an ENQUIRE_LINK goes out when nothing was received or sent for the interval.
     */
    public void run() {
        while (isConnected()) {
            try {
                // Wakes at least once a second, or sooner when the interval is shorter. With
                // 60000, for example, the ENQUIRE_LINK goes out between 60 and 61 seconds after
                // the last activity.
                Thread.sleep(Math.min(1000, enquireLinkInterval));
                if (System.currentTimeMillis() - lastActivity >= enquireLinkInterval) {
                    // Activity is marked before the send, so a call that throws is not repeated on
                    // every wake-up while the catch closes the connection.
                    markActivity();
                    session.enquireLink();
                }
            } catch (Exception e) {
                // the link is dead: closing its connection marks the connector disconnected
                logger.error("ENQUIRE_LINK failed, closing: conn=" + name + ":" + connectionId, e);
                try {
                    session.getConnection().close();
                } catch (Exception ex) {
                    logger.warn("", ex);
                }
            }
        }
    }

    public boolean isConnected() {
        // True only while a session exists, is bound and has an open connection.
        return session != null && session.isBound() && session.getConnection().isOpened();
    }

    public String getName() {
        return name;
    }

    public int getConnectionId() {
        return connectionId;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public boolean defaultDCSIsLatin1() {
        return defaultDCSIsLatin1;
    }

    public boolean isReceiptCorrectionEnabled() {
        return receiptCorrection;
    }

    public void markActivity() {
        lastActivity = System.currentTimeMillis();
    }

    public void respond(Response response) throws SMPPException {
        try {
            session.respond(response);
        } catch (Exception e) {
            throw new SMPPException(name + ": could not respond sn=" + response.getSequenceNumber(), e);
        }
    }

    /**
     * Sends a message as SUBMIT_SM, or as DATA_SM when it is one; the response comes back through
     * the listener.
     */
    public void sendMessage(Message msg) throws SMPPException {
        try {
            if (msg.getType() == Data.DATA_SM)
                session.data(prepareDataSm(msg));
            else
                session.submit(prepareSubmitSm(msg));
            markActivity();
        } catch (SMPPException e) {
            throw e;
        } catch (Exception e) {
            throw new SMPPException(name + ": could not send message to " + msg.getDestinationAddress(), e);
        }
    }

    /**
     * Acknowledges a received DELIVER_SM or DATA_SM with the message's status.
     */
    public void sendResponse(Message msg) throws SMPPException {
        Response response = msg.getType() == Data.DATA_SM ? new DataSMResp() : new DeliverSMResp();
        response.setSequenceNumber(msg.getSequenceNumber());
        response.setCommandStatus(msg.getStatus());
        respond(response);
    }

    protected SubmitSM prepareSubmitSm(Message msg) throws SMPPException {
        SubmitSM submitSM = new SubmitSM();
        try {
            // When the message has an address prefix, it is put in front of the source address
            // before parsing, so a prefix starting with "+" or "." sets the TON and NPI.
            submitSM.setSourceAddr(stringToLogicaAddress((msg.hasAddressPrefix() ? msg.getAddressPrefix() : "") + msg.getSourceAddress()));
            submitSM.setDestAddr(stringToLogicaAddress(msg.getDestinationAddress()));
            submitSM.setServiceType(msg.getServiceType());
            submitSM.setEsmClass(msg.getEsmClass());
            submitSM.setDataCoding((byte) msg.getEncoding());
            submitSM.setRegisteredDelivery(msg.getReceiptRequested());
            byte[] data = msg.getMessage() == null ? new byte[0] : msg.getMessage();
            // A body longer than SM_MSG_LEN does not fit in short_message and goes in the
            // message_payload TLV; isForceMessagePayload sends short bodies there too.
            if (msg.isForceMessagePayload() || data.length > Data.SM_MSG_LEN)
                submitSM.setMessagePayload(new ByteBuffer(data));
            else
                submitSM.setShortMessageData(new ByteBuffer(data));
            if (msg.hasUssdServiceOp())
                submitSM.setUssdServiceOp((byte) msg.getUssdServiceOp());
            if (msg.hasItsSessionInfo())
                submitSM.setItsSessionInfo((short) msg.getItsSessionInfo());
            if (msg.hasUserMessageReference())
                submitSM.setUserMessageReference((short) msg.getUserMessageReference());
            // The dialog directive travels as a one-byte TLV under tag 0x4910, added through the
            // library's extra optional list because SubmitSM has no field for it.
            if (msg.hasDialogDirective())
                submitSM.setExtraOptional((short) 0x4910, new ByteBuffer(new byte[]{msg.getDialogDirective()}));
        } catch (Exception e) {
            throw new SMPPException(name + ": could not build SUBMIT_SM", e);
        }
        return submitSM;
    }

    protected DataSM prepareDataSm(Message msg) throws SMPPException {
        DataSM dataSM = new DataSM();
        try {
            dataSM.setSourceAddr(stringToLogicaAddress((msg.hasAddressPrefix() ? msg.getAddressPrefix() : "") + msg.getSourceAddress()));
            dataSM.setDestAddr(stringToLogicaAddress(msg.getDestinationAddress()));
            dataSM.setServiceType(msg.getServiceType());
            dataSM.setEsmClass(msg.getEsmClass());
            dataSM.setDataCoding((byte) msg.getEncoding());
            dataSM.setRegisteredDelivery(msg.getReceiptRequested());
            // DataSM has no short_message field here, so the body always goes in message_payload,
            // whatever its length.
            dataSM.setMessagePayload(new ByteBuffer(msg.getMessage() == null ? new byte[0] : msg.getMessage()));
            if (msg.hasUssdServiceOp())
                dataSM.setUssdServiceOp((byte) msg.getUssdServiceOp());
            if (msg.hasItsSessionInfo())
                dataSM.setItsSessionInfo((short) msg.getItsSessionInfo());
            if (msg.hasUserMessageReference())
                dataSM.setUserMessageReference((short) msg.getUserMessageReference());
            if (msg.hasDialogDirective())
                dataSM.setExtraOptional((short) 0x4910, new ByteBuffer(new byte[]{msg.getDialogDirective()}));
        } catch (Exception e) {
            throw new SMPPException(name + ": could not build DATA_SM", e);
        }
        return dataSM;
    }

    /**
     * Renders TON/NPI as Message parses them back: TON 1 NPI 1 as "+", other single digit pairs as
     * ".T.N.", and 0/0 as the bare address.
     */
    public String logicaAddressToString(Address address) {
        int ton = address.getTon();
        int npi = address.getNpi();
        // For example, TON 1 NPI 1 with 79001234567 gives "+79001234567", and TON 5 NPI 0 with ABC
        // gives ".5.0.ABC". A TON or NPI outside 0..9 gives the bare address.
        if (ton == 1 && npi == 1)
            return "+" + address.getAddress();
        if ((ton != 0 || npi != 0) && ton >= 0 && ton <= 9 && npi >= 0 && npi <= 9)
            return "." + ton + "." + npi + "." + address.getAddress();
        return address.getAddress();
    }

    /**
     * The reverse of logicaAddressToString.
     */
    protected Address stringToLogicaAddress(String address) throws Exception {
        // For example, ".5.0.ABC" gives TON 5 from charAt(1), NPI 0 from charAt(3) and the address
        // ABC from index 5. A string shorter than five characters that starts with a dot falls
        // through to TON 0 and NPI 0 with the dot kept.
        if (address.startsWith("+"))
            return new Address((byte) 1, (byte) 1, address.substring(1), Data.SM_ADDR_LEN);
        if (address.startsWith(".") && address.length() >= 5)
            return new Address((byte) (address.charAt(1) - '0'), (byte) (address.charAt(3) - '0'), address.substring(5), Data.SM_ADDR_LEN);
        return new Address((byte) 0, (byte) 0, address, Data.SM_ADDR_LEN);
    }

    /**
     * Throttling and queue or system trouble are worth a retry; any other error is final.
     */
    public int createStatusClass(int status) {
        // For example, ESME_RTHROTTLED falls in the temporary class, and ESME_RINVDSTADR, which
        // has no case of its own, is permanent.
        switch (status) {
            case Data.ESME_ROK:
                return STATUS_CLASS_OK;
            case Data.ESME_RSYSERR:
            case Data.ESME_RMSGQFUL:
            case Data.ESME_RTHROTTLED:
                return STATUS_CLASS_TEMPORARY;
            default:
                return STATUS_CLASS_PERMANENT;
        }
    }

    /**
     * Hands a converted PDU to the program.
     */
    public void receivePDU(AbstractPDU pdu) {
        // Stamping the id here means every PDU reaching Multiplexor shows which bind it came
        // through.
        pdu.setConnectionId(connectionId);
        Multiplexor.receivePDU(this, pdu);
    }
}
