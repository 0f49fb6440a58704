/*
 * Gives every outgoing message without a dialog directive the value 0, for both data_sm and
 * submit_sm, before the base connector builds the PDU. The same message object is changed in
 * place, so the caller's Message keeps the directive 0 after the call.
 */
package ru.selrovan.smpp;

import com.mimedex.smpp.pdu.DataSM;
import org.smpp.pdu.SubmitSM;

import org.apache.log4j.Category;

public class MTSBEConnectorImpl extends ConnectorImpl {
    private static Category logger =
            Category.getInstance(MTSBEConnectorImpl.class);

    public MTSBEConnectorImpl() {
    }

    protected DataSM prepareDataSm(Message msg) throws SMPPException {
        if (!msg.hasDialogDirective()) {
            // Fall back to dialog directive 0 when none was set
            msg.setDialogDirective((byte) 0);
            if (logger.isDebugEnabled())
                logger.debug("prepareDataSm: set default value(0) of Dialog directive");
        }
        // The default is set before delegating so that the base builder always finds a directive
        // on the message.
        return super.prepareDataSm(msg);
    }

    protected SubmitSM prepareSubmitSm(Message msg) throws SMPPException {
        if (!msg.hasDialogDirective()) {
            // Fall back to dialog directive 0 when none was set
            msg.setDialogDirective((byte) 0);
            if (logger.isDebugEnabled())
                logger.debug("prepareDataSm: set default value(0) of Dialog directive");
        }
        return super.prepareSubmitSm(msg);
    }

}
