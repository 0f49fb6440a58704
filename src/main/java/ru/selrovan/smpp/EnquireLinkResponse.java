/*
 * Response to an ENQUIRE_LINK that carries only the command id, sequence number and status held by
 * AbstractPDU.
 */
package ru.selrovan.smpp;

public class EnquireLinkResponse extends AbstractPDU {

    public EnquireLinkResponse(int type, int seq, int status) {
        super(type, seq, status);
    }
}
