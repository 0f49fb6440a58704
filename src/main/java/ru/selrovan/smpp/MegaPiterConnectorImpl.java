/*
 * A connector that routes received PDUs through MegaPiterPDUListenerImpl instead of the default
 * listener.
 */
package ru.selrovan.smpp;

import org.smpp.ServerPDUEventListener;

public class MegaPiterConnectorImpl extends ConnectorImpl {

    protected ServerPDUEventListener createPDUListener() {
        return new MegaPiterPDUListenerImpl(this);
    }

}
