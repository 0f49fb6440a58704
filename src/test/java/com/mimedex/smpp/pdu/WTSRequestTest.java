/*
 * Checks that WTSAAck keeps its error code and request reference across a body round trip made
 * with getBody and setBody, and across its copy constructor. It also checks that a body assembled
 * by hand, with the reference placed before the error code, still yields both values.
 */
package com.mimedex.smpp.pdu;

import static org.junit.Assert.*;

import org.junit.Test;
import org.smpp.util.ByteBuffer;

public class WTSRequestTest {

    @Test
    public void ackErrorCodeAndReferenceSurviveBodyRoundTrip() throws Exception {
        WTSAAck ack = new WTSAAck();
        ack.setErrorCode(0x1234);
        ack.setRequestReference("REF-1");
        WTSAAck read = new WTSAAck();
        read.setBody(ack.getBody());
        assertEquals(0x1234, read.getErrorCode());
        assertEquals("REF-1", read.getRequestReference());

        // The copy is made from the instance that was read, and that instance's reference is
        // checked again afterwards, so copying must leave the source's reference in place.
        WTSAAck copy = new WTSAAck(read);
        assertEquals(66049, copy.getCommandId());
        assertEquals("REF-1", copy.getRequestReference());
        assertEquals("REF-1", read.getRequestReference());
    }

    @Test
    public void otherApduStartReadsReferenceBeforeUserData() throws Exception {
        // The body is appended piece by piece rather than taken from getBody. The asserts tie the
        // three bytes after 0x160B to the request reference "R-2" and the four-byte int after
        // 0x160C to the error code 77.
        ByteBuffer body = new ByteBuffer();
        body.appendInt(0);
        body.appendBuffer(new ByteBuffer(new byte[]{1, 0, 2, 1, 0, 4}));
        body.appendInt(0x80000001);
        body.appendInt(1);
        body.appendShort((short) 0x17);
        body.appendShort((short) 4);
        body.appendShort((short) 0x160B);
        body.appendShort((short) 3);
        body.appendBuffer(new ByteBuffer("R-2".getBytes()));
        body.appendShort((short) 0x160C);
        body.appendShort((short) 4);
        body.appendInt(77);
        WTSAAck read = new WTSAAck();
        read.setBody(body);
        assertEquals(77, read.getErrorCode());
        assertEquals("R-2", read.getRequestReference());
    }
}
