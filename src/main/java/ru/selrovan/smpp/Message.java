/*
 * Holds one SMPP short message on top of AbstractPDU: its addresses, schedule and validity dates,
 * receipt flags, raw payload bytes with their data-coding value, and a large set of optional TLV
 * values. The full constructor can split a routing prefix and a "#transaction id" off the
 * addresses before storing them. When bit 0x40 of esmClass is set, the payload starts with a user
 * data header whose first byte is its length. getTextData, getUdh, hasConcatInfo and getConcatInfo
 * all read that layout, and setMessageString clears the bit when it replaces the text. Most
 * optional fields use -1 or null to mean absent, which their has* methods test, and several
 * setters accept only listed values and throw IllegalArgumentException otherwise.
 */
package ru.selrovan.smpp;

import com.mimedex.smpp.GSM7CharSet;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.TimeZone;

import org.apache.log4j.Category;

/**
 * Constants used here without a qualifier, such as CHARGE, TT and RESPONSES, are resolved through
 * the supertypes, and the setters below check their input against them.
 */
public class Message extends AbstractPDU
        implements CBB_TLVs, SDP_TLVs, InKor_TLVs, PORTAL_TLVs, LifeComUA_TLVs, Routing_TLVs {
    private static final Category logger = Category.getInstance(Message.class);

    /**
     * Lookup table for toString: the index is a 4-bit nibble (0 to 15) and the result is its
     * uppercase hex digit.
     */
    private static final String hex = "0123456789ABCDEF";
    /**
     * Read by getEncodingString at encoding & 0xF, so slot 0 is ENCODING_7BIT, slot 3 is LATIN1
     * and slot 8 is UCS2, and every other slot, including 4, gives "BINARY". For example, 0x18
     * masks to 8 and gives "UTF-16".
     */
    public static String[] encodingString =
            {"GSM7", "BINARY", "BINARY", "ISO8859_1", "BINARY", "BINARY", "BINARY", "BINARY", "UTF-16", "BINARY", "BINARY", "BINARY", "BINARY", "BINARY", "BINARY", "BINARY"};

    /**
     * These codes match both the indices of encodingString and the switch cases in
     * getMessageString.
     */
    public static final int ENCODING_7BIT = 0;
    public static final int ENCODING_LATIN1 = 3;
    public static final int ENCODING_BINARY = 4;
    public static final int ENCODING_UCS2 = 8;

    /**
     * The MC receipt choice uses the low two bits, the SME acknowledgement uses bits 2 and 3, and
     * the intermediate flag uses bit 4. Because the bits don't overlap, they can be ORed into one
     * byte for setReceiptRequested. For example, RCPT_MC_FINAL_ALL | RCPT_SME_DELIVERY_ACK gives
     * 0x05.
     */
    public static final byte RCPT_MC_NO_REPORT = 0;
    public static final byte RCPT_MC_FINAL_ALL = 1;
    public static final byte RCPT_MC_FINAL_ERROR = 2;
    public static final byte RCPT_MC_RESERVED = 3;

    public static final byte RCPT_SME_NO_ACK = (byte) (0 << 2);
    public static final byte RCPT_SME_DELIVERY_ACK = (byte) (1 << 2);
    public static final byte RCPT_SME_MANUAL_ACK = (byte) (2 << 2);
    public static final byte RCPT_SME_DELIVERY_MANUAL_ACK = (byte) (3 << 2);

    public static final byte RCPT_NO_INTERMEDIATE_NOTIFY = (byte) (0 << 4);
    public static final byte RCPT_INTERMEDIATE_NOTIFY = (byte) (1 << 4);

    /**
     * Values with 0x10 set are the response or confirmation codes that pair with the request or
     * indication sharing the same low nibble.
     */
    public static final int USSD_OP_PROC_SS_DATA_IND = 0x00;
    public static final int USSD_OP_PROC_SS_DATA_RESP = 0x10;
    public static final int USSD_OP_PROC_SS_REQ_IND = 0x01;
    public static final int USSD_OP_PROC_SS_REQ_RESP = 0x11;

    public static final int USSD_OP_SS_REQUEST_REQ = 0x02;
    public static final int USSD_OP_SS_REQUEST_CONF = 0x12;
    public static final int USSD_OP_SS_NOTIFY_REQ = 0x03;
    public static final int USSD_OP_SS_NOTIFY_CONF = 0x13;

    /**
     * NOTSET (-1) is the sentinel that hasMessageState tests. The other values are the states that
     * can be carried.
     */
    public static final byte MSG_STATE_NOTSET = (byte) -1;
    public static final byte MSG_STATE_ENROUTE = (byte) 1;
    public static final byte MSG_STATE_DELIVERED = (byte) 2;
    public static final byte MSG_STATE_EXPIRED = (byte) 3;
    public static final byte MSG_STATE_DELETED = (byte) 4;
    public static final byte MSG_STATE_UNDELIVERABLE = (byte) 5;
    public static final byte MSG_STATE_ACCEPTED = (byte) 6;
    public static final byte MSG_STATE_UNKNOWN = (byte) 7;
    public static final byte MSG_STATE_REJECTED = (byte) 8;

    /**
     * Values stored in transactionIdPlace, which holds -1 when no id was parsed.
     */
    protected static final int TRID_IN_DEST_ADDRESS = 1;
    protected static final int TRID_IN_SOURCE_ADDRESS = 2;


    /**
     * Starts as 7-bit. setMessageString switches it to LATIN1 or UCS2, and setMessage or the full
     * constructor can store any code.
     */
    private int encoding = ENCODING_7BIT;
    /**
     * The parse methods set transactionId and transactionIdPlace together, but the public setters
     * change each one independently.
     */
    private String transactionId = null;
    private int transactionIdPlace = -1;
    private String addressPrefix = null;
    private boolean forceMessagePayload = false;
    private String serviceType = "";
    private boolean isReceipt;
    private String sourceAddress;
    private String destinationAddress;
    private Date scheduleDeliveryTime;
    private Date validityPeriod;
    private byte receiptRequested;
    private boolean replaceIfPresent;
    /**
     * When hasUDH is true, byte 0 is the header length n, bytes 1..n are the header and the rest
     * is text. Otherwise the whole array is text.
     */
    private byte[] message;
    private String receiptedMessageId;
    /**
     * This and the following fields start at -1 or null to mean the parameter is absent, and each
     * has* method tests for that sentinel.
     */
    private int ussdServiceOp = -1;
    private int userMessageReference = -1;
    private int protocolId = -1;
    private byte messageState = MSG_STATE_NOTSET;
    private byte esmClass = (byte) 0;
    private short sourcePort = -1;
    private short destinationPort = -1;
    private int destAddrSubunit = -1;
    private int msValidity = -1;
    private int msMsgWaitFacilities = -1;
    private int itsSessionInfo = -1;
    /**
     * hasSarTotalSegments and hasSarSegmentSeqnum test > -1, so any negative value reads as
     * absent. Their setters accept only 0..255. hasSarMsgRefNum tests != -1 and its setter has no
     * range check.
     */
    private short sarMsgRefNum = -1;
    private short sarTotalSegments = -1;
    private short sarSegmentSeqnum = -1;
    /**
     * hasUserResponseCode tests > -1, so any negative byte value reads as absent.
     */
    private byte userResponseCode = (byte) -1;
    private byte[] networkErrorCode = null;
    private byte chargingType = (byte) -1;
    private byte messageTransportType = (byte) -1;
    private String messageContentType = null;
    private byte expectedMessageTransportType = (byte) -1;
    private String expectedMessageContentType = null;
    private byte dialogDirective = (byte) -1;
    private byte sdpResponseType = (byte) -1;
    private String deliverRoute = null;
    private byte lifeChargingId = -1;
    private String imsi = null;
    private String mscAddress = null;
    private String sccpOriginatingAddress = null;
    private String sccpDestinationAddress = null;
    private byte codeset = -1;
    private byte msAvailabilityStatus = -1;
    private String userId = null;
    private String serviceName = null;
    /**
     * The WTS fields default to 0, or null for the request reference, and have no has* methods.
     */
    private int wtsOperationCode = 0;
    private String wtsRequestReference;
    private int wtsErrorStatus = 0;
    private long errorCode = 0;
    /**
     * Taken from the JVM default zone when the object is created, not when it is used.
     */
    private TimeZone timeZone = TimeZone.getDefault();
    private int loadWarningLevel = -1;
    private byte setDpf = -1;


    /**
     * Every field keeps its default, so both addresses and the payload start as null.
     */
    public Message() {
    }

    /**
     * Stores the addresses exactly as given, with no prefix or "#" parsing. The encoding stays
     * 7-bit and the payload stays null.
     */
    public Message(int type, int seq, int status, String connectionName, String operatorName, String sourceAddress,
                   String destinationAddress) {
        super(type, seq, status);
        setConnectionName(connectionName);
        setOperatorName(operatorName);
        this.destinationAddress = destinationAddress;
        this.sourceAddress = sourceAddress;
    }

    /**
     * With parseAddresses true, both addresses must be non-null because they are trimmed. The
     * payload array is kept by reference, unlike setMessage, which copies it.
     */
    public Message(int type, int seq, int status, String connectionName, String operatorName, String sourceAddress,
                   String destinationAddress, int encoding, byte[] message, boolean parseAddresses) {
        super(type, seq, status);
        setConnectionName(connectionName);
        setOperatorName(operatorName);
        this.encoding = encoding;
        if (parseAddresses) {
            // The destination is parsed before the source, so a "#id" on the source replaces one
            // taken from the destination, and parseSourceAddress warns when that happens.
            parseDestinationAddress(destinationAddress.trim());
            parseSourceAddress(sourceAddress.trim());
        } else {
            this.destinationAddress = destinationAddress;
            this.sourceAddress = sourceAddress;
        }
        this.message = message;
    }

    /**
     * Splits an optional routing prefix (".x.y." or "+") and an optional "#transactionId" suffix
     * off the destination address.
     */
    private void parseDestinationAddress(String destinationAddress) {
        String newDestinationAddress = destinationAddress;
        if (logger.isDebugEnabled())
            logger.debug("Parse dest_address: " + newDestinationAddress);
        // A leading "." takes a fixed five characters as the prefix. For example,
        // ".1.1.79001234567" gives prefix ".1.1." and address "79001234567". A string shorter than
        // five characters throws StringIndexOutOfBoundsException.
        if (destinationAddress.startsWith(".")) {
            addressPrefix = destinationAddress.substring(0, 5);
            newDestinationAddress = destinationAddress.substring(5);
        } else if (newDestinationAddress.startsWith("+")) {
            addressPrefix = ".1.1.";
            newDestinationAddress = destinationAddress.substring(1);
        } else {
            addressPrefix = null;
        }
        // Only the first '#' counts. "7900#abc" gives address "7900", id "abc" and place
        // TRID_IN_DEST_ADDRESS.
        int pos = newDestinationAddress.indexOf('#');
        if (pos != -1) {
            // A trailing '#', as in "7900#", clears any id but still cuts the address at the '#'.
            if (pos != newDestinationAddress.length() - 1) {
                transactionId = newDestinationAddress.substring(pos + 1);
                transactionIdPlace = TRID_IN_DEST_ADDRESS;
            } else {
                transactionId = null;
                transactionIdPlace = -1;
            }
            newDestinationAddress = newDestinationAddress.substring(0, pos);
        }
        this.destinationAddress = newDestinationAddress;
        if (logger.isDebugEnabled())
            logger.debug("Parsed: addressPrefix: " + addressPrefix + "; destinationAddress: " + this.destinationAddress
                    + "; transactionId: " + transactionId + "; trPlace: " + transactionIdPlace);
    }

    /**
     * Splits an optional "#transactionId" suffix off the source address.
     */
    private void parseSourceAddress(String sourceAddress) {
        if (logger.isDebugEnabled())
            logger.debug("Parse source_address: " + sourceAddress);
        // Uses the same '#' rule as the destination: "1234#xyz" gives address "1234" and id "xyz".
        int pos = sourceAddress.indexOf('#');
        if (pos != -1) {
            if (pos != sourceAddress.length() - 1) {
                if (hasTransactionId())
                    logger.warn("Transaction ID " + transactionId + " replaced!");
                transactionId = sourceAddress.substring(pos + 1);
                // This overwrites an id already taken from the destination.
                transactionIdPlace = TRID_IN_SOURCE_ADDRESS;
            } else {
                // A trailing '#' on the source clears an id that the destination supplied earlier.
                transactionId = null;
                transactionIdPlace = -1;
            }
            this.sourceAddress = sourceAddress.substring(0, pos);
        } else {
            this.sourceAddress = sourceAddress;
        }
        if (logger.isDebugEnabled())
            logger.debug("Parsed: sourceAddress: " + this.sourceAddress + "; transactionId: " + transactionId);
    }


    public void setConnectionName(String name) {
        super.setConnectionName(name);
    }

    public void setOperatorName(String name) {
        super.setOperatorName(name);
    }


    public boolean hasAddressPrefix() {
        return addressPrefix != null;
    }

    public String getAddressPrefix() {
        return addressPrefix;
    }

    public void setAddressPrefix(String addressPrefix) {
        this.addressPrefix = addressPrefix;
    }

    public boolean isReceipt() {
        return isReceipt;
    }

    public void setReceipt(boolean receipt) {
        isReceipt = receipt;
    }

    public String getSourceAddress() {
        return sourceAddress;
    }

    public void setSourceAddress(String sourceAddress) {
        this.sourceAddress = sourceAddress;
    }

    public String getDestinationAddress() {
        return destinationAddress;
    }

    public void setDestinationAddress(String destinationAddress) {
        this.destinationAddress = destinationAddress;
    }

    public boolean hasScheduleDeliveryTime() {
        return scheduleDeliveryTime != null;
    }

    public Date getScheduleDeliveryTime() {
        return scheduleDeliveryTime;
    }

    public void setScheduleDeliveryTime(Date scheduleDeliveryTime) {
        this.scheduleDeliveryTime = scheduleDeliveryTime;
    }

    public boolean hasValidityPeriod() {
        return validityPeriod != null;
    }

    public Date getValidityPeriod() {
        return validityPeriod;
    }

    public void setValidityPeriod(Date validityPeriod) {
        this.validityPeriod = validityPeriod;
    }

    public byte getReceiptRequested() {
        return receiptRequested;
    }

    public void setReceiptRequested(byte receiptRequested) {
        this.receiptRequested = receiptRequested;
    }

    public boolean isReplaceIfPresent() {
        return replaceIfPresent;
    }

    public void setReplaceIfPresent(boolean replaceIfPresent) {
        this.replaceIfPresent = replaceIfPresent;
    }

    public byte[] getMessage() {
        return message;
    }

    /**
     * Decodes only the text part, with any UDH removed, according to encoding. A null payload or
     * empty text gives "". Binary or unknown codes give a hex dump, for example encoding 5 gives
     * "Custom encoding (0x5): 0a ff".
     */
    public String getMessageString() {
        if (message == null) return "";

        try {
            byte[] data = getTextData();
            if (data.length <= 0) return "";
            switch (encoding) {
                case ENCODING_7BIT:
                    // GSM7CharSet.decode can throw UnsupportedEncodingException. The catch below
                    // handles this and any failed charset lookup by retrying the text as GSM7, and
                    // returns "" if that also fails.
                    return GSM7CharSet.decode(data);
                case ENCODING_LATIN1:
                    return new String(data, "ISO8859-1");
                case ENCODING_UCS2:
                    return new String(data, "UTF-16BE");
                case ENCODING_BINARY:
                    // dumpBuffer puts a space before each byte, so {0x0A, 0xFF} gives "Binary: 0a
                    // ff".
                    return "Binary:" + dumpBuffer(data);
                default:
                    return "Custom encoding (0x" + Integer.toHexString(encoding) + "):" + dumpBuffer(data);
            }
        } catch (UnsupportedEncodingException e) {

            logger.error("Unsupported encoding: " + e + " using 7Bit");
            try {
                return GSM7CharSet.decode(getTextData());
            } catch (UnsupportedEncodingException e1) {
                logger.error("", e1);
            }
            return "";
        }
    }

    /**
     * Skips the length byte and then udhlen header bytes. For example, {0x05, five header bytes,
     * 'H', 'i'} returns the 2 text bytes. Without a UDH, or on error, it returns the stored array
     * itself rather than a copy.
     */
    public byte[] getTextData() {
        try {
            if (hasUDH()) {
                final int udhlen = getUdhLength();
                // This check passes when udhlen equals message.length, but the array size then
                // becomes -1. The resulting NegativeArraySizeException is caught below and the
                // whole array is returned.
                if (udhlen > message.length) {
                    logger.warn("UDH len " + udhlen + " > message len " + message.length);
                    return message;
                }
                byte[] data = new byte[message.length - udhlen - 1];
                System.arraycopy(message, udhlen + 1, data, 0, message.length - udhlen - 1);
                return data;
            } else {
                return message;
            }
        } catch (Throwable e) {
            logger.warn("Invalid udh in: " + dumpBuffer(message), e);
            return message;
        }
    }

    /**
     * Picks Latin-1 unless some char is above 255, and never picks GSM7. "café" becomes 4 Latin-1
     * bytes, while text containing any char above 255 becomes UCS2 at two bytes per char.
     */
    public void setMessageString(String msgString) {
        // The new text carries no header, so the UDHI bit is cleared first. The XOR only runs when
        // the bit is set, so it always turns the bit off.
        if (hasUDH()) {
            if (logger.isInfoEnabled())
                logger.info("Reset UDH indicator.");
            esmClass ^= 0x40; // sm_mc_indicator - UDHI
        }
        // A null string clears the payload and resets encoding to 7-bit. The UDHI bit has already
        // been cleared above.
        if (msgString == null) {
            logger.warn("Message: set null msg string ");
            message = null;
            encoding = ENCODING_7BIT;
            return;
        }
        StringBuffer sb = null;
        if (logger.isDebugEnabled()) {
            sb = new StringBuffer(512);
            for (int i = 0; i < msgString.length(); i++) {
                sb.append(' ').append(Integer.toHexString(msgString.charAt(i)));
            }
        }

        boolean should_UCS2 = false;

        // Stops at the first char above 255. One such char is enough to force UCS2 for the whole
        // string.
        for (int i = 0; i < msgString.length(); i++) {
            if (msgString.charAt(i) > 255) {
                should_UCS2 = true;
                break;
            }
        }

        if (should_UCS2) {
            try {
                // UTF-16BE writes no byte-order mark, so the bytes are exactly two per char,
                // big-endian.
                message = msgString.getBytes("UTF-16BE");
                encoding = ENCODING_UCS2;
            } catch (UnsupportedEncodingException e) {
                logger.fatal("System doesn't support unicode :-)", e);
                System.exit(0);
            }
        } else {
            try {
                message = msgString.getBytes("ISO8859-1");
                encoding = ENCODING_LATIN1;
            } catch (UnsupportedEncodingException e) {
                logger.fatal("System doesn't support ISO8859-1 :-)", e);
                System.exit(0);
            }
        }
    }

    /**
     * Copies msg, so later changes to the caller's array don't affect this message. esmClass is
     * left alone, so if msg starts with a header the caller must set UDHI. A null msg throws
     * NullPointerException.
     */
    public void setMessage(byte[] msg, int enc) {
        message = new byte[msg.length];
        System.arraycopy(msg, 0, message, 0, msg.length);
        encoding = enc;
    }

    public int getEncoding() {
        return encoding;
    }


    public String getReceiptedMessageId() {
        return receiptedMessageId;
    }

    public void setReceiptedMessageId(String receiptedMessageId) {
        this.receiptedMessageId = receiptedMessageId;
    }

    /**
     * Renders the raw payload, including any UDH, as uppercase hex with two digits per byte, e.g.
     * {0x0A, 0xFF} gives "0AFF". A message without payload gives an empty string.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(512);
        for (int i = 0; message != null && i < message.length; i++) {
            sb.append(hex.charAt((message[i]>>4) & 0x0F)).append(hex.charAt(message[i] & 0x0F));
        }
        return sb.toString();
    }

    /**
     * Masking with 0xF keeps the index in 0..15, so any int value picks one of the 16 slots.
     */
    public String getEncodingString() {
        return encodingString[encoding & 0xf];
    }


    //Optional parameters

    public int getUssdServiceOp() {
        return ussdServiceOp;
    }

    public void setUssdServiceOp(int ussdServiceOp) {
        this.ussdServiceOp = ussdServiceOp;
    }

    public boolean hasUssdServiceOp() {
        return ussdServiceOp != -1;
    }

    public int getUserMessageReference() {
        return userMessageReference;
    }

    public void setUserMessageReference(int userMessageReference) {
        this.userMessageReference = userMessageReference;
    }

    public boolean hasUserMessageReference() {
        return userMessageReference != -1;
    }

    public int getProtocolId() {
        return protocolId;
    }

    public void setProtocolId(int protocolId) {
        this.protocolId = protocolId;
    }

    public boolean hasProtocolId() {
        return protocolId != -1;
    }

    public byte getMessageState() {
        return messageState;
    }

    public void setMessageState(byte messageState) {
        this.messageState = messageState;
    }

    public boolean hasMessageState() {
        return messageState != MSG_STATE_NOTSET;
    }

    public byte getEsmClass() {
        return esmClass;
    }

    public void setEsmClass(byte esmClass) {
        this.esmClass = esmClass;
    }

    public short getSourcePort() {
        return sourcePort;
    }

    public void setSourcePort(short sourcePort) {
        this.sourcePort = sourcePort;
    }

    public short getDestinationPort() {
        return destinationPort;
    }

    public void setDestinationPort(short destinationPort) {
        this.destinationPort = destinationPort;
    }

    public boolean hasSourcePort() {
        return sourcePort != -1;
    }

    public boolean hasDestinationPort() {
        return destinationPort != -1;
    }

    public int getMsValidity() {
        return msValidity;
    }

    public void setMsValidity(int msValidity) {
        this.msValidity = msValidity;
    }

    public boolean hasMsValidity() {
        return msValidity != -1;
    }

    public int getMsMsgWaitFacilities() {
        return msMsgWaitFacilities;
    }

    public void setMsMsgWaitFacilities(int msMsgWaitFacilities) {
        this.msMsgWaitFacilities = msMsgWaitFacilities;
    }

    public boolean hasMsMsgWaitFacilities() {
        return msMsgWaitFacilities != -1;
    }

    public int getItsSessionInfo() {
        return itsSessionInfo;
    }

    public void setItsSessionInfo(int itsSessionInfo) {
        this.itsSessionInfo = itsSessionInfo;
    }

    public boolean hasItsSessionInfo() {
        return itsSessionInfo != -1;
    }


    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public boolean hasTransactionId() {
        return transactionId != null;
    }

    public int getTransactionIdPlace() {
        return transactionIdPlace;
    }

    public void setTransactionIdPlace(int transactionIdPlace) {
        this.transactionIdPlace = transactionIdPlace;
    }


    public boolean hasSarMsgRefNum() {
        return sarMsgRefNum != -1;
    }

    public short getSarMsgRefNum() {
        return sarMsgRefNum;
    }

    public void setSarMsgRefNum(short sarMsgRefNum) {
        this.sarMsgRefNum = sarMsgRefNum;
    }


    /**
     * Tests > -1 rather than != -1, so any negative stored value counts as absent.
     */
    public boolean hasSarTotalSegments() {
        return sarTotalSegments > -1;
    }

    public short getSarTotalSegments() {
        return sarTotalSegments;
    }

    /**
     * Accepts only 0..255. Values outside that range throw and leave the previous value in place.
     */
    public void setSarTotalSegments(short sarTotalSegments) throws IllegalArgumentException {
        if (sarTotalSegments < 0 || sarTotalSegments > 255) {
            throw new IllegalArgumentException("sar_total_segments value is lower or greater than required: min=0; max=255; actual=" + sarTotalSegments + '.');
        }
        this.sarTotalSegments = sarTotalSegments;
    }

    public boolean hasSarSegmentSeqnum() {
        return sarSegmentSeqnum > -1;
    }

    public short getSarSegmentSeqnum() {
        return sarSegmentSeqnum;
    }

    /**
     * Uses the same 0..255 rule as setSarTotalSegments.
     */
    public void setSarSegmentSeqnum(short sarSegmentSeqnum) throws IllegalArgumentException {
        if (sarSegmentSeqnum < 0 || sarSegmentSeqnum > 255) {
            throw new IllegalArgumentException("sar_segment_seqnum value is lower or greater than required: min=0; max=255; actual=" + sarSegmentSeqnum + '.');
        }
        this.sarSegmentSeqnum = sarSegmentSeqnum;
    }


    /**
     * Bit 0x40 of esm_class is the UDH indicator that every header reader in this class checks.
     */
    public boolean hasUDH() {
        return (esmClass & 0x40) != 0;
    }


    /**
     * Reads byte 0 as unsigned, giving 0..255, and returns 0 when there is no payload or the UDHI
     * bit is clear.
     */
    public int getUdhLength() {
        if (message != null && hasUDH())
            return message[0] & 0xFF;
        else
            return 0;
    }

    /**
     * Copies bytes 1..n of the payload. It returns an empty array when there is no header, and
     * also when n runs past the payload, because the copy then throws and the error is caught.
     */
    public byte[] getUdh() {
        try {
            int udhlen = getUdhLength();
            byte[] udh = new byte[udhlen];
            if (udhlen > 0)
                System.arraycopy(message, 1, udh, 0, udhlen);
            return udh;
        } catch (Throwable e) {
            logger.error("Invalid UDH in:" + dumpBuffer(message), e);
            return new byte[0];
        }
    }

    /**
     * trim removes the leading space that dumpByte writes before the first byte.
     */
    public String getUdhString() {
        return dumpBuffer(getUdh()).trim();
    }


    /**
     * Walks the header's elements, each made of a tag byte, a length byte and data, and reports
     * whether any tag is 0 or 8, the concatenation element identifiers. For example, header 05 00
     * 03 2A 02 01 has udhlen 5 and tag 0 at index 1, so it returns true.
     */
    public boolean hasConcatInfo() {
        if (!hasUDH())
            return false;
        try {
            final int udhlen = getUdhLength();

            // Starts at 1 to skip the header-length byte. Each step jumps past the tag, the length
            // byte and that many data bytes.
            int i = 1;
            while (i < udhlen) {
                if (message[i] == 0 || message[i] == 8)
                    return true;
                i += 2 + (message[i+1] & 0xff); // tag type + tag len + data len
            }
        } catch (Throwable e) {
            logger.error("Invalid udh in:" + dumpBuffer(message), e);
        }
        return false;

    }

    /**
     * Passes header bytes 1..udhlen to ConcatInfo.parse. Returns null when UDHI is clear or when
     * parsing throws.
     */
    public ConcatInfo getConcatInfo() {
        if (!hasUDH())
            return null;
        try {
            final int udhlen = getUdhLength();
            return ConcatInfo.parse(message, 1, udhlen);
        } catch (Throwable e) {
            logger.error("Invalid udh in:" + dumpBuffer(message), e);
        }
        return null;
    }

    /**
     * Writes each byte as a space and two lowercase hex digits, so {0x0A, 0xFF} gives " 0a ff".
     */
    protected static String dumpBuffer(byte[] data) {
        return dumpBuffer(data, 0, data.length);
    }

    /**
     * Loops from index start while the index is below len. With start 0, as the one-argument form
     * passes, that covers the first len bytes.
     */
    protected static String dumpBuffer(byte[] data, int start, int len) {
        StringBuffer sb = new StringBuffer(len * 3);
        for (int i = start; i < len; i++)
            dumpByte(sb, data[i]);
        return sb.toString();
    }

    /**
     * Pads single-digit values with a leading zero so every byte takes exactly three characters.
     */
    protected static void dumpByte(StringBuffer sb, byte b) {
        final String ss = Integer.toHexString(b & 0xff);
        if (ss.length() == 1) {
            sb.append(' ').append('0').append(ss);
        } else {
            sb.append(' ').append(ss);
        }
    }

    public boolean hasDestAddrSubunit() {
        return destAddrSubunit != -1;
    }

    public int getDestAddrSubunit() {
        return destAddrSubunit;
    }

    public void setDestAddrSubunit(int destAddrSubunit) {
        this.destAddrSubunit = destAddrSubunit;
    }


    public boolean hasUserResponseCode() {
        return userResponseCode > -1;
    }

    public byte getUserResponseCode() {
        return userResponseCode;
    }

    public void setUserResponseCode(byte userResponseCode) {
        this.userResponseCode = userResponseCode;
    }

    public boolean hasNetworkErrorCode() {
        return networkErrorCode != null;
    }

    public byte[] getNetworkErrorCode() {
        return networkErrorCode;
    }

    public void setNetworkErrorCode(byte[] networkErrorCode) {
        this.networkErrorCode = networkErrorCode;
    }


    /**
     * Seconds from now until validityPeriod, with the fraction dropped. A date 90,500 ms ahead
     * gives 90, and a past date gives a negative number. Returns -1 when no validity period is
     * set.
     */
    protected int validityPeriod2qosTimeToLive() {
        if (!hasValidityPeriod())
            return -1;
        return (int) ((validityPeriod.getTime() - System.currentTimeMillis()) / 1000);
    }


    public boolean isForceMessagePayload() {
        return forceMessagePayload;
    }

    public void setForceMessagePayload(boolean forceMessagePayload) {
        this.forceMessagePayload = forceMessagePayload;
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public boolean hasChargingType() {
        return chargingType != -1;
    }

    public byte getChargingType() {
        return chargingType;
    }

    /**
     * Stores the value only if it appears in CHARGE. Otherwise it throws and the previous value
     * stays.
     */
    public void setChargingType(byte chargingType) throws IllegalArgumentException {
        for (int i = 0; i < CHARGE.length; i++) {
            if (chargingType == CHARGE[i]) {
                this.chargingType = chargingType;
                return;
            }
        }
        throw new IllegalArgumentException("Unexpected chargingType value: " + chargingType);
    }

    public boolean hasMessageTransportType() {
        return messageTransportType != -1;
    }

    public byte getMessageTransportType() {
        return messageTransportType;
    }

    /**
     * Accepts only values listed in TT. Otherwise it throws and leaves the field unchanged.
     */
    public void setMessageTransportType(byte transportType) throws IllegalArgumentException {
        for (int i = 0; i < TT.length; i++) {
            if (transportType == TT[i]) {
                this.messageTransportType = transportType;
                return;
            }
        }
        throw new IllegalArgumentException("Unexpected transport type value: " + transportType);
    }

    public boolean hasMessageContentType() {
        return messageContentType != null;
    }

    public String getMessageContentType() {
        return messageContentType;
    }

    /**
     * Rejects null and blank strings and stores the trimmed text, so " text/plain " becomes
     * "text/plain".
     */
    public void setMessageContentType(String contentType) throws IllegalArgumentException {
        if (contentType == null || contentType.trim().length() == 0) {
            throw new IllegalArgumentException("Unexpected content type value: " + (contentType == null ? "NULL" : "EMPTY"));
        }
        this.messageContentType = contentType.trim();
    }

    public boolean hasExpectedMessageContentType() {
        return expectedMessageContentType != null;
    }

    public String getExpectedMessageContentType() {
        return expectedMessageContentType;
    }

    public void setExpectedMessageContentType(String contentType) throws IllegalArgumentException {
        if (contentType == null || contentType.trim().length() == 0) {
            throw new IllegalArgumentException("Unexpected expected content type value: " + (contentType == null ? "NULL" : "EMPTY"));
        }
        this.expectedMessageContentType = contentType.trim();
    }

    public boolean hasExpectedMessageTransportType() {
        return expectedMessageTransportType != -1;
    }

    public byte getExpectedMessageTransportType() {
        return expectedMessageTransportType;
    }

    /**
     * Checks against the same TT list as setMessageTransportType, but stores into the
     * expected-transport field.
     */
    public void setExpectedMessageTransportType(byte transportType) throws IllegalArgumentException {
        for (int i = 0; i < TT.length; i++) {
            if (transportType == TT[i]) {
                this.expectedMessageTransportType = transportType;
                return;
            }
        }
        throw new IllegalArgumentException("Unexpected expected transport type value: " + transportType);
    }

    public boolean hasSdpResponseType() {
        return sdpResponseType != -1;
    }

    public byte getSdpResponseType() {
        return sdpResponseType;
    }

    /**
     * Only values present in RESPONSES are stored. Any other value throws.
     */
    public void setSdpResponseType(byte sdpResponseType) throws IllegalArgumentException {
        for (int i = 0; i < RESPONSES.length; i++) {
            if (sdpResponseType == RESPONSES[i]) {
                this.sdpResponseType = sdpResponseType;
                return;
            }
        }
        throw new IllegalArgumentException("Unexpected expected SDP response type value: " + sdpResponseType);
    }

    // Routing TLV

    public boolean hasDeliverRoute() {
        return deliverRoute != null;
    }

    public String getDeliverRoute() {
        return deliverRoute;
    }

    public void setDeliverRoute(String deliverRoute) {
        this.deliverRoute = deliverRoute;
    }

    // WTS service parameters

    public String getWTSUserId() {
        return userId;
    }

    public void setWTSUserId(String userId) {
        this.userId = userId;
    }

    public String getWTSServiceName() {
        return serviceName;
    }

    public void setWTSServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public long getWTSErrorCode() {
        return errorCode;
    }

    public void setWTSErrorCode(long errorCode) {
        this.errorCode = errorCode;
    }

    public String getWtsRequestReference() {
        return wtsRequestReference;
    }

    public void setWtsRequestReference(String wtsRequestReference) {
        this.wtsRequestReference = wtsRequestReference;
    }

    public int getWtsOperationCode() {
        return wtsOperationCode;
    }

    public void setWtsOperationCode(int wtsOperationCode) {
        this.wtsOperationCode = wtsOperationCode;
    }

    public int getWtsErrorStatus() {
        return wtsErrorStatus;
    }

    public void setWtsErrorStatus(int wtsErrorStatus) {
        this.wtsErrorStatus = wtsErrorStatus;
    }


    public boolean hasDialogDirective() {
        return dialogDirective != -1;
    }

    /**
     * Accepts any byte from 0 to 127. A negative value throws, so the -1 sentinel can't be
     * restored through this setter.
     */
    public void setDialogDirective(byte value) throws IllegalArgumentException {
        if (value < 0)
            throw new IllegalArgumentException("Invalid value of DIALOG_DIRECTIVE TLV: " + value);
        dialogDirective = value;
    }

    public byte getDialogDirective() {
        return this.dialogDirective;
    }

    public boolean hasLifeChargingId() {
        return lifeChargingId != -1;
    }

    public byte getLifeChargingId() {
        return lifeChargingId;
    }

    /**
     * Valid ids are indices into LifeComUA_TLVs.values, from 0 to its length minus 1. Anything
     * else throws.
     */
    public void setLifeChargingId(byte lifeChargingId) {
        if (lifeChargingId < 0 || lifeChargingId >= LifeComUA_TLVs.values.length)
            throw new IllegalArgumentException("Invalid value of Life :) CHARGING_ID TLV: " + lifeChargingId);
        this.lifeChargingId = lifeChargingId;
    }

    public boolean hasImsi() {
        return imsi != null;
    }

    public String getImsi() {
        return imsi;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public boolean hasMscAddress() {
        return mscAddress != null;
    }

    public String getMscAddress() {
        return mscAddress;
    }

    public void setMscAddress(String mscAddress) {
        this.mscAddress = mscAddress;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public void setCodeset(byte codeset) {
        this.codeset = codeset;
    }

    public byte getCodeset() {
        return codeset;
    }

    /**
     * -1 is the unset sentinel for codeset. Any other value, including other negative values,
     * counts as set.
     */
    public boolean hasCodeSet() {
        if (codeset != -1)
            return true;
        else
            return false;
    }

    /**
     * Uses > -1, so any negative byte reads as absent.
     */
    public boolean hasMsAvailabilityStatus() {
        return msAvailabilityStatus > -1;
    }

    public byte getMsAvailabilityStatus() {
        return msAvailabilityStatus;
    }

    public void setMsAvailabilityStatus(byte value) {
        this.msAvailabilityStatus = value;
    }


    /**
     * Defaults to -1 and has no has* method, so callers must check for -1 themselves.
     */
    public int getLoadWarningLevel() {
        return loadWarningLevel;
    }

    public void setLoadWarningLevel(int loadWarningLevel) {
        this.loadWarningLevel = loadWarningLevel;
    }


    /* WDS params */
    public boolean hasSccpOriginatingAddress() {
        return sccpOriginatingAddress != null;
    }

    public String getSccpOriginatingAddress() {
        return sccpOriginatingAddress;
    }

    public void setSccpOriginatingAddress(String sccpOriginatingAddress) {
        this.sccpOriginatingAddress = sccpOriginatingAddress;
    }

    public boolean hasSccpDestinationAddress() {
        return sccpDestinationAddress != null;
    }

    public String getSccpDestinationAddress() {
        return sccpDestinationAddress;
    }

    public void setSccpDestinationAddress(String sccpDestinationAddress) {
        this.sccpDestinationAddress = sccpDestinationAddress;
    }

    /**
     * Uses > -1, so any negative byte means the flag was not supplied.
     */
    public boolean hasSetDpf() {
        return setDpf > -1;
    }

    public byte getSetDpf() {
        return setDpf;
    }

    public void setSetDpf(byte setDpf) {
        this.setDpf = setDpf;
    }
}
