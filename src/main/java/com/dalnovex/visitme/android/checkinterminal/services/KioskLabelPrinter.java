/*
 * Turns the stored printer settings into a configured SDK `Printer`, finds a supported printer
 * among attached USB devices, and prints a PDF label page by page. `getPrinterDefinition` reads
 * model, connection, label and quality choices from the settings held by `ApplicationSingelton`
 * and returns a new `Printer` each call. Callers pass that `Printer` to `printPdf`, which opens
 * communication, prints every page and closes communication even when a page fails.
 * `getSupportedConnectedPrinter` is a separate scan that only compares vendor and product IDs
 * against the static values below.
 */
package com.dalnovex.visitme.android.checkinterminal.services;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;
import android.widget.Toast;

import com.brother.ptouch.sdk.LabelInfo;
import com.brother.ptouch.sdk.Printer;
import com.brother.ptouch.sdk.PrinterInfo;
import com.brother.ptouch.sdk.PrinterStatus;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.models.SettingsPrinter;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * label printing manager implemented for the appllication process of label printing
 */
public class KioskLabelPrinter {
    /**
     * Broadcast action string that the USB receiver in `PrintingManager` compares against to
     * recognise permission results for the label printer.
     */
    public  final static String ACTION_USB_PERMISSION_LABLE_PRINTER = "com.android.label.printer.USB_PERMISSION";
    /**
     * Vendor ID that `getSupportedConnectedPrinter` compares with `UsbDevice.getVendorId()`; it is
     * a public static field that is not final, so other code can reassign it.
     */
    public  static int BORTHER_VENDOR_ID = 1273;

    /**
     * Settings are read fresh on every call, so a changed model, port or label takes effect at the
     * next print; unrecognised strings fall back to defaults instead of failing.
     */
    static public  Printer getPrinterDefinition(UsbManager mUsbManager, Context context){
        Printer printer = new Printer();
        PrinterInfo info  = new PrinterInfo();
        SettingsPrinter sp = ApplicationSingelton.getInstance().getPrinterSettings(context);
        // The match is exact and case-sensitive, so any other value, such as "ql_820nwb", falls to
        // `QL_820NWB`; a null model string would make the switch throw `NullPointerException`.
        switch (sp.getPrinter_model()){
            case "QL_820NWB":
                info.printerModel = PrinterInfo.Model.QL_820NWB;
                break;
            case "QL_720NW":
                info.printerModel = PrinterInfo.Model.QL_720NW;
                break;
            default:
                info.printerModel = PrinterInfo.Model.QL_820NWB;
                break;
        }
        // Only the exact strings "NETWORK" and "BLUETOOTH" pick those ports; every other
        // connection type, including lowercase variants, ends up on USB.
        if(sp.getConnection_type().equals("NETWORK")){
            info.port = PrinterInfo.Port.NET;
            // Set IP address
            info.ipAddress = sp.getIp_address();
        }else if (sp.getConnection_type().equals("BLUETOOTH")){
            info.port = PrinterInfo.Port.BLUETOOTH;
            // Set MAC address
            info.macAddress = sp.getMac_address();
            // The Bluetooth port needs the device's default adapter handed to the printer before
            // it can communicate.
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            printer.setBluetooth(mBluetoothAdapter);
        }else {
            // Set USB
            info.port = PrinterInfo.Port.USB;
        }
        // A custom paper size with `FIT_TO_PAGE` scales each PDF page onto the label that
        // `labelNameIndex` selects below.
        info.paperSize = PrinterInfo.PaperSize.CUSTOM;
        // Set Orientation
        info.orientation =  PrinterInfo.Orientation.PORTRAIT;
        // Set number of copies
        info.numberOfCopies = 1;
        // Set print mode
        info.printMode =  PrinterInfo.PrintMode.FIT_TO_PAGE;
        // Each label name is stored as its ordinal in `LabelInfo.QL700`: for example, "W62" stores
        // the position of `W62` in that enum. Unknown names get the `W29H90` ordinal.
        switch (sp.getPrinter_label()){
            case "W50":
                info.labelNameIndex = (LabelInfo.QL700.W50).ordinal();
                break;
            case "W62":
                info.labelNameIndex = (LabelInfo.QL700.W62).ordinal();
                break;
            case "W29H90":
                info.labelNameIndex = (LabelInfo.QL700.W29H90).ordinal();
                break;
            case "W62RB":
                info.labelNameIndex = (LabelInfo.QL700.W62RB).ordinal();
                break;
            case "W60H86":
                info.labelNameIndex = (LabelInfo.QL700.W60H86).ordinal();
                break;
            default:
                info.labelNameIndex = (LabelInfo.QL700.W29H90).ordinal();
                break;
        }
        // Cuts after every label, with no extra cut once the whole job finishes.
        info.isAutoCut = true;
        info.isCutAtEnd = false;

        // The SDK work directory sits under the app's private files directory and is created on
        // first use.
        File workPath = new File(context.getFilesDir(), "brother_work_path");

        if (!workPath.exists()) {
            workPath.mkdirs();
        }
        info.workPath = workPath.getAbsolutePath();
        info.printQuality = PrinterInfo.PrintQuality.HIGH_RESOLUTION;

        // Set the printer info
        printer.setPrinterInfo(info);
        return  printer;
    }

    /**
     * Product IDs accepted by `getSupportedConnectedPrinter` once the vendor ID matches.
     */
    static public Set<Integer> supportedPrinterProductId = new HashSet<>(Arrays.asList(8260,8349));

    /**
     * Walks every attached USB device, logging and toasting its IDs, and returns the product ID of
     * the first device whose vendor and product both match. `HashMap` order is not fixed, so with
     * two supported printers either may be returned.
     */
    static public int getSupportedConnectedPrinter(HashMap<String,UsbDevice> deviceList, Context ctx){
        Iterator<String> deviceIterator = deviceList.keySet().iterator();
        while(deviceIterator.hasNext()){
            UsbDevice device = deviceList.get(deviceIterator.next());
            Log.i("KioskLabelPrinter", "##########################");
            Log.i("KioskLabelPrinter",String.valueOf(device.getProductId()));
            Log.i("KioskLabelPrinter",device.getProductName()!= null?device.getProductName():"");
            Log.i("KioskLabelPrinter",String.valueOf(device.getVendorId()));
            Log.i("KioskLabelPrinter", "##########################");
            Toast.makeText(ctx,String.valueOf(device.getProductId())+" "+device.getProductName()+" "+String.valueOf(device.getVendorId()),Toast.LENGTH_SHORT).show();
            // The vendor check comes first, so devices from other vendors are skipped even if
            // their product ID appears in the set.
            if(BORTHER_VENDOR_ID == device.getVendorId()){
                Log.i("KioskLabelPrinter", "##########################");
                Log.i("KioskLabelPrinter",String.valueOf(device.getProductId()));
                Log.i("KioskLabelPrinter",device.getProductName()!= null?device.getProductName():"");
                Log.i("KioskLabelPrinter",device.getVendorId()>0?String.valueOf(device.getVendorId()):"");
                Log.i("KioskLabelPrinter", "##########################");
                if(supportedPrinterProductId.contains(device.getProductId())){
                    return device.getProductId();
                }
            }

        }
        // Returned when no device matches, including when the map is empty.
        return -1;
    }

    /**
     * Requires a `Printer` configured by `getPrinterDefinition`; any page error is turned into an
     * exception for the caller to report.
     */
    static public void printPdf(Printer printer, String file, Context ctx) throws  Exception{
        //Start Print
        printer.startCommunication();
        // The `finally` block closes communication whether the loop finishes or throws, so the
        // next job can start communication again.
        try {
        //Check the number of pages of the PDF file
        int nPage = printer.getPDFFilePages(file);
        // Print start page to last page
        for (int i=1 ; i<=nPage ; i++) {
            // Pages are numbered from 1 through `nPage` inclusive: a 2-page PDF prints pages 1 and
            // 2, and a count of 0 prints nothing.
            PrinterStatus status = printer.printPdfFile(file, i);
            // The first failing page stops the job, so later pages are not printed.
            if (status.errorCode != PrinterInfo.ErrorCode.ERROR_NONE) {
                String labelNameMsg = "";

                // For a wrong-label error the message also carries the configured label index, to
                // help compare it against the loaded roll.
                if(status.errorCode == PrinterInfo.ErrorCode.ERROR_WRONG_LABEL)
                    labelNameMsg = " LabelNameIndex of "+printer.getPrinterInfo().labelNameIndex;

                // The message combines device ID, error code name, front desk ID and front desk
                // name, so the alert sent upstream identifies which kiosk failed.
                throw new Exception("Something went wrong : "+ApplicationSingelton.getInstance().getDeviceID()+"   ERROR : "+status.errorCode.name()+ labelNameMsg +"   Location : "+ApplicationSingelton.getInstance().getFrontDesk(ctx).getFrontDeskId()+" "+ApplicationSingelton.getInstance().getFrontDesk(ctx).getName());
            }
        }
        } finally {
            // Always runs after `startCommunication`, including after the wrong-label exception
            // above.
            printer.endCommunication();
        }
    }

}
