/*
 * Declares an empty interface in the SMPP package that holds no constants and no methods.
 */
package ru.selrovan.smpp;

public interface Routing_TLVs {
}
