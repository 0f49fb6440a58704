/*
 * Extends the library's DELIVER_SM with four single-byte TLVs, each held in its own field. The
 * constructor registers each one as optional, so a received value can be tested with its has
 * method and read with its get method. ConnectorImpl puts an instance at the front of the
 * factory's prototype list, so received DELIVER_SM PDUs are built as this class.
 */
package com.mimedex.smpp.pdu;

import org.smpp.Data;
import org.smpp.pdu.ValueNotSetException;
import org.smpp.pdu.tlv.TLVByte;

/**
 * DELIVER_SM that also reads the SMPP 3.4 TLVs ussd_service_op, dest_addr_subunit, ms_validity and
 * ms_msg_wait_facilities.
 */
public class DeliverSM extends org.smpp.pdu.DeliverSM {
    private TLVByte ussdServiceOp = new TLVByte(Data.OPT_PAR_USSD_SER_OP);
    private TLVByte destAddrSubunit = new TLVByte(Data.OPT_PAR_DST_ADDR_SUBUNIT);
    private TLVByte msValidity = new TLVByte(Data.OPT_PAR_MS_VALIDITY);
    private TLVByte msMsgWaitFacilities = new TLVByte(Data.OPT_PAR_MSG_WAIT);

    /**
     * Without these registrations the base class has no field to put these tags in, and every has
     * method would stay false even when the SMSC sent the value.
     */
    public DeliverSM() {
        registerOptional(ussdServiceOp);
        registerOptional(destAddrSubunit);
        registerOptional(msValidity);
        registerOptional(msMsgWaitFacilities);
    }

    public boolean hasUssdServiceOp() {
        return ussdServiceOp.hasValue();
    }

    /**
     * Throws ValueNotSetException when the PDU carried no such TLV, so call hasUssdServiceOp
     * first; the same holds for the other three getters.
     */
    public byte getUssdServiceOp() throws ValueNotSetException {
        return ussdServiceOp.getValue();
    }

    public void setUssdServiceOp(byte value) {
        ussdServiceOp.setValue(value);
    }

    public boolean hasDestAddrSubunit() {
        return destAddrSubunit.hasValue();
    }

    public byte getDestAddrSubunit() throws ValueNotSetException {
        return destAddrSubunit.getValue();
    }

    public void setDestAddrSubunit(byte value) {
        destAddrSubunit.setValue(value);
    }

    public boolean hasMsValidity() {
        return msValidity.hasValue();
    }

    public byte getMsValidity() throws ValueNotSetException {
        return msValidity.getValue();
    }

    public void setMsValidity(byte value) {
        msValidity.setValue(value);
    }

    public boolean hasMsMsgWaitFacilities() {
        return msMsgWaitFacilities.hasValue();
    }

    public byte getMsMsgWaitFacilities() throws ValueNotSetException {
        return msMsgWaitFacilities.getValue();
    }

    public void setMsMsgWaitFacilities(byte value) {
        msMsgWaitFacilities.setValue(value);
    }
}
