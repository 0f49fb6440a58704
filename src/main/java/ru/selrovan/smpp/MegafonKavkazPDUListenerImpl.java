/*
 * Processes incoming deliver_sm on top of the base parser. A 7-bit payload is decoded again as
 * Cp1251, keeping any UDH in front, and its_session_info is then mapped back to ussd_service_op.
 * For session value 0, blank text or text matching the shortcut regexp gives a different op than
 * ordinary text. The regexp comes from the connector through setShortcutRegexp.
 */
package ru.selrovan.smpp;

import com.mimedex.smpp.pdu.DeliverSM;

import org.apache.log4j.Category;

public class MegafonKavkazPDUListenerImpl extends SMPPPDUListenerImpl {
    private static Category logger =
            Category.getInstance(ru.selrovan.smpp.BercutPDUListenerImpl.class);

    private String shortcutRegexp = null;

    public MegafonKavkazPDUListenerImpl(ConnectorImpl connector) {
        super(connector);
    }

    /**
     * With a null regexp nothing is a shortcut. Otherwise String.matches requires the whole text
     * to match, not just part of it.
     */
    private boolean isShortcut(String msg) {
        if (shortcutRegexp==null)
            return false;

        if (msg.matches(shortcutRegexp))
            return true;

        return false;
    }

    // override this for special providers' conditions
    protected Message parseDeliverSM(DeliverSM deliverSM) {
        Message msg = super.parseDeliverSM(deliverSM);

        // Decode default DCS text with Cp1251
        if (msg.getEncoding() == Message.ENCODING_7BIT) {
            try {

                    if (msg.hasUDH()) {
                        // The UDH is saved first, including its length byte. For example,
                        // getUdhLength() 5 gives 6 bytes, and with 10 text bytes the rebuilt
                        // payload is 16 bytes.
                        byte[] udh = new byte[msg.getUdhLength()+1];
                        System.arraycopy(msg.getMessage(), 0, udh, 0, udh.length);
                        // The text bytes are decoded as Cp1251, and null text data gives an empty
                        // string. After this call, getMessage() holds only the text, which is why
                        // the saved UDH is put back in front of it.
                        msg.setMessageString(msg.getTextData() == null ? "" : new String(msg.getTextData(), "Cp1251"));
                        byte[] newData = new byte[udh.length+msg.getMessage().length];
                        System.arraycopy(udh, 0, newData, 0, udh.length);
                        System.arraycopy(msg.getMessage(), 0, newData, udh.length, msg.getMessage().length);
                        msg.setMessage(newData, msg.getEncoding());
                        // setMessageString cleared the UDH indicator: the payload has a UDH again.
                        msg.setEsmClass((byte) (msg.getEsmClass() | 0x40));
                    } else
                         msg.setMessageString(msg.getMessage() == null ? "" : new String(msg.getMessage(), "Cp1251"));
            }
            catch (Exception e) {
                // The error is logged and processing goes on, so the session mapping below still
                // runs.
                logger.warn("Could not decode MegafonKavkaz message using Cp1251: "+e.getMessage(), e);
            }
        }

        if (logger.isDebugEnabled())
            logger.debug("Recieved (MegafonKavkaz) ItsSessionInfo value=" + (!msg.hasItsSessionInfo() ? "n/a" : Integer.toString(msg.getItsSessionInfo())));

        // Set pointer operation by its_session_info flag
        // associated with service_op attribute
        if (msg.hasItsSessionInfo()) {
            // With its_session_info 0, non-blank text that is not a shortcut gives
            // SS_REQUEST_CONF. Null, blank or shortcut text gives PROC_SS_REQ_IND; for example, "
            // " trims to "" and gives PROC_SS_REQ_IND. A value of 1 gives SS_NOTIFY_CONF.
            if (msg.getItsSessionInfo() == 0) {
                if (
                        (msg.getMessageString() != null)
                                && !msg.getMessageString().trim().equals("")
                                && !isShortcut(msg.getMessageString())
                )
                    msg.setUssdServiceOp(Message.USSD_OP_SS_REQUEST_CONF);
                else
                    msg.setUssdServiceOp(Message.USSD_OP_PROC_SS_REQ_IND);
            } else if (msg.getItsSessionInfo() == 1)
                msg.setUssdServiceOp(Message.USSD_OP_SS_NOTIFY_CONF);
            else
                logger.error("Unexpected its_session_info value: " + msg.getItsSessionInfo());
            // Set to -1 on every branch, including the logged unexpected value, once it has been
            // read.
            msg.setItsSessionInfo(-1);
        }

        if (logger.isDebugEnabled())
            logger.debug("MegafonKavkaz DELIVER_SM source #"+msg.getSourceAddress()+
                    ", dest #"+(msg.hasAddressPrefix() ? msg.getAddressPrefix() : "")+msg.getDestinationAddress()+
                    ", con="+msg.getConnectionName()+":"+msg.getConnectionId()+
                    ", sn="+msg.getSequenceNumber()+
                    ", USSD #"+msg.getUssdServiceOp()+
                    ", DCS="+msg.getEncodingString()+"("+msg.getEncoding()+")"+
                    ", umr #"+msg.getUserMessageReference()
            );

        return msg;
    }

    /**
     * Called by the connector right after it creates this listener. Passing null turns off
     * shortcut detection.
     */
    protected void setShortcutRegexp(String regexp) {
        this.shortcutRegexp = regexp;
    }

}
