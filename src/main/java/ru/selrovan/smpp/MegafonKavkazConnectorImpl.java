/*
 * Adapts outgoing submit_sm for MegafonKavkaz and supplies a matching deliver_sm listener. init
 * reads an optional shortcut regexp after the base init, and createPDUListener passes the current
 * value to each new listener. prepareSubmitSm turns ussd_service_op into its_session_info and
 * recodes 7-bit or Latin-1 text to Cp1251, changing the message in place. It then hands the
 * message to the base connector.
 */
package ru.selrovan.smpp;

import org.smpp.ServerPDUEventListener;
import org.smpp.pdu.SubmitSM;

import java.util.Properties;

import org.apache.log4j.Category;

public class MegafonKavkazConnectorImpl extends ConnectorImpl {
    private static Category logger =
            Category.getInstance(ru.selrovan.smpp.BercutConnectorImpl.class);

    /**
     * Stays null unless init finds the property. A listener given null treats no text as a
     * shortcut.
     */
    private String shortcutRegexp = null;

    public MegafonKavkazConnectorImpl() {
    }

    protected ServerPDUEventListener createPDUListener() {
        // The regexp is copied when the listener is created, so a value that init sets later does
        // not reach a listener made before it.
        MegafonKavkazPDUListenerImpl PDUListener = new MegafonKavkazPDUListenerImpl(this);
        PDUListener.setShortcutRegexp(shortcutRegexp);
        return PDUListener;
    }

    public void init(Properties config, String prefix) throws SMPPException {
        super.init(config, prefix);
        // If the key is missing, the field keeps its earlier value, which is null unless it was
        // set before.
        if (config.containsKey(prefix + ".shortcut.regexp"))
            shortcutRegexp = config.getProperty(prefix + ".shortcut.regexp");
    }

    // override this for special providers' conditions
    protected SubmitSM prepareSubmitSm(Message msg) throws SMPPException {

        if (logger.isDebugEnabled())
            logger.debug("MegafonKavkaz SUMBIT_SM source #"+(msg.hasAddressPrefix() ? msg.getAddressPrefix() : "")+msg.getSourceAddress()+
                    ", dest #"+msg.getDestinationAddress()+
                    ", con="+msg.getConnectionName()+":"+msg.getConnectionId()+
                    ", sn="+msg.getSequenceNumber()+
                    ", USSD #"+msg.getUssdServiceOp()+
                    ", DCS="+msg.getEncodingString()+"("+msg.getEncoding()+")"+
                    ", umr #"+msg.getUserMessageReference()
            );

        // Set its_session_info flag by pointer operation
        if (msg.hasUssdServiceOp()) {
            // Request-response and notify ops give its_session_info -1, and a plain request gives
            // 0. In both cases ussd_service_op is set to -1, so only its_session_info carries the
            // value. Any other op is logged and left unchanged.
            if (msg.getUssdServiceOp() == Message.USSD_OP_PROC_SS_REQ_RESP || msg.getUssdServiceOp() == Message.USSD_OP_SS_NOTIFY_REQ
            ) {
                msg.setUssdServiceOp(-1);
                msg.setItsSessionInfo(-1);
            }
            else if (msg.getUssdServiceOp() == Message.USSD_OP_SS_REQUEST_REQ) {
                msg.setUssdServiceOp(-1);
                msg.setItsSessionInfo(0);
            }
            else
                logger.error("Unexpected ussd_service_op value: " + msg.getUssdServiceOp());

            // Logged only when a ussd_service_op was present on the message.
            if (logger.isDebugEnabled())
                logger.debug("Sending itsSessionInfo value=" + (!msg.hasItsSessionInfo() ? "n/a" : Integer.toString(msg.getItsSessionInfo())));
        }

        // Convert text to Cp1251
        if (msg.getMessage() != null && (msg.getEncoding() == Message.ENCODING_7BIT || msg.getEncoding() == Message.ENCODING_LATIN1)) {
            // Only text sent as 7-bit or Latin-1 reaches this point. The recoded bytes are then
            // labelled ENCODING_7BIT even though they are Cp1251.
            try {
                if (msg.hasUDH()) {
                    byte[] newMsgTextData = msg.getMessageString().getBytes("Cp1251");
                    // Output is the original UDH, its length byte included, followed by Cp1251
                    // text, e.g. 6 UDH + 10 text = 16 bytes.
                    int udhLength = msg.getUdhLength() + 1;
                    byte[] newMsgData = new byte[udhLength + newMsgTextData.length];
                    // The first udhLength bytes of the old payload are the header, so they are
                    // copied unchanged ahead of the recoded text.
                    System.arraycopy(msg.getMessage(), 0, newMsgData, 0, udhLength);
                    System.arraycopy(newMsgTextData, 0, newMsgData, udhLength, newMsgTextData.length);
                    msg.setMessage(newMsgData, Message.ENCODING_7BIT);
                }
                else
                    msg.setMessage(msg.getMessageString().getBytes("Cp1251"), Message.ENCODING_7BIT);
            }
            catch (Exception e) {
                // A failure is only logged, and the message is still passed to the base connector
                // with its original payload.
                logger.error("Could not recode message text into Cp1251 (for MegafonKavkaz): " + msg.getMessageString(), e);
            }
        }

        // The base connector builds the PDU from the message as changed above.
        return super.prepareSubmitSm(msg);
    }

}
