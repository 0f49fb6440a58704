/*
 * A deliver_sm listener that adds no behaviour of its own. Parsing is passed straight to the base
 * listener, and the constructor only logs a warning naming ConnectorImpl.
 */
package ru.selrovan.smpp;

import com.mimedex.smpp.pdu.DeliverSM;

import org.apache.log4j.Category;

public class MegaPiterPDUListenerImpl extends SMPPPDUListenerImpl {
    private static Category logger =
            Category.getInstance(MegaPiterPDUListenerImpl.class);

    public MegaPiterPDUListenerImpl(ConnectorImpl connector) {
        super(connector);
        logger.warn("Use ConnectorImpl instead of MegaPiterConnectorImpl !!!");
    }

    // override this for special providers' conditions
    protected Message parseDeliverSM(DeliverSM deliverSM) {
        // Returns the base listener's result unchanged.
        return super.parseDeliverSM(deliverSM);
    }

}
