/*
 * Carries the DATA_SM_RESP fields beyond those of a submit response. Each field starts at a marker
 * meaning absent, and the setters store values as given, so callers test for -1 or null before
 * using a field.
 */
package ru.selrovan.smpp;

/**
 * DATA_SM_RESP: a submit response with the optional TLVs a DATA_SM_RESP may carry; -1 and null mean
 * not set.
 */
public class DataResponse extends SubmitResponse {
    /**
     * -1 is the byte 0xFF; the byte fields use it as their absent marker.
     */
    private byte deliveryFailureReason = -1;
    /**
     * The array is stored and returned by reference, not copied.
     */
    private byte[] networkErrorCode = null;
    private String additionalStatusInfoText = null;
    private byte dpfResult = -1;

    public DataResponse(int type, int seq, int status, String messageId) {
        super(type, seq, status, messageId);
    }

    public byte getDeliveryFailureReason() {
        return deliveryFailureReason;
    }

    public void setDeliveryFailureReason(byte deliveryFailureReason) {
        this.deliveryFailureReason = deliveryFailureReason;
    }

    public byte[] getNetworkErrorCode() {
        return networkErrorCode;
    }

    public void setNetworkErrorCode(byte[] networkErrorCode) {
        this.networkErrorCode = networkErrorCode;
    }

    public String getAdditionalStatusInfoText() {
        return additionalStatusInfoText;
    }

    public void setAdditionalStatusInfoText(String additionalStatusInfoText) {
        this.additionalStatusInfoText = additionalStatusInfoText;
    }

    public byte getDpfResult() {
        return dpfResult;
    }

    public void setDpfResult(byte dpfResult) {
        this.dpfResult = dpfResult;
    }
}
