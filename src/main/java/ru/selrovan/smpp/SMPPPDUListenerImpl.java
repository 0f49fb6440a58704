/*
 * Receives server PDU events from the SMPP library and turns them into the connector's own
 * objects. An event is dropped with a warning if the connector reports it is not connected;
 * otherwise activity is marked and the PDU is dispatched on its command id. Link checks are
 * answered at once. Responses to submit and data requests become SubmitResponse or DataResponse
 * objects carrying a status class from the connector. Incoming deliver_sm, data_sm and
 * alert_notification PDUs are parsed into Message objects and passed to connector.receivePDU,
 * except that a deliver_sm or data_sm carrying one fixed trigger text is answered with a version
 * string instead. Sends, logging context and configuration all go through the single ConnectorImpl
 * given at construction.
 */
package ru.selrovan.smpp;

import org.smpp.Data;
import org.smpp.ServerPDUEvent;
import org.smpp.ServerPDUEventListener;
import com.mimedex.smpp.pdu.AlertNotification;
import com.mimedex.smpp.pdu.DataSM;
import org.smpp.pdu.DataSMResp;
import com.mimedex.smpp.pdu.DeliverSM;
import org.smpp.pdu.EnquireLinkResp;
import org.smpp.pdu.PDU;
import org.smpp.pdu.SubmitSMResp;
import org.smpp.pdu.ValueNotSetException;
import org.smpp.pdu.tlv.TLVOctets;
import org.smpp.pdu.tlv.TLVString;

import java.io.UnsupportedEncodingException;

import org.apache.log4j.Category;

/**
 * Subclasses can override handleExtensionEvent to deal with command ids the switch does not list,
 * and can override parseDeliverSM or parseDataSM to change how incoming messages are built.
 */
public class SMPPPDUListenerImpl implements ServerPDUEventListener {
    /**
     * Connector this listener serves. Every branch reads its name and connection id for logging
     * and hands replies or parsed results back to it.
     */
    ConnectorImpl connector;

    /**
     * The connector must be non-null, since handleEvent calls it first thing for every event.
     */
    public SMPPPDUListenerImpl(ConnectorImpl connector) {
        this.connector = connector;
    }

    /**
     * Returns the same connector that was passed to the constructor.
     */
    public ConnectorImpl getConnector() {
        return connector;
    }

    /**
     * Called by the SMPP library for each received PDU. It is declared final, so subclasses change
     * behaviour through handleExtensionEvent and the parse methods rather than here.
     */
    public final void handleEvent(ServerPDUEvent event) {
        PDU pdu = event.getPDU();

        // A PDU arriving while the connector reports itself closed is only logged. No reply is
        // sent, markActivity is not called and nothing reaches receivePDU.
        if (!connector.isConnected()) {
            logger.warn("PDU type=" + pdu.getCommandId()
            + " rcvd on closed connection, ignoring: conn="
            + connector.getName() + ":" + connector.getConnectionId()
            + " sn=" + pdu.getSequenceNumber()
            + " status=" + pdu.getCommandStatus());
            return;
        }

        // Activity is marked for every PDU that passes the connected check, including those that
        // fall to the default branch, and before any per-type handling runs.
        connector.markActivity();

        switch (pdu.getCommandId()) {
            case Data.ENQUIRE_LINK: {
                if (logger.isDebugEnabled()) {
                    logger.debug("ENQUIRE_LINK rcvd: conn=" + connector.getName() + ":" + connector.getConnectionId()
                    + " sn=" + pdu.getSequenceNumber() + " status=" + pdu.getCommandStatus());
                }

                // The reply reuses the request's sequence number so the peer can pair it with its
                // enquire_link, and status ESME_ROK reports success.
                EnquireLinkResp resp = new EnquireLinkResp();
                resp.setSequenceNumber(pdu.getSequenceNumber());
                resp.setCommandStatus(Data.ESME_ROK);
                try {
                    // A failed send is logged and the switch still ends normally, so one failed
                    // reply does not stop later events from being handled.
                    connector.respond(resp);
                } catch (SMPPException ex) {
                    logger.error("", ex);
                }
                break;
            }

            case Data.ENQUIRE_LINK_RESP: {
                if (logger.isDebugEnabled()) {
                    logger.debug("ENQUIRE_LINK_RESP rcvd: conn=" + connector.getName()
                    + ":" + connector.getConnectionId() + " sn=" + pdu.getSequenceNumber()
                    + " status=" + pdu.getCommandStatus());
                }

                // Only the command id, sequence number and status are forwarded.
                connector.receivePDU(new EnquireLinkResponse(pdu.getCommandId(),
                    pdu.getSequenceNumber(), pdu.getCommandStatus()));
                break;
            }

            case Data.SUBMIT_SM_RESP: {
                if (logger.isInfoEnabled()) {
                    logger.info("SUBMIT_SM_RESP rcvd: conn=" + connector.getName()
                    + ":" + connector.getConnectionId() + " sn=" + pdu.getSequenceNumber()
                    + " status=" + pdu.getCommandStatus());
                }

                // The cast relies on the library building a SubmitSMResp for this command id. The
                // message id from the response is carried into SubmitResponse alongside the header
                // fields.
                SubmitSMResp response = (SubmitSMResp) pdu;
                SubmitResponse sresp = new SubmitResponse(response.getCommandId(),
                    response.getSequenceNumber(), response.getCommandStatus(),
                    response.getMessageId());

                // The connector derives the status class from the raw command status. It is set
                // before receivePDU so that the object handed on already carries it.
                sresp.setStatusClass(connector.createStatusClass(sresp.getStatus()));
                connector.receivePDU(sresp);
                break;
            }

            case Data.DATA_SM_RESP: {
                if (logger.isInfoEnabled()) {
                    logger.info("DATA_SM_RESP rcvd: conn=" + connector.getName()
                    + ":" + connector.getConnectionId() + " sn=" + pdu.getSequenceNumber()
                    + " status=" + pdu.getCommandStatus());
                }

                // The header fields and message id are copied first. Each optional TLV below is
                // read only when its has-method reports it present.
                DataSMResp response = (DataSMResp) pdu;
                DataResponse sresp = new DataResponse(response.getCommandId(),
                    response.getSequenceNumber(), response.getCommandStatus(),
                    response.getMessageId());

                // If a has-method reports a value but the getter still throws
                // ValueNotSetException, that field is left unset on the DataResponse and a warning
                // is logged. The response is forwarded either way.
                if (response.hasDeliveryFailureReason()) {
                    try {
                        sresp.setDeliveryFailureReason(response.getDeliveryFailureReason());
                    } catch (ValueNotSetException ex) {
                        logger.warn("no DeliveryFailureReason info, but reports that has it");
                    }
                }

                if (response.hasNetworkErrorCode()) {
                    try {
                        // The network error code is stored as the raw byte buffer of the TLV
                        // value.
                        sresp.setNetworkErrorCode(response.getNetworkErrorCode().getBuffer());
                    } catch (ValueNotSetException ex) {
                        logger.warn("no NetworkErrorCode info, but reports that has it");
                    }
                }

                if (response.hasAdditionalStatusInfoText()) {
                    try {
                        sresp.setAdditionalStatusInfoText(response.getAdditionalStatusInfoText());
                    } catch (ValueNotSetException ex) {
                        logger.warn("no AdditionalStatusInfoText info, but reports that has it");
                    }
                }

                if (response.hasDpfResult()) {
                    try {
                        sresp.setDpfResult(response.getDpfResult());
                    } catch (ValueNotSetException ex) {
                        logger.warn("no DpfResult info, but reports that has it");
                    }
                }

                // Same status-class step as for submit_sm_resp, applied after all optional fields
                // have been copied.
                sresp.setStatusClass(connector.createStatusClass(sresp.getStatus()));
                connector.receivePDU(sresp);
                break;
            }
            // An incoming message from the peer is parsed into a Message first. It is then either
            // answered as a version query or forwarded.
            case Data.DELIVER_SM:
                DeliverSM deliverSM = (DeliverSM) pdu;
                // The Message returned here must have non-null message text, because
                // getMessageString is compared directly on the next line.
                Message receivedMessage = parseDeliverSM(deliverSM);

                // This is an exact match of the decoded text against one fixed trigger string. Any
                // other text, including the same digits with extra characters, takes the
                // forwarding branch.
                if (receivedMessage.getMessageString().equals("314151617181900")) {
                    // version query: answer the sender with the version string
                    try {
                        // The incoming PDU is acknowledged through sendResponse while the Message
                        // still holds the received fields. Only after that is the object reused as
                        // the outgoing reply.
                        connector.sendResponse(receivedMessage);
                        // From here the same Message object is rewritten into the reply, starting
                        // with its text, which becomes the trimmed version string from
                        // Multiplexor.
                        receivedMessage.setMessageString(Multiplexor.versionString.trim());

                        // A USSD request indication is turned into the matching response operation
                        // so the reply answers within the same dialogue. Any other operation, or
                        // none, is left as it is.
                        if (receivedMessage.hasUssdServiceOp() && receivedMessage.getUssdServiceOp() == Message.USSD_OP_PROC_SS_REQ_IND)
                            receivedMessage.setUssdServiceOp(Message.USSD_OP_PROC_SS_REQ_RESP);

                        // Source and destination are swapped through a temporary, so the reply
                        // goes back to the sender and appears to come from the address it wrote
                        // to.
                        String sa = receivedMessage.getSourceAddress();
                        receivedMessage.setSourceAddress(receivedMessage.getDestinationAddress());
                        receivedMessage.setDestinationAddress(sa);
                        // A failure in either sendResponse or sendMessage is logged. If
                        // sendResponse throws, the reply is not sent. In neither case is the query
                        // message passed to receivePDU.
                        connector.sendMessage(receivedMessage);
                    } catch (SMPPException ex) {
                        logger.error("", ex);
                    }
                } else {
                    // The dst field shows the address prefix before the destination address. A
                    // prefix equal to ".1.1." is shown as "+", any other prefix is shown as is,
                    // and a missing prefix adds nothing. For example, prefix ".1.1." with
                    // destination 12345 logs as +12345.
                    if (logger.isInfoEnabled()) {
                        logger.info("DELIVER_SM: src=" + receivedMessage.getSourceAddress()
                        + "; dst=" + (receivedMessage.hasAddressPrefix() ?
                            (receivedMessage.getAddressPrefix().equals(".1.1.") ? "+" : receivedMessage.getAddressPrefix()) : "")
                        + receivedMessage.getDestinationAddress()
                        + "; conn=" + connector.getName()
                        + ":" + connector.getConnectionId()
                        + "; sn=" + receivedMessage.getSequenceNumber()
                        + "; ESM: " + deliverSM.getEsmClass()
                        + "; isRCPT: " + receivedMessage.isReceipt()
                        + "; DATA: " + receivedMessage.getMessageString());
                    }
                    // Ordinary messages and delivery receipts both go to the connector here. The
                    // isReceipt flag, set during parsing, tells them apart.
                    connector.receivePDU(receivedMessage);
                }
                break;

            case Data.ALERT_NOTIFICATION:
                // An alert notification is wrapped in a Message with data coding 0 and null
                // message data. The SME address is placed in the destination slot, so later code
                // reads it as the destination address.
                AlertNotification alertNotification = (AlertNotification) pdu;
                receivedMessage = new Message(alertNotification.getCommandId(), alertNotification.getSequenceNumber(),
                    0,
                    connector.getName(), connector.getOperatorName(),
                    connector.logicaAddressToString(alertNotification.getSourceAddr()),
                    connector.logicaAddressToString(alertNotification.getSmeAddr()),
                    0, null, connector.cutTonNpiTrID);

                // The availability status is optional. When it is absent or unreadable, the
                // Message keeps its default value and is still forwarded.
                try {
                    if (alertNotification.hasMsAvailabilityStatus())
                        receivedMessage.setMsAvailabilityStatus(alertNotification.getMsAvailabilityStatus());
                } catch (ValueNotSetException e) {
                    logger.error("", e);
                }

                if (logger.isInfoEnabled()) {
                    logger.info("ALERT_NOTIFICATION: src=" + receivedMessage.getSourceAddress()
                    + "; sme=" + receivedMessage.getDestinationAddress()
                    + "; conn=" + connector.getName()
                    + ":" + connector.getConnectionId()
                    + "; sn=" + receivedMessage.getSequenceNumber()
                    + "; MSAVAIL: " + receivedMessage.getMsAvailabilityStatus());
                }
                // Forwarded through the same receivePDU path as deliver_sm messages.
                connector.receivePDU(receivedMessage);
                break;

            // A generic_nack is logged at error level and not forwarded, so nothing downstream
            // learns of it from this listener.
            case Data.GENERIC_NACK: {
                logger.error("GENERIC_NACK rcvd: conn=" + connector.getName()
                + ":" + connector.getConnectionId() + " sn=" + pdu.getSequenceNumber()
                + " status=" + pdu.getCommandStatus());
                break;
            }

            // Handled like deliver_sm, except that parseDataSM builds the Message. The
            // version-query branch and the forwarding branch are the same as above.
            case Data.DATA_SM:
                DataSM dataSM = (DataSM) pdu;
                receivedMessage = parseDataSM(dataSM);

                if (receivedMessage.getMessageString().equals("314151617181900")) {
                    // version query: answer the sender with the version string
                    try {
                        // Same reply sequence as the deliver_sm branch: acknowledge first, then
                        // rewrite the text and USSD operation, swap the addresses and send.
                        connector.sendResponse(receivedMessage);
                        receivedMessage.setMessageString(Multiplexor.versionString.trim());

                        if (receivedMessage.hasUssdServiceOp() && receivedMessage.getUssdServiceOp() == Message.USSD_OP_PROC_SS_REQ_IND)
                            receivedMessage.setUssdServiceOp(Message.USSD_OP_PROC_SS_REQ_RESP);

                        String sa = receivedMessage.getSourceAddress();
                        receivedMessage.setSourceAddress(receivedMessage.getDestinationAddress());
                        receivedMessage.setDestinationAddress(sa);
                        connector.sendMessage(receivedMessage);
                    } catch (SMPPException ex) {
                        logger.error("", ex);
                    }
                } else {
                    if (logger.isInfoEnabled()) {
                        logger.info("DATA_SM: src=" + receivedMessage.getSourceAddress()
                        + "; dst=" + (receivedMessage.hasAddressPrefix() ?
                            (receivedMessage.getAddressPrefix().equals(".1.1.") ? "+" : receivedMessage.getAddressPrefix()) : "")
                        + receivedMessage.getDestinationAddress()
                        + "; conn=" + connector.getName()
                        + ":" + connector.getConnectionId()
                        + "; sn=" + receivedMessage.getSequenceNumber()
                        + "; ESM: " + dataSM.getEsmClass()
                        + "; isRCPT: " + receivedMessage.isReceipt()
                        + "; DATA: " + receivedMessage.getMessageString());
                    }
                    // Forwarded with isReceipt as parseDataSM derived it from esm_class.
                    connector.receivePDU(receivedMessage);
                }
                break;

            default: {
                // Any command id not listed above is passed to the overridable hook together with
                // the whole event.
                handleExtensionEvent(event);
                break;
            }
        }
    }

    /**
     * Hook for command ids the switch does not handle. The base version only logs at debug level,
     * so such PDUs get no reply and are otherwise ignored.
     */
    protected void handleExtensionEvent(ServerPDUEvent event) {
        if (logger.isDebugEnabled()) {
            logger.debug("Unsupported type of pdu: type=" + event.getPDU().getCommandId()
            + " conn=" + connector.getName() + ":" + connector.getConnectionId()
            + " sn=" + event.getPDU().getSequenceNumber() + " status=" + event.getPDU().getCommandStatus());
        }
    }

    /**
     * Builds a Message from a deliver_sm: header fields and addresses first, then receipt
     * detection, then each optional TLV that is present. Every optional field is read in its own
     * try block. A missing or malformed value therefore leaves only that field unset and logs a
     * warning, and parsing continues with the next field.
     */
    protected Message parseDeliverSM(DeliverSM deliverSM) {
        // The short_message field is read first.
        byte[] messageData = deliverSM.getShortMessageData().getBuffer();

        // message_payload replaces short_message only when short_message is null or empty, so a
        // PDU carrying both uses short_message.
        if ((messageData == null || messageData.length == 0) && deliverSM.hasMessagePayload()) {
            // Any Throwable raised while reading the payload is logged, and messageData keeps the
            // empty or null short_message value.
            try {
                messageData = deliverSM.getMessagePayload().getBuffer();
            } catch (Throwable th) {
                logger.warn("TROWABLE during getting message payload ", th);
            }
        }

        // default data coding is treated as Latin-1 when configured so
        byte dcs = deliverSM.getDataCoding();
        // Data coding 0 becomes Message.ENCODING_LATIN1 when the connector is configured that way.
        // Any other value is kept unchanged.
        if (dcs == 0 && connector.defaultDCSIsLatin1())
            dcs = Message.ENCODING_LATIN1;

        // Only the low four bits of the data coding reach the Message: 0x08 stays 8, and 0xF4
        // becomes 4. The third argument is fixed at 0. Both addresses are converted by the
        // connector's logicaAddressToString, and the connector's name, operator name and
        // cutTonNpiTrID are passed through.
        Message receivedMessage = new Message(deliverSM.getCommandId(), deliverSM.getSequenceNumber(),
            0,
            connector.getName(), connector.getOperatorName(),
            connector.logicaAddressToString(deliverSM.getSourceAddr()),
            connector.logicaAddressToString(deliverSM.getDestAddr()),
            dcs & 0x0F, messageData, connector.cutTonNpiTrID);

        receivedMessage.setEsmClass(deliverSM.getEsmClass());
        receivedMessage.setServiceType(deliverSM.getServiceType());
        // Bits 2 to 5 of esm_class (mask 0x3C) decide whether this is a receipt, with 0x20 or 0x04
        // marking one. The other bits are masked out, so 0x44 gives 0x04 and is a receipt, while
        // 0x24 gives 0x24 and is not.
        receivedMessage.setReceipt(((deliverSM.getEsmClass() & 0x3C) == 0x20)
        || ((deliverSM.getEsmClass() & 0x3C) == 0x04));
        receivedMessage.setTimeZone(connector.timeZone);

        // These flags record which receipt fields were actually read, for use by the correction
        // step below.
        boolean isReceiptedMessageIdSet = false;
        boolean isMessageStateSet = false;

        // Receipt fields are read only for receipts. A getter that throws ValueNotSetException
        // leaves its flag false.
        if (receivedMessage.isReceipt()) {
            try {
                receivedMessage.setReceiptedMessageId(deliverSM.getReceiptedMessageId());
                isReceiptedMessageIdSet = true;
            } catch (ValueNotSetException ex) {
                logger.warn("receipted message id not set in delivery receipt");
            }

            try {
                receivedMessage.setMessageState(deliverSM.getMessageState());
                isMessageStateSet = true;
            } catch (ValueNotSetException ex) {
                logger.warn("message state not set in delivery receipt");
            }
        }

        // isRcpt может не установиться
        if (connector.isReceiptCorrectionEnabled() && receivedMessage.isReceipt() &&
            !isReceiptedMessageIdSet && !isMessageStateSet) {
            // Reached only when correction is enabled and neither the receipted message id nor the
            // message state was read. The message is then forwarded as an ordinary one. If just
            // one of the two was read, it stays a receipt.
            logger.warn("forsing isRecpt to false");
            receivedMessage.setReceipt(false);
        }

        // From here each standard optional TLV follows the same pattern: check with its
        // has-method, copy through the setter, and skip with a warning if the getter still throws.
        if (deliverSM.hasUssdServiceOp()) {
            try {
                receivedMessage.setUssdServiceOp(deliverSM.getUssdServiceOp());
            } catch (ValueNotSetException ex) {
                logger.warn("no ussd ops, but reports that has it");
            }
        }

        if (deliverSM.hasUserMessageReference()) {
            try {
                // The reference is masked to 16 bits so it reads as unsigned. For example, a short
                // value of -1 becomes 65535.
                receivedMessage.setUserMessageReference(deliverSM.getUserMessageReference() & 0xFFFF);
            } catch (ValueNotSetException ex) {
                logger.warn("no usr msg ref, but reports that has it");
            }
        }

        if (deliverSM.hasItsSessionInfo()) {
            try {
                receivedMessage.setItsSessionInfo(deliverSM.getItsSessionInfo());
            } catch (ValueNotSetException ex) {
                logger.warn("no its session info, but reports that has it");
            }
        }

        if (deliverSM.hasSarMsgRefNum()) {
            try {
                receivedMessage.setSarMsgRefNum(deliverSM.getSarMsgRefNum());
            } catch (ValueNotSetException ex) {
                logger.warn("no SarMsgRefNum info, but reports that has it");
            }
        }

        if (deliverSM.hasSarSegmentSeqnum()) {
            try {
                receivedMessage.setSarSegmentSeqnum(deliverSM.getSarSegmentSeqnum());
            } catch (ValueNotSetException ex) {
                logger.warn("no SarSegmentSeqnum info, but reports that has it");
            }
        }

        if (deliverSM.hasSarTotalSegments()) {
            try {
                receivedMessage.setSarTotalSegments(deliverSM.getSarTotalSegments());
            } catch (ValueNotSetException ex) {
                logger.warn("no SarTotalSegments info, but reports that has it");
            }
        }

        if (deliverSM.hasSourcePort()) {
            try {
                receivedMessage.setSourcePort(deliverSM.getSourcePort());
            } catch (ValueNotSetException ex) {
                logger.warn("no SourcePort info, but reports that has it");
            }
        }

        if (deliverSM.hasDestinationPort()) {
            try {
                receivedMessage.setDestinationPort(deliverSM.getDestinationPort());
            } catch (ValueNotSetException ex) {
                logger.warn("no DestinationPort info, but reports that has it");
            }
        }

        if (deliverSM.hasDestAddrSubunit()) {
            try {
                receivedMessage.setDestAddrSubunit(deliverSM.getDestAddrSubunit());
            } catch (ValueNotSetException ex) {
                logger.warn("no DestAddrSubunit info, but reports that has it");
            }
        }

        if (deliverSM.hasMsValidity()) {
            try {
                receivedMessage.setMsValidity(deliverSM.getMsValidity());
            } catch (ValueNotSetException ex) {
                logger.warn("no MsValidity info, but reports that has it");
            }
        }

        if (deliverSM.hasMsMsgWaitFacilities()) {
            try {
                receivedMessage.setMsMsgWaitFacilities(deliverSM.getMsMsgWaitFacilities());
            } catch (ValueNotSetException ex) {
                logger.warn("no MsMsgWaitFacilities info, but reports that has it");
            }
        }

        if (deliverSM.hasNetworkErrorCode()) {
            try {
                // Stored as the raw bytes of the TLV value, as in the data_sm_resp branch.
                receivedMessage.setNetworkErrorCode(deliverSM.getNetworkErrorCode().getBuffer());
            } catch (ValueNotSetException ex) {
                logger.warn("no NetworkErrorCode info, but reports that has it");
            }
        }

        if (deliverSM.hasUserResponseCode()) {
            try {
                receivedMessage.setUserResponseCode(deliverSM.getUserResponseCode());
            } catch (ValueNotSetException ex) {
                logger.warn("no UserResponseCode info, but reports that has it");
            }
        }

        // The tags below are looked up with getExtraOptional. A null result means the tag is
        // absent, and the block is skipped.
        if (deliverSM.getExtraOptional((short) 0x1402) != null) {
            try {
                Object extra = deliverSM.getExtraOptional((short) 0x1402);
                // Tag 0x1402 may arrive as octets or as a string. Octets are decoded with the
                // platform default charset; any other value is read through a TLVString cast.
                if (extra instanceof org.smpp.pdu.tlv.TLVOctets) {
                    receivedMessage.setDeliverRoute(new String(((TLVOctets) extra).getValue().getBuffer()));
                } else {
                    receivedMessage.setDeliverRoute(((TLVString) deliverSM.getExtraOptional((short) 0x1402)).getValue());
                }
            } catch (org.smpp.pdu.ValueNotSetException e) {
                logger.warn("Optional TLV (0x1402) value not set.", e);
            }
        }

        if (deliverSM.getExtraOptional((short) 0x4101) != null) {
            byte[] value = null;
            try {
                value = ((TLVOctets) deliverSM.getExtraOptional((short) 0x4101)).getValue().getBuffer();
                // Only the first byte of the value is used. An IllegalArgumentException from
                // setCodeset is logged together with that byte, and the codeset stays unset.
                receivedMessage.setCodeset(value[0]);
            } catch (org.smpp.pdu.ValueNotSetException e) {
                logger.warn("Optional TLV (0x4101) value not set.", e);
            } catch (IllegalArgumentException e) {
                logger.warn("Unsupported optional TLV (0x4101) value: " + value[0]);
            }
        }

        if (deliverSM.getExtraOptional((short) 0x4910) != null) {
            byte[] value = null;
            try {
                value = ((TLVOctets) deliverSM.getExtraOptional((short) 0x4910)).getValue().getBuffer();
                // The value must be exactly one byte. Any other length is logged as a hex dump,
                // and the dialog directive is left unset.
                if (value.length != 1) {
                    logger.warn("Unexpected optional TLV (0x4910) value: " + ((TLVOctets) deliverSM.getExtraOptional((short) 0x4910)).getValue().getHexDump() + " Expected 1 byte!");
                } else {
                    receivedMessage.setDialogDirective(value[0]);
                }
            } catch (org.smpp.pdu.ValueNotSetException e) {
                logger.warn("Optional TLV (0x4910) value not set.", e);
            } catch (IllegalArgumentException e) {
                logger.warn("Unsupported optional TLV (0x4910) value: " + value[0]);
            }
        }

        if (deliverSM.getExtraOptional((short) 0x2010) != null) {
            byte[] value = null;
            try {
                value = ((TLVOctets) deliverSM.getExtraOptional((short) 0x2010)).getValue().getBuffer();
                // Same one-byte rule as tag 0x4910, this time feeding setLifeChargingId.
                if (value.length != 1) {
                    logger.warn("Unexpected optional TLV (0x2010) value: " + ((TLVOctets) deliverSM.getExtraOptional((short) 0x2010)).getValue().getHexDump() + " Expected 1 byte!");
                } else {
                    receivedMessage.setLifeChargingId(value[0]);
                }
            } catch (org.smpp.pdu.ValueNotSetException e) {
                logger.warn("Optional TLV (0x2010) value not set.", e);
            } catch (IllegalArgumentException e) {
                logger.warn("Unsupported optional TLV (0x2010) value: " + value[0]);
            }
        }

        if (deliverSM.getExtraOptional((short) 0x4102) != null) {
            byte[] value = null;
            try {
                value = ((TLVOctets) deliverSM.getExtraOptional((short) 0x4102)).getValue().getBuffer();
                // The value is decoded as ISO-8859-1 with its final byte excluded, so a 16-byte
                // value gives a 15-character string for setImsi.
                receivedMessage.setImsi(new String(value, 0, value.length - 1, "ISO8859-1"));
            } catch (org.smpp.pdu.ValueNotSetException e) {
                logger.warn("Optional TLV IMSI (0x4102) value not set.", e);
            } catch (IllegalArgumentException e) {
                logger.warn("Unsupported optional TLV IMSI (0x4102) value: " + value[0]);
            } catch (UnsupportedEncodingException e) {
                logger.warn("Unsupported encoding ISO8859-1");
            }
        }

        if (deliverSM.getExtraOptional((short) 0x4103) != null) {
            byte[] value = null;
            try {
                value = ((TLVOctets) deliverSM.getExtraOptional((short) 0x4103)).getValue().getBuffer();
                // Same decoding as the setImsi block: ISO-8859-1 with the last byte dropped,
                // stored through setMscAddress.
                receivedMessage.setMscAddress(new String(value, 0, value.length - 1, "ISO8859-1"));
            } catch (org.smpp.pdu.ValueNotSetException e) {
                logger.warn("Optional TLV MSC_ADDR (0x4102) value not set.", e);
            } catch (IllegalArgumentException e) {
                logger.warn("Unsupported optional TLV MSC_ADDR (0x4102) value: " + value[0]);
            } catch (UnsupportedEncodingException e) {
                logger.warn("Unsupported encoding ISO8859-1");
            }
        }

        if (deliverSM.getExtraOptional((short) 0x4105) != null) {
            byte[] value = null;
            try {
                value = ((TLVOctets) deliverSM.getExtraOptional((short) 0x4105)).getValue().getBuffer();
                // Tags 0x4105 and 0x4106 use the same decoding and fill the two SCCP address
                // setters.
                receivedMessage.setSccpOriginatingAddress(new String(value, 0, value.length - 1, "ISO8859-1"));
            } catch (org.smpp.pdu.ValueNotSetException e) {
                logger.warn("Optional TLV SCCP_OA (0x4105) value not set.", e);
            } catch (IllegalArgumentException e) {
                logger.warn("Unsupported optional TLV SCCP_OA (0x4105) value: " + value[0]);
            } catch (UnsupportedEncodingException e) {
                logger.warn("Unsupported encoding ISO8859-1");
            }
        }

        if (deliverSM.getExtraOptional((short) 0x4106) != null) {
            byte[] value = null;
            try {
                value = ((TLVOctets) deliverSM.getExtraOptional((short) 0x4106)).getValue().getBuffer();
                receivedMessage.setSccpDestinationAddress(new String(value, 0, value.length - 1, "ISO8859-1"));
            } catch (org.smpp.pdu.ValueNotSetException e) {
                logger.warn("Optional TLV SCCP_DA (0x4106) value not set.", e);
            } catch (IllegalArgumentException e) {
                logger.warn("Unsupported optional TLV SCCP_DA (0x4106) value: " + value[0]);
            } catch (UnsupportedEncodingException e) {
                logger.warn("Unsupported encoding ISO8859-1");
            }
        }


        // Protocol id is set last, after all optional fields.
        receivedMessage.setProtocolId(deliverSM.getProtocolId());
        return receivedMessage;
    }

    /**
     * Builds a Message from a data_sm in much the same order as parseDeliverSM. The text comes
     * only from message_payload. Without a payload, or if reading it throws, messageData stays
     * null and the Message is built with null data.
     */
    protected Message parseDataSM(DataSM dataSM) {
        byte[] messageData = null;
        if (dataSM.hasMessagePayload()) {
            try {
                messageData = dataSM.getMessagePayload().getBuffer();
            } catch (Throwable th) {
                logger.warn("TROWABLE during getting message payload ", th);
            }
        }

        // default data coding is treated as Latin-1 when configured so
        byte dcs = dataSM.getDataCoding();
        // Same Latin-1 substitution as in parseDeliverSM, applied only when the data coding is 0.
        if (dcs == 0 && connector.defaultDCSIsLatin1())
            dcs = Message.ENCODING_LATIN1;

        // Built like the deliver_sm Message, with only the low four bits of the data coding kept.
        Message receivedMessage = new Message(dataSM.getCommandId(), dataSM.getSequenceNumber(),
            0,
            connector.getName(), connector.getOperatorName(),
            connector.logicaAddressToString(dataSM.getSourceAddr()),
            connector.logicaAddressToString(dataSM.getDestAddr()),
            dcs & 0x0F, messageData, connector.cutTonNpiTrID);

        receivedMessage.setEsmClass(dataSM.getEsmClass());
        receivedMessage.setServiceType(dataSM.getServiceType());
        // Same esm_class receipt test as for deliver_sm. There is no receipt-correction step in
        // this method, so a data_sm flagged as a receipt stays one even if neither receipt field
        // is read.
        receivedMessage.setReceipt(((dataSM.getEsmClass() & 0x3C) == 0x20)
        || ((dataSM.getEsmClass() & 0x3C) == 0x04));
        receivedMessage.setTimeZone(connector.timeZone);

        // For a receipt, each missing field only logs a warning and stays unset.
        if (receivedMessage.isReceipt()) {
            try {
                receivedMessage.setReceiptedMessageId(dataSM.getReceiptedMessageId());
            } catch (ValueNotSetException ex) {
                logger.warn("receipted message id not set in delivery receipt");
            }

            try {
                receivedMessage.setMessageState(dataSM.getMessageState());
            } catch (ValueNotSetException ex) {
                logger.warn("message state not set in delivery receipt");
            }
        }

        // Standard optional TLVs follow the same check, copy and warn pattern as in
        // parseDeliverSM.
        if (dataSM.hasUssdServiceOp()) {
            try {
                receivedMessage.setUssdServiceOp(dataSM.getUssdServiceOp());
            } catch (ValueNotSetException ex) {
                logger.warn("no ussd ops, but reports that has it");
            }
        }

        if (dataSM.hasUserMessageReference()) {
            try {
                // Masked to 16 bits as in parseDeliverSM, so a short value of -1 becomes 65535.
                receivedMessage.setUserMessageReference(dataSM.getUserMessageReference() & 0xFFFF);
            } catch (ValueNotSetException ex) {
                logger.warn("no usr msg ref, but reports that has it");
            }
        }

        if (dataSM.hasItsSessionInfo()) {
            try {
                receivedMessage.setItsSessionInfo(dataSM.getItsSessionInfo());
            } catch (ValueNotSetException ex) {
                logger.warn("no its session info, but reports that has it");
            }
        }

        if (dataSM.hasSarMsgRefNum()) {
            try {
                receivedMessage.setSarMsgRefNum(dataSM.getSarMsgRefNum());
            } catch (ValueNotSetException ex) {
                logger.warn("no SarMsgRefNum info, but reports that has it");
            }
        }

        if (dataSM.hasSarSegmentSeqnum()) {
            try {
                receivedMessage.setSarSegmentSeqnum(dataSM.getSarSegmentSeqnum());
            } catch (ValueNotSetException ex) {
                logger.warn("no SarSegmentSeqnum info, but reports that has it");
            }
        }

        if (dataSM.hasSarTotalSegments()) {
            try {
                receivedMessage.setSarTotalSegments(dataSM.getSarTotalSegments());
            } catch (ValueNotSetException ex) {
                logger.warn("no SarTotalSegments info, but reports that has it");
            }
        }

        if (dataSM.hasSourcePort()) {
            try {
                receivedMessage.setSourcePort(dataSM.getSourcePort());
            } catch (ValueNotSetException ex) {
                logger.warn("no SourcePort info, but reports that has it");
            }
        }

        if (dataSM.hasDestinationPort()) {
            try {
                receivedMessage.setDestinationPort(dataSM.getDestinationPort());
            } catch (ValueNotSetException ex) {
                logger.warn("no DestinationPort info, but reports that has it");
            }
        }

        if (dataSM.hasNetworkErrorCode()) {
            try {
                receivedMessage.setNetworkErrorCode(dataSM.getNetworkErrorCode().getBuffer());
            } catch (ValueNotSetException ex) {
                logger.warn("no NetworkErrorCode info, but reports that has it");
            }
        }

        if (dataSM.hasUserResponseCode()) {
            try {
                receivedMessage.setUserResponseCode(dataSM.getUserResponseCode());
            } catch (ValueNotSetException ex) {
                logger.warn("no UserResponseCode info, but reports that has it");
            }
        }

        // Tags are decoded as in parseDeliverSM: 0x1402 as octets or a string, 0x4101 by its first
        // byte, 0x4910 and 0x2010 as exactly one byte, and the address tags as ISO-8859-1 without
        // their final byte.
        if (dataSM.getExtraOptional((short) 0x1402) != null) {
            try {
                Object extra = dataSM.getExtraOptional((short) 0x1402);
                if (extra instanceof org.smpp.pdu.tlv.TLVOctets) {
                    receivedMessage.setDeliverRoute(new String(((TLVOctets) extra).getValue().getBuffer()));
                } else {
                    receivedMessage.setDeliverRoute(((TLVString) dataSM.getExtraOptional((short) 0x1402)).getValue());
                }
            } catch (org.smpp.pdu.ValueNotSetException e) {
                logger.warn("Optional TLV (0x1402) value not set.", e);
            }
        }

        if (dataSM.getExtraOptional((short) 0x4101) != null) {
            byte[] value = null;
            try {
                value = ((TLVOctets) dataSM.getExtraOptional((short) 0x4101)).getValue().getBuffer();
                receivedMessage.setCodeset(value[0]);
            } catch (org.smpp.pdu.ValueNotSetException e) {
                logger.warn("Optional TLV (0x4101) value not set.", e);
            } catch (IllegalArgumentException e) {
                logger.warn("Unsupported optional TLV (0x4101) value: " + value[0]);
            }
        }

        if (dataSM.getExtraOptional((short) 0x4910) != null) {
            byte[] value = null;
            try {
                value = ((TLVOctets) dataSM.getExtraOptional((short) 0x4910)).getValue().getBuffer();
                if (value.length != 1) {
                    logger.warn("Unexpected optional TLV (0x4910) value: " + ((TLVOctets) dataSM.getExtraOptional((short) 0x4910)).getValue().getHexDump() + " Expected 1 byte!");
                } else {
                    receivedMessage.setDialogDirective(value[0]);
                }
            } catch (org.smpp.pdu.ValueNotSetException e) {
                logger.warn("Optional TLV (0x4910) value not set.", e);
            } catch (IllegalArgumentException e) {
                logger.warn("Unsupported optional TLV (0x4910) value: " + value[0]);
            }
        }

        if (dataSM.getExtraOptional((short) 0x2010) != null) {
            byte[] value = null;
            try {
                value = ((TLVOctets) dataSM.getExtraOptional((short) 0x2010)).getValue().getBuffer();
                if (value.length != 1) {
                    logger.warn("Unexpected optional TLV (0x2010) value: " + ((TLVOctets) dataSM.getExtraOptional((short) 0x2010)).getValue().getHexDump() + " Expected 1 byte!");
                } else {
                    receivedMessage.setLifeChargingId(value[0]);
                }
            } catch (org.smpp.pdu.ValueNotSetException e) {
                logger.warn("Optional TLV (0x2010) value not set.", e);
            } catch (IllegalArgumentException e) {
                logger.warn("Unsupported optional TLV (0x2010) value: " + value[0]);
            }
        }

        if (dataSM.getExtraOptional((short) 0x4102) != null) {
            byte[] value = null;
            try {
                value = ((TLVOctets) dataSM.getExtraOptional((short) 0x4102)).getValue().getBuffer();
                receivedMessage.setImsi(new String(value, 0, value.length - 1, "ISO8859-1"));
            } catch (org.smpp.pdu.ValueNotSetException e) {
                logger.warn("Optional TLV (0x4102) value not set.", e);
            } catch (IllegalArgumentException e) {
                logger.warn("Unsupported optional TLV (0x4102) value: " + value[0]);
            } catch (UnsupportedEncodingException e) {
                logger.warn("Unsupported encoding ISO8859-1");
            }
        }

        if (dataSM.getExtraOptional((short) 0x4103) != null) {
            byte[] value = null;
            try {
                value = ((TLVOctets) dataSM.getExtraOptional((short) 0x4103)).getValue().getBuffer();
                receivedMessage.setMscAddress(new String(value, 0, value.length - 1, "ISO8859-1"));
            } catch (org.smpp.pdu.ValueNotSetException e) {
                logger.warn("Optional TLV (0x4102) value not set.", e);
            } catch (IllegalArgumentException e) {
                logger.warn("Unsupported optional TLV (0x4102) value: " + value[0]);
            } catch (UnsupportedEncodingException e) {
                logger.warn("Unsupported encoding ISO8859-1");
            }
        }

        if (dataSM.getExtraOptional((short) 0x4105) != null) {
            byte[] value = null;
            try {
                value = ((TLVOctets) dataSM.getExtraOptional((short) 0x4105)).getValue().getBuffer();
                receivedMessage.setSccpOriginatingAddress(new String(value, 0, value.length - 1, "ISO8859-1"));
            } catch (org.smpp.pdu.ValueNotSetException e) {
                logger.warn("Optional TLV SCCP_OA (0x4105) value not set.", e);
            } catch (IllegalArgumentException e) {
                logger.warn("Unsupported optional TLV SCCP_OA (0x4105) value: " + value[0]);
            } catch (UnsupportedEncodingException e) {
                logger.warn("Unsupported encoding ISO8859-1");
            }
        }

        if (dataSM.getExtraOptional((short) 0x4106) != null) {
            byte[] value = null;
            try {
                value = ((TLVOctets) dataSM.getExtraOptional((short) 0x4106)).getValue().getBuffer();
                receivedMessage.setSccpDestinationAddress(new String(value, 0, value.length - 1, "ISO8859-1"));
            } catch (org.smpp.pdu.ValueNotSetException e) {
                logger.warn("Optional TLV SCCP_DA (0x4106) value not set.", e);
            } catch (IllegalArgumentException e) {
                logger.warn("Unsupported optional TLV SCCP_DA (0x4106) value: " + value[0]);
            } catch (UnsupportedEncodingException e) {
                logger.warn("Unsupported encoding ISO8859-1");
            }
        }


        // Destination subunit, MS validity and message-waiting facilities are read after the
        // vendor tags here, whereas parseDeliverSM reads them before.
        if (dataSM.hasDestAddrSubunit()) {
            try {
                receivedMessage.setDestAddrSubunit(dataSM.getDestAddrSubunit());
            } catch (ValueNotSetException ex) {
                logger.warn("no DestAddrSubunit info, but reports that has it");
            }
        }

        if (dataSM.hasMsValidity()) {
            try {
                receivedMessage.setMsValidity(dataSM.getMsValidity());
            } catch (ValueNotSetException ex) {
                logger.warn("no MsValidity info, but reports that has it");
            }
        }

        if (dataSM.hasMsMsgWaitFacilities()) {
            try {
                receivedMessage.setMsMsgWaitFacilities(dataSM.getMsMsgWaitFacilities());
            } catch (ValueNotSetException ex) {
                logger.warn("no MsMsgWaitFacilities info, but reports that has it");
            }
        }

        // This read of tag 0x1402 acts only on a TLVString and passes setDeliverRoute the same
        // value the earlier block used. A TLVOctets value is left as the earlier block set it.
        if (dataSM.getExtraOptional((short) 0x1402) instanceof TLVString) {
            try {
                receivedMessage.setDeliverRoute(((TLVString) dataSM.getExtraOptional((short) 0x1402)).getValue());
            } catch (org.smpp.pdu.ValueNotSetException e) {
                logger.warn("Optional TLV (0x1402) value not set.", e);
            }
        }

        // Tag 0x4910 is read again with the same one-byte rule. A valid value is passed to
        // setDialogDirective a second time, and an invalid one is logged again.
        if (dataSM.getExtraOptional((short) 0x4910) != null) {
            byte[] value = null;
            try {
                value = ((TLVOctets) dataSM.getExtraOptional((short) 0x4910)).getValue().getBuffer();
                if (value.length != 1) {
                    logger.warn("Unexpected optional TLV (0x4910) value: " + ((TLVOctets) dataSM.getExtraOptional((short) 0x4910)).getValue().getHexDump() + " Expected 1 byte!");
                } else {
                    receivedMessage.setDialogDirective(value[0]);
                }
            } catch (org.smpp.pdu.ValueNotSetException e) {
                logger.warn("Optional TLV (0x4910) value not set.", e);
            } catch (IllegalArgumentException e) {
                logger.warn("Unsupported optional TLV (0x4910) value: " + value[0]);
            }
        }

        // No protocol id is set here, since data_sm carries no protocol_id field.
        return receivedMessage;
    }

    /**
     * One log4j Category shared by all instances. The level checks before building strings avoid
     * the concatenation cost when that level is off.
     */
    protected static Category logger = Category.getInstance(SMPPPDUListenerImpl.class);

}
