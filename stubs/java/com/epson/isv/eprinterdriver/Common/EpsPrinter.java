/*
 * Stand-in for the printer driver SDK's printer record (com.epson.isv.eprinterdriver.Common.EpsPrinter).
 * A plain data holder with the members the app uses; getFriendlyName returns the ssid given to the
 * constructor. No driver code, talks to no printer.
 */
package com.epson.isv.eprinterdriver.Common;

public class EpsPrinter {

    private final int supportFuncs;
    private final EpsProtocol epsProtocol;
    private final String manufacturerName;
    private final String modelName;
    private final String friendlyName;
    private final String location;
    private final String printerId;
    private String macAddress;
    private int language;

    public EpsPrinter(int supportFuncs, EpsProtocol epsProtocol, String manufacturerName,
                      String modelName, String ssid, String location, String printerId) {
        this.supportFuncs = supportFuncs;
        this.epsProtocol = epsProtocol;
        this.manufacturerName = manufacturerName;
        this.modelName = modelName;
        this.friendlyName = ssid;
        this.location = location;
        this.printerId = printerId;
    }

    public int getSupportFuncs() {
        return supportFuncs;
    }

    public EpsProtocol getEpsProtocol() {
        return epsProtocol;
    }

    public String getManufacturerName() {
        return manufacturerName;
    }

    public String getModelName() {
        return modelName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getLocation() {
        return location;
    }

    public String getPrinterID() {
        return printerId;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public int getLanguage() {
        return language;
    }

    public void setLanguage(int language) {
        this.language = language;
    }

    @Override
    public String toString() {
        return "EpsPrinter(model=" + modelName + ", location=" + location + ", mac=" + macAddress
                + ", id=" + printerId + ")";
    }
}
