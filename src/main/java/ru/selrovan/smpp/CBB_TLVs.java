package ru.selrovan.smpp;

/**
 * Interface fields are public static final, but the array elements stay writable.
 */
public interface CBB_TLVs {
    /**
     * Charging types a message may carry.
     */
    byte[] CHARGE = {0, 1, 2};
}
