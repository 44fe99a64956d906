/*
 * Stand-in for the Brother Print SDK (com.brother.ptouch.sdk), which is not served: only the members
 * that the project calls. It prints nothing: it finds the printer (a USB device that the UsbManager
 * lists with Brother's vendor id and the model's product id, a bonded Bluetooth device with the
 * given MAC address, or a network printer that accepts a connection on the raw print port of the
 * given address: 9100, or the setting printer.port), counts the pages of the PDF it is given, and
 * records each page it prints with its settings in PRINTED. Like the SDK, it keeps the UsbManager it
 * was last given for its USB prints.
 */
package com.brother.ptouch.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Printer {
    static final int BROTHER_VENDOR_ID = 1273;
    static final int RAW_PRINT_PORT = 9100;
    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?!s)");

    /** One printed page, with the settings it was printed with. */
    public static class Page {
        public final String path;
        public final int page;
        public final PrinterInfo.Model model;
        public final PrinterInfo.Port port;
        public final String address;
        public final int labelNameIndex;

        Page(String path, int page, PrinterInfo info) {
            this.path = path;
            this.page = page;
            this.model = info.printerModel;
            this.port = info.port;
            this.address = info.port == PrinterInfo.Port.NET ? info.ipAddress
                    : info.port == PrinterInfo.Port.BLUETOOTH ? info.macAddress : "";
            this.labelNameIndex = info.labelNameIndex;
        }
    }

    /** Every page printed in this process, oldest first. */
    public static final List<Page> PRINTED = Collections.synchronizedList(new ArrayList<Page>());

    /** Printers between startCommunication and endCommunication. */
    public static final AtomicInteger COMMUNICATING = new AtomicInteger();

    private static PrinterInfo userPrinterInfo;

    private PrinterInfo printerInfo = new PrinterInfo();
    private BluetoothAdapter bluetoothAdapter;
    private static UsbManager usbManager;
    private boolean communicating;

    public static PrinterInfo getUserPrinterInfo() {
        return userPrinterInfo;
    }

    /** The spec of the model last set. */
    public static PrinterSpec getSpec() {
        return new PrinterSpec(userPrinterInfo == null ? 0 : userPrinterInfo.printerModel.usbProductId);
    }

    public boolean setPrinterInfo(PrinterInfo info) {
        printerInfo = info;
        userPrinterInfo = info;
        return true;
    }

    public PrinterInfo getPrinterInfo() {
        return printerInfo;
    }

    public void setBluetooth(BluetoothAdapter adapter) {
        bluetoothAdapter = adapter;
    }

    /** The first listed printer of the set model, or null. */
    public UsbDevice getUsbDevice(UsbManager manager) {
        if (manager == null) {
            return null;
        }
        usbManager = manager;
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (device.getVendorId() == BROTHER_VENDOR_ID && device.getProductId() == printerInfo.printerModel.usbProductId) {
                return device;
            }
        }
        return null;
    }

    public boolean startCommunication() {
        if (!communicating) {
            COMMUNICATING.incrementAndGet();
        }
        communicating = true;
        return true;
    }

    public boolean endCommunication() {
        if (communicating) {
            COMMUNICATING.decrementAndGet();
        }
        communicating = false;
        return true;
    }

    /** The number of page objects in the PDF, 0 for a missing file or one that is no PDF. */
    public int getPDFFilePages(String path) {
        String text = readPdf(path);
        if (text == null) {
            return 0;
        }
        int pages = 0;
        Matcher matcher = PAGE_OBJECT.matcher(text);
        while (matcher.find()) {
            pages++;
        }
        return pages;
    }

    /** Prints one page (from 1) of the PDF on the printer of the settings. */
    public PrinterStatus printPdfFile(String path, int page) {
        PrinterStatus status = new PrinterStatus();
        if (!printerAnswers()) {
            status.errorCode = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
        } else if (page < 1 || page > getPDFFilePages(path)) {
            status.errorCode = PrinterInfo.ErrorCode.ERROR_FILE_NOT_SUPPORTED;
        } else {
            PRINTED.add(new Page(path, page, printerInfo));
        }
        return status;
    }

    private boolean printerAnswers() {
        switch (printerInfo.port) {
            case NET:
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(printerInfo.ipAddress, Integer.getInteger("printer.port", RAW_PRINT_PORT)), 2000);
                    return true;
                } catch (Exception e) {
                    return false;
                }
            case BLUETOOTH:
                if (bluetoothAdapter == null || bluetoothAdapter.getBondedDevices() == null) {
                    return false;
                }
                for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
                    if (device.getAddress().equalsIgnoreCase(printerInfo.macAddress)) {
                        return true;
                    }
                }
                return false;
            default:
                UsbDevice device = getUsbDevice(usbManager);
                return device != null && usbManager.hasPermission(device);
        }
    }

    private static String readPdf(String path) {
        try {
            byte[] bytes = Files.readAllBytes(new File(path).toPath());
            String text = new String(bytes, StandardCharsets.ISO_8859_1);
            return text.startsWith("%PDF") ? text : null;
        } catch (Exception e) {
            return null;
        }
    }
}
