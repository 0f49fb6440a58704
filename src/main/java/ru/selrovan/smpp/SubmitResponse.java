package ru.selrovan.smpp;

/**
 * SUBMIT_SM_RESP: the SMSC's message id and the status class that ConnectorImpl.createStatusClass
 * gives its status.
 */
public class SubmitResponse extends AbstractPDU {
    private String messageId;
    /**
     * Stays 0 until setStatusClass is called, because the constructor never sets it.
     */
    private int statusClass;

    /**
     * The status class is not taken here and has to be set separately.
     */
    public SubmitResponse(int type, int seq, int status, String messageId) {
        super(type, seq, status);
        this.messageId = messageId;
    }

    public String getMessageId() {
        return messageId;
    }

    public int getStatusClass() {
        return statusClass;
    }

    public void setStatusClass(int statusClass) {
        this.statusClass = statusClass;
    }
}
