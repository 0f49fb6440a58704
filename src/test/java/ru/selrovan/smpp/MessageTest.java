/*
 * Checks Message on its own, without a connection. It covers how setMessageString chooses Latin-1
 * or UCS-2 storage and how getMessageString renders binary and unknown encodings. It also covers
 * how the user data header and its concatenation element are found only when esm_class 0x40 is
 * set, and that validating setters throw IllegalArgumentException and keep the previous value.
 */
package ru.selrovan.smpp;

import static org.junit.Assert.*;

import org.junit.Test;

public class MessageTest {

    /**
     * The ints are cast to bytes, so -1 becomes 0xFF, which lets tests write bytes above 127
     * without casts.
     */
    static Message message(int encoding, int esmClass, int... data) {
        Message msg = new Message();
        msg.setEsmClass((byte) esmClass);
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++)
            bytes[i] = (byte) data[i];
        msg.setMessage(bytes, encoding);
        return msg;
    }

    /**
     * Only IllegalArgumentException counts as a refusal; any other exception propagates and fails
     * the test.
     */
    static void assertRefused(Runnable setter) {
        try {
            setter.run();
            fail("accepted");
        } catch (IllegalArgumentException e) {
            // refused
        }
    }

    @Test
    public void textIsStoredAsLatin1OrUcs2AndReadByEncoding() throws Exception {
        // The message starts with header data under esm_class 0x40, and hasUDH is false once text
        // is set, so setMessageString replaces the header as well as the text.
        Message msg = message(Message.ENCODING_LATIN1, 0x40, 2, 0, 0, 'x');
        msg.setMessageString("caf\u00e9");
        assertFalse(msg.hasUDH());
        assertEquals(Message.ENCODING_LATIN1, msg.getEncoding());
        assertArrayEquals("caf\u00e9".getBytes("ISO8859-1"), msg.getMessage());
        msg.setMessageString("\u0416a");
        assertEquals(Message.ENCODING_UCS2, msg.getEncoding());
        assertArrayEquals(new byte[]{0x04, 0x16, 0, 'a'}, msg.getMessage());

        // Binary data is shown as lowercase hex pairs separated by spaces. Any other encoding
        // number, 5 here, is shown in hex after a prefix.
        assertEquals("Binary: 01 ff", message(Message.ENCODING_BINARY, 0, 1, -1).getMessageString());
        assertEquals("Custom encoding (0x5): 0a", message(5, 0, 10).getMessageString());
        assertEquals("", new Message().getMessageString());
        assertEquals("", new Message().toString());
    }

    @Test
    public void udhAndItsConcatenationElementAreRead() {
        // The leading 5 is the header length; getUdh returns the five header bytes without that
        // length byte, and the text starts after them.
        Message msg = message(Message.ENCODING_LATIN1, 0x40, 5, 0, 3, 9, 2, 1, 'a');
        assertEquals(5, msg.getUdhLength());
        assertArrayEquals(new byte[]{0, 3, 9, 2, 1}, msg.getUdh());
        assertEquals("a", msg.getMessageString());
        assertTrue(msg.hasConcatInfo());
        ConcatInfo info = msg.getConcatInfo();
        assertEquals(9, info.getReferenceNumber());
        assertEquals(2, info.getTotal());
        assertEquals(1, info.getSequenceNumber());

        // a port element first, then a 16-bit reference concatenation element
        info = message(Message.ENCODING_LATIN1, 0x40, 12, 5, 4, 0, 0, 0, 0, 8, 4, 0x12, 0x34, 3, 2, 'a').getConcatInfo();
        // The port element is skipped using its length byte, 4. The search then reaches element 8,
        // whose four bytes give reference 0x1234, total 3 and part 2.
        assertEquals(0x1234, info.getReferenceNumber());
        assertEquals(3, info.getTotal());
        assertEquals(2, info.getSequenceNumber());

        // A header holding only a port element yields no concatenation info and a null
        // getConcatInfo.
        msg = message(Message.ENCODING_LATIN1, 0x40, 6, 5, 4, 0, 0, 0, 0, 'a');
        assertFalse(msg.hasConcatInfo());
        assertNull(msg.getConcatInfo());
        // The same bytes without the 0x40 flag are not parsed as a header, so the length is 0 and
        // the whole payload is text.
        msg = message(Message.ENCODING_LATIN1, 0, 5, 0, 3, 9, 2, 1, 'a');
        assertEquals(0, msg.getUdhLength());
        assertNull(msg.getConcatInfo());
    }

    @Test
    public void validatingSettersRefuseValuesOutsideTheirTables() {
        final Message msg = new Message();
        // Values taken from the CBB_TLVs.CHARGE table are accepted; 9 is not among them.
        msg.setChargingType(CBB_TLVs.CHARGE[1]);
        assertEquals(CBB_TLVs.CHARGE[1], msg.getChargingType());
        assertRefused(() -> msg.setChargingType((byte) 9));
        assertRefused(() -> msg.setMessageTransportType((byte) 0));
        assertRefused(() -> msg.setExpectedMessageTransportType((byte) 0));
        // Content types are trimmed before they are stored, so whitespace alone is refused, and so
        // is null.
        msg.setMessageContentType(" text ");
        assertEquals("text", msg.getMessageContentType());
        assertRefused(() -> msg.setMessageContentType(" "));
        assertRefused(() -> msg.setExpectedMessageContentType(null));
        assertRefused(() -> msg.setSdpResponseType((byte) 7));
        assertRefused(() -> msg.setDialogDirective((byte) -1));
        // The length of LifeComUA_TLVs.values is one past that table's last index, and it is
        // refused.
        assertRefused(() -> msg.setLifeChargingId((byte) LifeComUA_TLVs.values.length));
        // Both 256 and -1, values just outside one byte, are refused.
        assertRefused(() -> msg.setSarTotalSegments((short) 256));
        assertRefused(() -> msg.setSarSegmentSeqnum((short) -1));
        // After all the refusals, the earlier charging type remains and none of the refused
        // options report as set.
        assertEquals(CBB_TLVs.CHARGE[1], msg.getChargingType());
        assertFalse(msg.hasSdpResponseType() || msg.hasDialogDirective() || msg.hasLifeChargingId());
    }
}
