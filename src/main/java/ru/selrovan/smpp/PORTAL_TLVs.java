/*
 * Declares an empty marker interface in the SMPP package, with no constants or methods.
 */
package ru.selrovan.smpp;

public interface PORTAL_TLVs {
}
