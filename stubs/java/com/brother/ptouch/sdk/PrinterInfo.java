/*
 * Stand-in for the Brother Print SDK (com.brother.ptouch.sdk), which is not served: only the members
 * that the project calls.
 */
package com.brother.ptouch.sdk;

/** The settings of one print session. */
public class PrinterInfo {
    public enum Model {
        QL_720NW(8260), QL_820NWB(8349);

        /** The model's USB product id (Brother's vendor id is 1273). */
        final int usbProductId;

        Model(int usbProductId) {
            this.usbProductId = usbProductId;
        }
    }

    public enum Port { USB, NET, BLUETOOTH }

    public enum PaperSize { CUSTOM }

    public enum Orientation { PORTRAIT }

    public enum PrintMode { FIT_TO_PAGE }

    public enum PrintQuality { HIGH_RESOLUTION }

    public enum ErrorCode {
        ERROR_NONE,
        /** The printer is absent, off or does not answer. */
        ERROR_COMMUNICATION_ERROR,
        /** The file is no PDF, or has no such page. */
        ERROR_FILE_NOT_SUPPORTED,
        ERROR_WRONG_LABEL
    }

    public Model printerModel = Model.QL_820NWB;
    public Port port = Port.USB;
    public String ipAddress = "";
    public String macAddress = "";
    public PaperSize paperSize = PaperSize.CUSTOM;
    public Orientation orientation = Orientation.PORTRAIT;
    public int numberOfCopies = 1;
    public PrintMode printMode = PrintMode.FIT_TO_PAGE;
    public int labelNameIndex;
    public boolean isAutoCut = true;
    public boolean isCutAtEnd;
    public String workPath = "";
    public PrintQuality printQuality = PrintQuality.HIGH_RESOLUTION;
}
