/*
 * Acknowledgement PDU whose user data is one 4-byte error code. The no-argument constructor uses
 * operation code 0x80000001 with error code 0. The copy constructor rebuilds an ack from a decoded
 * WTSRequest: the superclass copies header and TLVs, then calls translateUserData to read the
 * code. When the body is written, WTSRequest calls getUserData, which encodes the code.
 */
package com.mimedex.smpp.pdu;

import org.smpp.pdu.Response;
import org.smpp.pdu.ValueNotSetException;
import org.smpp.pdu.tlv.TLVException;
import org.smpp.util.ByteBuffer;
import org.smpp.util.NotEnoughDataInByteBufferException;

public class WTSAAck extends WTSRequest {

    private int errorCode;

    public WTSAAck() {
        super(0x80000001);
        errorCode = 0;
    }

    public WTSAAck(WTSRequest request) {
        // errorCode has no initializer, so the value translateUserData sets during the super
        // constructor is kept.
        super(request);

    }

    /* (non-Javadoc)
     * @see com.mimedex.smpp.pdu.WTSRequest#getUserData()
     */
    @Override
    protected ByteBuffer getUserData() throws ValueNotSetException {
        ByteBuffer buffer = new ByteBuffer();
        buffer.appendInt(errorCode);
        return buffer;
    }


    @Override
    protected Response createResponse() {
        // An ack has no response PDU.
        return null;
    }

    public long getErrorCode() {
        // The int is sign-extended, so a code with its top bit set comes back negative.
        return errorCode;
    }

    public void setErrorCode(long errorCode) {
        // Values outside int range are truncated, e.g. 0x100000005L is stored as 5.
        this.errorCode = (int) errorCode;
    }

    /* (non-Javadoc)
     * @see com.mimedex.smpp.pdu.WTSRequest#translateUserData(org.smpp.util.ByteBuffer)
     */
    @Override
    protected void translateUserData(ByteBuffer userData) throws TLVException, NotEnoughDataInByteBufferException {
        // Null user data leaves the current code; fewer than 4 bytes throws
        // NotEnoughDataInByteBufferException.
        if (userData != null) {
            this.errorCode = userData.removeInt();
        }
    }

}
