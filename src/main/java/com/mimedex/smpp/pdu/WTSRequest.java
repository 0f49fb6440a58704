package com.mimedex.smpp.pdu;

import org.smpp.pdu.PDUException;
import org.smpp.pdu.Request;
import org.smpp.pdu.Response;
import org.smpp.pdu.ValueNotSetException;
import org.smpp.pdu.tlv.TLVException;
import org.smpp.pdu.tlv.TLVOctets;
import org.smpp.util.ByteBuffer;
import org.smpp.util.NotEnoughDataInByteBufferException;
import org.smpp.util.TerminatingZeroNotFoundException;

/**
 * Request carrying a fixed binary header followed by two octet TLVs, tags 0x160C for user data and
 * 0x160B for the request reference.
 */
public class WTSRequest extends Request {
    private int rfu0 = 0;
    private byte protocolVersion = 1;
    private byte rfu1 = 0;
    private byte packetType = 2;
    private byte packetVersion = 1;
    private byte rfu2 = 0;
    private byte ssn = 4;
    private int operationCode;
    private int flags = 1;

    private static short APDU_START = 0x16;
    private short apduStart = APDU_START;
    private TLVOctets requestReference = new TLVOctets((short) 0x160B);
    private TLVOctets userData = new TLVOctets((short) 0x160C);

    /**
     * Returns an instance of a response object for the request. If no response
     * is allowed for the request, null is returned.
     * <p/>
     * Used only in the request objects.
     */
    protected Response createResponse() {
        return null;
    }

    /**
     * @param commandId operation code of the request
     */
    protected WTSRequest(int commandId) {
        // Every instance gets command id 66049 (0x10201); the argument sets only operationCode.
        super(66049);
        operationCode = commandId;
    }

    /**
     * Copies header fields and both TLVs, then lets the subclass decode the copied user data. The
     * copy gets command id 66049 (0x10201) too.
     */
    protected WTSRequest(WTSRequest request) {
        super(66049);
        this.rfu0 = request.rfu0;
        this.rfu1 = request.rfu1;
        this.rfu2 = request.rfu2;
        this.protocolVersion = request.protocolVersion;
        this.packetType = request.packetType;
        this.packetVersion = request.packetVersion;
        this.ssn = request.ssn;
        this.operationCode = request.operationCode;
        this.flags = request.flags;
        try {
            // A reference that was never set is not copied. The value is copied through a new
            // buffer, as setValue empties the buffer it is given.
            if (request.requestReference.hasValue())
                requestReference.setValue(new ByteBuffer(request.requestReference.getValue().getBuffer()));
            userData.setValue(request.userData.getValue());
            // Runs during construction, before subclass field initialisers, so a subclass override
            // sees its fields still at their defaults.
            translateUserData(userData.getValue());
        } catch (ValueNotSetException e) {
            e.printStackTrace();
        } catch (TLVException e) {
            e.printStackTrace();
        } catch (NotEnoughDataInByteBufferException e) {
            e.printStackTrace();
        }

    }


    /**
     * Creates an instance with command id 66049 (0x10201).
     */
    public WTSRequest() {
        super(66049);
    }

    /**
     * Sets the header fields, the user data and the request reference of the
     * PDU body with the values taken from the byte buffer. The order of the
     * two TLVs depends on the apdu start value.
     *
     * @param buffer
     * @throws NotEnoughDataInByteBufferException
     * @throws TerminatingZeroNotFoundException
     * @throws org.smpp.pdu.PDUException
     */
    public void setBody(ByteBuffer buffer)
            throws NotEnoughDataInByteBufferException, TerminatingZeroNotFoundException, PDUException {

        this.rfu0 = buffer.removeInt();
        this.protocolVersion = buffer.removeByte();
        this.rfu1 = buffer.removeByte();
        this.packetType = buffer.removeByte();
        this.packetVersion = buffer.removeByte();
        this.rfu2 = buffer.removeByte();
        this.ssn = buffer.removeByte();
        this.operationCode = buffer.removeInt();
        this.flags = buffer.removeInt();
        // When apduStart equals 0x16, user data comes before the request reference; any other
        // value reverses them.
        this.apduStart = buffer.removeShort();
        // Each TLV carries its own length, so the APDU length is read only to advance the buffer.
        buffer.removeShort(); // apduLength we can ignore
        if (this.apduStart == APDU_START) {
            userData.setData(buffer);
            requestReference.setData(buffer);
        } else {
            requestReference.setData(buffer);
            userData.setData(buffer);
        }

        // Subclasses decode typed fields from the raw user data after both TLVs are read.
        translateUserData(userData.getValue());
    }

    /**
     * Hook for subclasses; the base class keeps the user data only as raw octets.
     */
    protected void translateUserData(ByteBuffer userData) throws TLVException, NotEnoughDataInByteBufferException {
    }

    /**
     * Subclasses override this to build the user data from their own fields.
     */
    protected ByteBuffer getUserData() throws ValueNotSetException {
        return userData.getValue();
    }

    /**
     * Returns a byte array of the PDU body - <i>rfu0</i>,
     * <i>protocolVersion</i>, <i>rfu1</i>, <i>packetType</i>,
     * <i>packetVersion</i>, <i>rfu2</i>, <i>ssn</i>, <i>operationCode</i>,
     * <i>flags</i>, <i>apdu_start</i>, <i>apdu_length</i>,
     * <i>user_data</i> and <i>request_reference</i>
     *
     * @return byte array of the body
     * @throws ValueNotSetException
     * @see org.smpp.pdu.tlv.TLVOctets
     */
    public ByteBuffer getBody() throws ValueNotSetException {
        ByteBuffer buffer = new ByteBuffer();
        // Refreshed before writing so a subclass's typed fields are reflected in the bytes sent.
        userData.setValue(getUserData());
        buffer.appendInt(rfu0);
        buffer.appendByte(protocolVersion);
        buffer.appendByte(rfu1);
        buffer.appendByte(packetType);
        buffer.appendByte(packetVersion);
        buffer.appendByte(rfu2);
        buffer.appendByte(ssn);
        buffer.appendInt(operationCode);
        buffer.appendInt(flags);
        buffer.appendShort(apduStart);
        // The APDU length written is only the user data value length, not the request reference.
        buffer.appendShort((short) userData.getLength());
        // The TLVs are written in the order that apduStart gives, as setBody reads them.
        if (apduStart == APDU_START) {
            buffer.appendBuffer(userData.getData());
            buffer.appendBuffer(requestReference.getData());
        } else {
            buffer.appendBuffer(requestReference.getData());
            buffer.appendBuffer(userData.getData());
        }
        return buffer;
    }

    /**
     * Returns the operation_code field.
     *
     * @return operation_code field.
     */
    public long getOperationCode() {
        return operationCode;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getFlags() {
        return flags;
    }

    public long getRfu0() {
        return rfu0;
    }

    /**
     * Sets the RFU field with the value provided.
     *
     * @param rfu0
     */
    public void setRfu0(long rfu0) {
        // Negative values are rejected; values up to 0xFFFFFFFF are stored as a wrapped int.
        if (rfu0 >= 0) {
            this.rfu0 = (int) rfu0;
        } else {
            throw new IllegalArgumentException();
        }
    }

    public short getProtocolVersion() {
        return protocolVersion;
    }

    /**
     * Sets the protocol_version  field with the value
     * provided.
     *
     * @param protocolVersion
     */
    public void setProtocolVersion(short protocolVersion) {
        // Values 128..254 are stored as negative bytes, and the getter returns them negative.
        if (protocolVersion >= 0 && protocolVersion <= 254) {
            this.protocolVersion = (byte) protocolVersion;
        } else {
            throw new IllegalArgumentException();
        }
    }

    public short getRfu1() {
        return rfu1;
    }

    /**
     * Sets the RFU field with the value provided.
     *
     * @param rfu1
     */
    public void setRfu1(short rfu1) {
        // This bound excludes 254, unlike the other byte setters.
        if (rfu1 >= 0 && rfu1 < 254) {
            this.rfu1 = (byte) rfu1;
        } else {
            throw new IllegalArgumentException();
        }
    }

    public short getPacketType() {
        return packetType;
    }

    public void setPacketType(short packetType) {
        if (packetType >= 0 && packetType <= 254) {
            this.packetType = (byte) packetType;
        } else {
            throw new IllegalArgumentException();
        }
    }

    public short getPacketVersion() {
        return packetVersion;
    }

    /**
     * Sets the packet_version  field with the value
     * provided.
     *
     * @param packetVersion
     */
    public void setPacketVersion(short packetVersion) {
        if (packetVersion >= 0 && packetVersion <= 254) {
            this.packetVersion = (byte) packetVersion;
        } else {
            throw new IllegalArgumentException();
        }
    }

    public short getRfu2() {
        return rfu2;
    }

    public void setRfu2(short rfu2) {
        if (rfu2 >= 0 && rfu2 <= 254) {
            this.rfu2 = (byte) rfu2;
        } else {
            throw new IllegalArgumentException();
        }
    }

    public byte getSsn() {
        return ssn;
    }

    public void setSsn(byte ssn) {
        this.ssn = ssn;
    }

    public String getRequestReference() {
        try {
            // Uses the platform default charset, as setRequestReference does.
            return new String(requestReference.getValue().getBuffer());
        } catch (ValueNotSetException e) {
            return null;
        }

    }

    public void setRequestReference(String refNum) {
        // A null reference leaves the current value untouched.
        if (refNum != null) {
            ByteBuffer buffer = new ByteBuffer(refNum.getBytes());
            requestReference.setValue(buffer);
        }
    }


}
