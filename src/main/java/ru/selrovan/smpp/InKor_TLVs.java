package ru.selrovan.smpp;

/**
 * Shared interface constant; its elements stay writable.
 */
public interface InKor_TLVs {
    /**
     * Message transport types, for the message itself and for the expected answer.
     */
    byte[] TT = {1, 2, 3};
}
