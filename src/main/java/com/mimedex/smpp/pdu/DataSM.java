/*
 * Adds the ussd_service_op TLV to the library's DATA_SM. The constructor registers it as optional,
 * so it is parsed from received PDUs and sent when set. ConnectorImpl puts an instance ahead of
 * the library's own DATA_SM among the factory prototypes.
 */
package com.mimedex.smpp.pdu;

import org.smpp.Data;
import org.smpp.pdu.ValueNotSetException;
import org.smpp.pdu.tlv.TLVByte;

/**
 * DATA_SM that also carries the ussd_service_op TLV.
 */
public class DataSM extends org.smpp.pdu.DataSM {
    private TLVByte ussdServiceOp = new TLVByte(Data.OPT_PAR_USSD_SER_OP);

    public DataSM() {
        registerOptional(ussdServiceOp);
    }

    public boolean hasUssdServiceOp() {
        return ussdServiceOp.hasValue();
    }

    public byte getUssdServiceOp() throws ValueNotSetException {
        return ussdServiceOp.getValue();
    }

    public void setUssdServiceOp(byte value) {
        ussdServiceOp.setValue(value);
    }
}
