package com.mimedex.smpp;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import org.smpp.charset.Gsm7BitCharsetProvider;

/**
 * GSM 03.38 default alphabet. The charset comes from OpenSMPP's provider itself, so it is found
 * whichever class loader loaded this class.
 */
public class GSM7CharSet {
    /**
     * CharsetProvider.charsetForName returns null for a name it does not know, so a missing
     * charset surfaces on each decode call instead of failing at class load.
     */
    private static final Charset charset = new Gsm7BitCharsetProvider().charsetForName("X-Gsm7Bit");

    /**
     * Decodes unpacked septets, one character (or escape) per byte.
     */
    public static String decode(byte[] data) throws UnsupportedEncodingException {
        if (charset == null)
            throw new UnsupportedEncodingException("X-Gsm7Bit");
        // Charset.decode replaces malformed or unmappable bytes instead of throwing.
        return charset.decode(ByteBuffer.wrap(data)).toString();
    }
}
