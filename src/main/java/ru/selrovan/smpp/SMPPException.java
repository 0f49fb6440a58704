/*
 * A checked exception for SMPP failures that carries a message and, through its second
 * constructor, the underlying cause.
 */
package ru.selrovan.smpp;

public class SMPPException extends Exception {

    public SMPPException(String message) {
        super(message);
    }

    public SMPPException(String message, Throwable cause) {
        super(message, cause);
    }
}
