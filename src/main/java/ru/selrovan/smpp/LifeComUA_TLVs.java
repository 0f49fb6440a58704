package ru.selrovan.smpp;

/**
 * A charging id of 0 reads "free" and 1 "charged"; any other id is outside the table.
 */
public interface LifeComUA_TLVs {
    /**
     * Charging ids; a charging id is an index into this table.
     */
    String[] values = {"free", "charged"};
}
