/*
 * Stand-in for the printer driver SDK's protocol value (com.epson.isv.eprinterdriver.Common.EpsProtocol).
 * It only holds the int it was built with. No driver code, talks to no printer.
 */
package com.epson.isv.eprinterdriver.Common;

public class EpsProtocol {

    private final int protocol;

    public EpsProtocol(int protocol) {
        this.protocol = protocol;
    }

    public int getProtocol() {
        return protocol;
    }

    @Override
    public String toString() {
        return "EpsProtocol(" + protocol + ")";
    }
}
