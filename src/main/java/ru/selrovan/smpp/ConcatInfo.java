package ru.selrovan.smpp;

/**
 * Concatenation element of a UDH: reference number, total parts and this part's sequence number.
 */
public class ConcatInfo {
    private int referenceNumber;
    private int total;
    private int sequenceNumber;

    public ConcatInfo(int referenceNumber, int total, int sequenceNumber) {
        this.referenceNumber = referenceNumber;
        this.total = total;
        this.sequenceNumber = sequenceNumber;
    }

    /**
     * Walks the information elements in data[offset..offset+length) and reads the first one with
     * identifier 0x00 (8-bit reference) or 0x08 (16-bit reference); null when there is none.
     */
    public static ConcatInfo parse(byte[] data, int offset, int length) {
        int i = offset;
        while (i < offset + length) {
            // Each element is identifier, length, then length bytes, so the next one starts 2+len
            // further on.
            int len = data[i + 1] & 0xFF;
            if (data[i] == 0x00)
                return new ConcatInfo(data[i + 2] & 0xFF, data[i + 3] & 0xFF, data[i + 4] & 0xFF);
            if (data[i] == 0x08)
                return new ConcatInfo(((data[i + 2] & 0xFF) << 8) | (data[i + 3] & 0xFF), data[i + 4] & 0xFF, data[i + 5] & 0xFF);
            i += 2 + len;
        }
        return null;
    }

    public int getReferenceNumber() {
        return referenceNumber;
    }

    public int getTotal() {
        return total;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }
}
