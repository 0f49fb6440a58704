/*
 * Thread named "terminator" whose run method calls shutdown on the proxy passed to its
 * constructor.
 */
package ru.selrovan.smpp.proxy;

public class SocketProxyShutdownHook extends Thread {

    SocketProxy proxy;

    public SocketProxyShutdownHook(SocketProxy proxy) {
        super("terminator");
        this.proxy = proxy;
    }

    @Override
    public void run() {
        proxy.shutdown();
    }
}
