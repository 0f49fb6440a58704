/*
 * Reads the properties file named by the first argument. For each name in connectors it creates
 * the class given by name.class, initialises it with that prefix and binds it. Connectors hand
 * PDUs back through ConnectorImpl.receivePDU to receivePDU here. receivePDU logs one line per PDU
 * and answers each incoming DELIVER_SM or DATA_SM with the status that message holds.
 */
package ru.selrovan.smpp;

import java.io.FileInputStream;
import java.util.Properties;

import org.apache.log4j.Category;
import org.smpp.Data;

/**
 * The gateway's start: connectors=a,b names the connectors, a.class the class of connector a, whose
 * settings are read under the prefix a. Every PDU a connector hands over is logged; received
 * DELIVER_SM and DATA_SM are acknowledged.
 */
public class Multiplexor {
    private static Category logger = Category.getInstance(Multiplexor.class);

    public static String versionString = "Multiplexor 1.0";

    public static void main(String[] args) throws Exception {
        Properties config = new Properties();
        FileInputStream in = new FileInputStream(args[0]);
        try {
            config.load(in);
        } finally {
            in.close();
        }
        String[] prefixes = config.getProperty("connectors", "").split(",");
        for (int i = 0; i < prefixes.length; i++) {
            String prefix = prefixes[i].trim();
            // The class must extend ConnectorImpl and have a no-argument constructor.
            ConnectorImpl connector = (ConnectorImpl) Class.forName(config.getProperty(prefix + ".class")).getDeclaredConstructor().newInstance();
            connector.init(config, prefix);
            // Connectors bind one after another. An exception ends main before later connectors
            // are tried, while connectors already bound keep their sessions and keep-alive
            // threads.
            connector.connect();
        }
    }

    static void receivePDU(ConnectorImpl connector, AbstractPDU pdu) {
        StringBuffer sb = new StringBuffer(256);
        sb.append(pdu.getClass().getSimpleName()).append(": conn=").append(connector.getName()).append(':').append(pdu.getConnectionId())
                .append(" type=0x").append(Integer.toHexString(pdu.getType())).append(" sn=").append(pdu.getSequenceNumber())
                .append(" status=").append(pdu.getStatus());
        // Submit responses add their message id and status class, and messages add addresses and
        // text; the dst field shows any address prefix joined to the destination.
        if (pdu instanceof SubmitResponse)
            sb.append(" id=").append(((SubmitResponse) pdu).getMessageId()).append(" class=").append(((SubmitResponse) pdu).getStatusClass());
        if (pdu instanceof Message) {
            Message msg = (Message) pdu;
            sb.append(" src=").append(msg.getSourceAddress()).append(" dst=").append(msg.hasAddressPrefix() ? msg.getAddressPrefix() : "")
                    .append(msg.getDestinationAddress()).append(" text=").append(msg.getMessageString());
        }
        logger.info(sb);

        // Only incoming message types are answered; a Message of any other type gets no response
        // here. A failed response is logged and not rethrown, so the connector carries on.
        if (pdu instanceof Message && (pdu.getType() == Data.DELIVER_SM || pdu.getType() == Data.DATA_SM)) {
            try {
                connector.sendResponse((Message) pdu);
            } catch (SMPPException e) {
                logger.error("", e);
            }
        }
    }
}
