package ru.selrovan.smpp;

/**
 * Listener of the Bercut platform; MegafonKavkazPDUListenerImpl logs under its category.
 */
public class BercutPDUListenerImpl extends SMPPPDUListenerImpl {

    /**
     * Everything is inherited from SMPPPDUListenerImpl.
     */
    public BercutPDUListenerImpl(ConnectorImpl connector) {
        super(connector);
    }
}
