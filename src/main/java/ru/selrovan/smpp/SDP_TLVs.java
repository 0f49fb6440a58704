package ru.selrovan.smpp;

/**
 * RESPONSES is a public mutable array, so writing an element changes it for every reader.
 */
public interface SDP_TLVs {
    /**
     * SDP response types.
     */
    byte[] RESPONSES = {0, 1, 2};
}
