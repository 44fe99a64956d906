package com.daltavel.pktusb;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ParseDataTest {

    private static List<Integer> frame(int start, int[] prefix, String text, int... end) {
        List<Integer> bytes = new ArrayList<>();
        bytes.add(start);
        for (int b : prefix) bytes.add(b);
        for (char c : text.toCharArray()) bytes.add((int) c);
        for (int b : end) bytes.add(b);
        return bytes;
    }

    @Test
    public void passportZoneIsReadFromTheOcrFrame() {
        String mrz = "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<\r"
                + "L898902C36UTO7408122F1204159ZE184226B<<<<<10";
        EventArguments.OnReceivedOCR ocr = new EventArguments.OnReceivedOCR(frame(0x1C, new int[]{0x02}, mrz, 0x03, 0x1D));

        assertEquals("P", ocr.OCRData.type);
        assertEquals("UTO", ocr.OCRData.code);
        assertEquals("ERIKSSON", ocr.OCRData.surname);
        assertEquals("ANNA MARIA", ocr.OCRData.givenname);
        assertEquals("L898902C3", ocr.OCRData.passportnr);
        assertEquals("UTO", ocr.OCRData.nationality);
        assertEquals("740812", ocr.OCRData.dateofbirth);
        assertEquals("F", ocr.OCRData.sex);
        assertEquals("120415", ocr.OCRData.dateofexpiry);
        assertEquals("ZE184226B", ocr.OCRData.optionaldata1);
        assertEquals("", ocr.OCRData.mrzline3);
    }

    @Test
    public void magneticTracksKeepSentinelsAndChecksumOnlyWhenAsked() {
        List<Integer> msr = frame(0x0E, new int[0], "%B4000^DOE/JOHN^2512?X;4000=2512?Y", 0x0F);

        ParseData.MSR.Data bare = new EventArguments.OnReceivedMSR(msr, false, false).MSRData;
        assertEquals("B4000^DOE/JOHN^2512", bare.Track1);
        assertEquals("4000=2512", bare.Track2);
        assertEquals("", bare.Track3);

        ParseData.MSR.Data full = new EventArguments.OnReceivedMSR(msr, true, true).MSRData;
        assertEquals("%B4000^DOE/JOHN^2512?X", full.Track1);
        assertEquals(";4000=2512?Y", full.Track2);
    }

    @Test
    public void barcodeFrameNamesItsSymbology() {
        ParseData.Barcode.Data qr = new EventArguments.OnReceivedBarcode(frame(0x1E, new int[]{0x02}, "7VISIT-123", 0x0D, 0x03, 0x1F)).barcodeData;
        assertEquals("QR Code", qr.barcodetype);
        assertEquals("VISIT-123", qr.barcode);

        int[] scanner = {']', 'L', 'D', 'L', '1'};
        ParseData.Scanner.Data pdf = ParseData.Scanner.ParseRawData(scanner);
        assertEquals("PDF417", pdf.Barcode.barcodetype);
        assertEquals("DL1", pdf.Barcode.barcode);
    }
}
