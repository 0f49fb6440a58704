package ru.selrovan.smpp;

/**
 * Connector of the Bercut platform; MegafonKavkazConnectorImpl logs under its category.
 */
public class BercutConnectorImpl extends ConnectorImpl {
}
