/*
 * Extends the library's ALERT_NOTIFICATION so that this class reads and writes the body and the
 * ms_availability_status TLV. setBody and getBody handle the two addresses in wire order. The
 * constructor registers the TLV as optional, so the inherited parsing fills it when it is present.
 * ConnectorImpl adds an instance to the factory's prototype list, and received alerts are then
 * built as this class.
 */
package com.mimedex.smpp.pdu;

import org.smpp.Data;
import org.smpp.pdu.Address;
import org.smpp.pdu.PDUException;
import org.smpp.pdu.ValueNotSetException;
import org.smpp.pdu.tlv.TLVByte;
import org.smpp.util.ByteBuffer;
import org.smpp.util.NotEnoughDataInByteBufferException;
import org.smpp.util.TerminatingZeroNotFoundException;

/**
 * ALERT_NOTIFICATION with its body: source_addr, esme_addr and the ms_availability_status TLV.
 */
public class AlertNotification extends org.smpp.pdu.AlertNotification {
    /**
     * Both addresses start empty; setBody fills them from the received body.
     */
    private Address sourceAddr = new Address(Data.SM_DATA_ADDR_LEN);
    private Address smeAddr = new Address(Data.SM_DATA_ADDR_LEN);
    private TLVByte msAvailabilityStatus = new TLVByte(Data.OPT_PAR_MS_AVAIL_STAT);

    public AlertNotification() {
        // Registering lets the base PDU match a received tag to this field and encode the field
        // when it is set; without it hasMsAvailabilityStatus stays false.
        registerOptional(msAvailabilityStatus);
    }

    public void setBody(ByteBuffer buffer)
            throws NotEnoughDataInByteBufferException, TerminatingZeroNotFoundException, PDUException {
        // Order matters: source_addr comes before esme_addr in the body, and each setData consumes
        // its own bytes from the buffer. Swapping the two calls would swap the addresses.
        sourceAddr.setData(buffer);
        smeAddr.setData(buffer);
    }

    public ByteBuffer getBody() {
        // Writes the addresses in the same order that setBody reads them; the TLV is not part of
        // this buffer.
        ByteBuffer buffer = new ByteBuffer();
        buffer.appendBuffer(sourceAddr.getData());
        buffer.appendBuffer(smeAddr.getData());
        return buffer;
    }

    public Address getSourceAddr() {
        return sourceAddr;
    }

    public void setSourceAddr(Address sourceAddr) {
        this.sourceAddr = sourceAddr;
    }

    public Address getSmeAddr() {
        return smeAddr;
    }

    public void setSmeAddr(Address smeAddr) {
        this.smeAddr = smeAddr;
    }

    public boolean hasMsAvailabilityStatus() {
        return msAvailabilityStatus.hasValue();
    }

    public byte getMsAvailabilityStatus() throws ValueNotSetException {
        return msAvailabilityStatus.getValue();
    }

    public void setMsAvailabilityStatus(byte value) {
        msAvailabilityStatus.setValue(value);
    }
}
