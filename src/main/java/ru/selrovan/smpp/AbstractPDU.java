package ru.selrovan.smpp;

/**
 * What the gateway keeps of every PDU it hands on: its command id, sequence number and status,
 * and the connection it came through.
 */
public abstract class AbstractPDU {
    /**
     * Holds the SMPP command id.
     */
    private int type;
    private int sequenceNumber;
    private int status;
    private String connectionName;
    /**
     * Set by the connector on receipt; 0 until then.
     */
    private int connectionId;
    private String operatorName;

    /**
     * Leaves type, sequence number and status at 0.
     */
    public AbstractPDU() {
    }

    public AbstractPDU(int type, int seq, int status) {
        this.type = type;
        this.sequenceNumber = seq;
        this.status = status;
    }

    public int getType() {
        return type;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public int getStatus() {
        return status;
    }

    public String getConnectionName() {
        return connectionName;
    }

    public void setConnectionName(String connectionName) {
        this.connectionName = connectionName;
    }

    public int getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(int connectionId) {
        this.connectionId = connectionId;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }
}
