package com.daltavel.pktusb;

import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

//Class implements all functionality which is allowed under Android
public class USB_Device{

    /**
     * Log tag for every Log call in this class, including the ones in the DaltaVelDeviceException
     * constructors at the end.
     */
    private String TAG = "Acmekey: USB_Device";

    private UsbDevice mDevice; //global for used hid_device device
    private UsbDeviceConnection mConnection; //global for used hid_device connection
    private UsbInterface mInterface; // global for used hid_device interface
    private UsbEndpoint mEndpointIN; // global for used hid_device IN endpoint
    /**
     * Created and initialized inside BufferThread, not in the constructor, so it stays null until
     * that thread has started and found a connection and an endpoint.
     */
    private UsbRequest requestIN; // global for used hid_device IN UsbRequest

    private UsbDeviceConnection mConnection_Airline; //global for used hid_device connection
    private UsbInterface mInterface_Airline; // global for used hid_device interface
    private UsbEndpoint mEndpointIN_Airline; // global for used hid_device IN endpoint
    private UsbEndpoint mEndpointOUT_Airline; // global for used hid_device OUT endpoint
    /**
     * WriteDataAirline queues every outgoing Airline packet on this request; it is null until Open
     * reaches the Airline setup, and while it is null a queue attempt throws inside
     * WriteDataAirline's try, which then returns the bytes counted so far.
     */
    private UsbRequest requestOUT_Airline; // global for used hid_device OUT UsbRequest

    private UsbDevice mDevice_Handscanner; //global for honeywell_device device
    private UsbDeviceConnection mConnection_Handscanner; //global for honeywell_device connection
    private UsbInterface mInterface_Handscanner; // global for honeywell_device interface
    private UsbEndpoint mEndpointIN_Handscanner; // global for honeywell_device IN endpoint
    private UsbEndpoint mEndpointOUT_Handscanner; // global for honeywell_device OUT endpoint

    /**
     * Read by BufferThread_Scanner, written by WriteScanner and closed in Open's failure path and
     * in Destroy; it is null when no scanner descriptor was passed in.
     */
    private SerialDevice mDevice_Scanner = null; //global for moveon serial device

    /**
     * Filled once by Open from ReadTCOVersionString and split into the fields below; it stays
     * empty when the read fails or nothing comes back.
     */
    private String VersionString = ""; //hid_device version string
    private String Copyright = ""; //hid_device copyright
    private String FirmwareVersion = ""; //hid_device firmware version
    private String FirmwareDate = ""; //hid_device firmware date
    private String BootloaderVersion = ""; //hid_device bootloader version
    private String ProductCode = ""; //hid_device product code
    private String SerialNumber = ""; //hid_device serial number
    private String ProductNumber = ""; //hid_device product number

    /**
     * Both codes start at -7 and are set to -13 at the start of each keytable write or read; the
     * negative values stored later choose the progress message that is reported.
     */
    private int ReturnDownload = -7; //hid_device keytable-download save return value
    private int ReturnUpload = -7; //hid_device keytable-upload save return value
    /**
     * Incremented before each block in sendBlockMWX and set to -1 after an acknowledged block with
     * ID 3, so IDs run 1, 2, 3, 0, 1 and the expected acknowledge is 0x20 plus the ID. It keeps
     * its value between uploads.
     */
    private int ucID_Byte = 0; //hid_device packet id for keytable write blocks

    private Thread ReadThread; //hid_device ReadThread
    /**
     * One stop flag for every buffer, read and trigger thread. Close sets it to false, and nothing
     * in this class sets it back to true, so threads started by a later Open would leave their
     * loops at once.
     */
    private volatile boolean RUN = true; //hid_device ReadThread is running

    /**
     * Each MyTimer here is used as a frame collector: a read thread calls StartTask when a start
     * byte appears, appends chunks to its Data while Read is set, and calls StopTask once the end
     * byte is found.
     */
    private MyTimer timerMSR; //hid_device timer for MSR data
    private MyTimer timerOCR; //hid_device timer for OCR data
    private MyTimer timerARINC; //hid_device timer for ARINC data
    private MyTimer timerAUX; //hid_device timer for AUX data

    /**
     * Filled by BufferThread and emptied by runDataThread, ReadLocked, readBlockMWX, sendBlockMWX
     * and StartKeytableWrite; which of them gets a chunk depends on LockReadThread.
     */
    private RingBuffer BUFFER; //hid_device Buffer
    private Thread BufferThread; //hid_device BufferThread

    /**
     * Cache of the decoded first keytable block. KeyTableReadStart fills it once, and
     * StartKeytableWrite clears it so the checksum is read again from the device after an upload.
     */
    private int[] DeviceKeytableStart = null; //hid_device keytable-read (start address 0x0000)

    /**
     * Both flags are passed into every OnReceivedMSR built here, whether from ReadMSR or from one
     * of the read threads.
     */
    private boolean msrSentinels = false; //hid_device send MSR sentinels (SS&ES)
    private boolean msrChecksum = false; //hid_device send MSR checksum (LRC)

    private Thread ReadThread_Airline; //hid_device ReadThread for Airline device
    private Thread BufferThread_Airline; //hid_device BufferThread for Airline device
    private MyTimer timerMSR_Airline; // hid_device timer for MSR data
    private MyTimer timerOCR_Airline; // hid_device timer for OCR data
    private MyTimer timerBarcode_Airline; // hid_device timer for Barcode data
    private MyTimer timerARINC_Airline; //hid_device timer for ARINC data
    private RingBuffer BUFFER_Airline; //hid_device Buffer for Airline device

    private Thread ReadThread_Scanner; //hid_device ReadThread for Scanner device
    private Thread BufferThread_Scanner; //hid_device BufferThread for Scanner device
    private MyTimer timerScanner; // hid_device timer for scanner data
    private MyTimer timerOCR_Scanner; // hid_device timer for OCR data
    private MyTimer timerBarcode_Scanner; // hid_device timer for Barcode data
    private MyTimer timerARINC_Scanner; //hid_device timer for ARINC data
    private MyTimer timerImage_Scanner; //hid_device timer for Image data

    private Thread TriggerThread; //hid_device ReadThread for Scanner trigger
    private RingBuffer BUFFER_Scanner; //hid_device Buffer for Scanner device

    private Thread ReadThread_Handscanner; //hid_device ReadThread for Handscanner device
    private Thread BufferThread_Handscanner; //hid_device BufferThread for Handscanner device
    private MyTimer timerHandscanner; // hid_device timer for handscanner data

    private RingBuffer BUFFER_Handscanner; //hid_device Buffer for Handscanner device

    /**
     * True from getSnapShot until the image end is found or the document-removed pattern arrives;
     * while it is set, TriggerThread does not re-arm the trigger and getSnapShot ignores new
     * requests.
     */
    private boolean takeSnapshot = false; //hid_device Scan document timer
    /**
     * Set by getSnapShot and used by StoreImage as the part of the file name after the timestamp.
     */
    private String PictureName = ""; //hid_device picture name
    /**
     * Last OCR result that reached a listener; it is attached to the next OnReceivedPicture so the
     * image can be matched to the document data.
     */
    private EventArguments.OnReceivedOCR LastOCR = null;

    /**
     * Starts from the descriptor and is set to false when Airline initialization is interrupted;
     * the scanner and handscanner setups in Open are only reached when it is true.
     */
    private boolean AirlineDevice = false;
    private boolean ScannerDevice = false;
    private boolean HandscannerDevice = false;
    /**
     * Set at the end of Open from the two scanner flags and later by SetScannerEnabled, which
     * forces it back to false when no scanner is present.
     */
    private boolean ScannerEnabled = false;

    /**
     * Set when runDataThread_Airline sees the document-inserted pattern and cleared on the removed
     * pattern; TriggerThread skips re-arming while it is true.
     */
    private boolean DocumentDetected = false;

    /**
     * Updated only by runDataThread after each poll of BUFFER. ReadLocked waits for it to be true
     * before it takes over the buffer, so a running event frame is not cut off by a request.
     */
    private boolean BufferEmpty = true;
    /**
     * While true, runDataThread skips polling BUFFER and leaves the data to ReadLocked or the
     * keytable transfer. ReadLocked clears it in its finally block; the keytable paths clear it
     * when they finish.
     */
    private volatile boolean LockReadThread = false;

    /**
     * Counterparts of the two flags above for the Airline buffer, used by ReadLocked when
     * isAirline is true and maintained by runDataThread_Airline.
     */
    private boolean BufferEmpty_Airline = true;
    private volatile boolean LockReadThread_Airline = false;

    private boolean BufferEmpty_Scanner = true;
    private volatile boolean LockReadThread_Scanner = false;

    private boolean BufferEmpty_Handscanner = true;
    private volatile boolean LockReadThread_Handscanner = false;

    /**
     * Only copies handles and flags from the descriptors; nothing is opened or checked here, and
     * Open later tests mDevice. PKT_ must not be null because its fields are read without a check,
     * while a null SCN_ or HAND_ clears that device's fields and flag.
     */
    public USB_Device(PKTUSBAPI_Class.DEV_PKT PKT_, PKTUSBAPI_Class.DEV_SCN SCN_, PKTUSBAPI_Class.DEV_HAND HAND_) throws DaltaVelDeviceException{

        //Init PKT4000
        mDevice = PKT_.devPKT;
        mConnection = PKT_.mConnection;
        mInterface = PKT_.mInterface;
        mEndpointIN = PKT_.mEndpointIN;

        //Init PKT4000 Airline
        AirlineDevice = PKT_.foundAirline;
        mConnection_Airline = PKT_.mConnection_Airline;
        mInterface_Airline = PKT_.mInterface_Airline;
        mEndpointIN_Airline = PKT_.mEndpointIN_Airline;
        mEndpointOUT_Airline = PKT_.mEndpointOUT_Airline;

        //Init MoveON Scanner
        if(SCN_ != null){
            // ScannerDevice only records that a scanner descriptor was given; Open can clear it
            // when the scanner setup fails.
            ScannerDevice = true;
            mDevice_Scanner = SCN_.SerialDevice;
        }else{
            ScannerDevice = false;
            mDevice_Scanner = null;
        }

        //Init Honeywell Handscanner
        if(HAND_ != null){
            HandscannerDevice = true;
            mDevice_Handscanner = HAND_.devHandscanner;
            mConnection_Handscanner = HAND_.mConnection_Handscanner;
            mInterface_Handscanner = HAND_.mInterface_Handscanner;
            mEndpointIN_Handscanner = HAND_.mEndpointIN_Handscanner;
            mEndpointOUT_Handscanner = HAND_.mEndpointOUT_Handscanner;
        }else{
            HandscannerDevice = false;
            mDevice_Handscanner = null;
            mConnection_Handscanner = null;
            mInterface_Handscanner = null;
            mEndpointIN_Handscanner = null;
            mEndpointOUT_Handscanner = null;
        }

        Log.i(TAG, "USB_Device() class created");
    }

    //Open PKT4000 HidDevice
    public boolean Open() {

        // Open starts the keyboard buffer and read threads first, because ReadTCOVersionString
        // goes through ReadLocked, which needs BufferThread filling BUFFER and runDataThread
        // reporting BufferEmpty. Every exception, including the DaltaVelDeviceException thrown
        // below, is caught at the end and turns into false; threads started before the failure
        // keep running until Close clears RUN.
        try {

            // Without a device nothing can be opened; the exception is caught by this method's own
            // handler, so the caller only sees false.
            if(mDevice == null){
                throw new DaltaVelDeviceException("mDevice == null", -1);
            }

            //Wait for INTERFACE to avoid NPE when reading before INTERFACE is set
            if(mDevice.getProductId() == 0xB09){
                Sleep(1000);
            }

            //Init Ringbuffer
            BUFFER = new RingBuffer();
            // Reads one report at a time by queueing requestIN and blocking in requestWait, then
            // copies all bytes of the shared ByteBuffer except the first into BUFFER as 0..255
            // ints. Exceptions are swallowed so the loop keeps polling until RUN turns false.
            BufferThread = new Thread(new Runnable(){
                @Override
                public void run(){

                    int PACKAGE;
                    // The packet size of mEndpointIN fixes the buffer size for the whole life of
                    // this thread, so the endpoint must be set by the descriptor before Open.
                    int ANDROID_MAX_PACKAGE = mEndpointIN.getMaxPacketSize();

                    ByteBuffer buffer = ByteBuffer.allocate(ANDROID_MAX_PACKAGE);
                    requestIN = new UsbRequest();

                    if((mConnection != null) && (mEndpointIN != null)){
                        requestIN.initialize(mConnection, mEndpointIN);

                        Log.i(TAG, "USB_Device(): BufferThread started");
                        while (RUN) {
                            try {
                                if (mConnection != null) {

                                    requestIN.queue(buffer, ANDROID_MAX_PACKAGE);
                                    // requestWait returns whichever request completed on this
                                    // connection; only requestIN counts, and any other result
                                    // leaves PACKAGE at 0 so nothing is written for that round.
                                    if(mConnection.requestWait() == requestIN){
                                        PACKAGE = ANDROID_MAX_PACKAGE;
                                    }else{
                                        PACKAGE = 0;
                                    }

                                    if(PACKAGE > 0){

                                        //Drop the first byte of the report
                                        byte[] data = buffer.array();
                                        // Each chunk has maxPacketSize - 1 entries, the whole
                                        // buffer minus the first byte; & 0xFF turns signed bytes
                                        // into 0..255, so -1 becomes 255.
                                        int[] data_temp2 = new int[data.length - 1];

                                        for (int i = 1; i < data.length; i++) {
                                            data_temp2[i - 1] = (int)(data[i] & 0xFF);
                                        }
                                        BUFFER.Write(data_temp2);
                                    }
                                }
                            } catch (Exception e) {
                                // Do nothing
                            }
                        }
                    }else{
                        Log.e(TAG, "USB_Device(): BufferThread failed !(mConnection != null && mEndpointIN != null)");
                    }
                }
            });
            BufferThread.start();

            //Init Readthread
            ReadThread = new Thread(runDataThread);
            // From here on BUFFER has a reader, runDataThread, which takes every chunk unless
            // LockReadThread is set.
            ReadThread.start();

            // Frame collectors used by runDataThread for MSR, OCR, ARINC and AUX frames; each
            // frame type fills only its own timer's Data.
            timerMSR = new MyTimer(1000);
            timerOCR = new MyTimer(1000);
            timerARINC = new MyTimer(1000);
            timerAUX = new MyTimer(1000);

            try {

                //Requesting Version String (Hid_Device READY STATUS)
                Sleep(1000);
                Log.i(TAG, "USB_Device(): Read VersionString");
                VersionString = this.ReadTCOVersionString();
                // An empty string means ReadLocked returned no reply; the version fields then keep
                // their empty defaults.
                if (!VersionString.equals("")) {

                    //Splitting VersionString on start (\r\n)
                    String[] arrVersion = VersionString.split("\n");
                    if (arrVersion != null) {
                        // The first three lines are taken by position and later lines by a
                        // two-letter prefix, with substring(3) skipping the prefix and one
                        // separator, so a line 'SN x123' gives SerialNumber 'x123'. Only line
                        // feeds split the text, so a carriage return before one stays at the end
                        // of each field.
                        for (int i = 0; i < arrVersion.length; i++) {

                            if (i == 0) {
                                Copyright = arrVersion[i];
                            } else if (i == 1) {
                                FirmwareVersion = arrVersion[i];
                            } else if (i == 2) {
                                FirmwareDate = arrVersion[i];
                            } else if (arrVersion[i].startsWith("BL", 0)) {
                                // The length test needs at least one character after the prefix
                                // and separator, so a line of just 'BL ' leaves BootloaderVersion
                                // empty.
                                if (arrVersion[i].length() > 3) {
                                    BootloaderVersion = arrVersion[i].substring(3);
                                }
                            } else if (arrVersion[i].startsWith("ID", 0)) {
                                if (arrVersion[i].length() > 3) {
                                    ProductCode = arrVersion[i].substring(3);
                                }
                            } else if (arrVersion[i].startsWith("SN", 0)) {
                                if (arrVersion[i].length() > 3) {
                                    SerialNumber = arrVersion[i].substring(3);
                                }
                            } else if (arrVersion[i].startsWith("HW", 0)) {
                                if (arrVersion[i].length() > 3) {
                                    ProductNumber = arrVersion[i].substring(3);
                                }
                            }

                        }
                    }
                }

            } catch (Exception e) {
                // A failed version read does not stop Open; the device is still opened and the
                // fields stay empty.
                Log.e(TAG, "USB_Device(): Read VersionString failed: " + e.toString());
                VersionString = "";
            }

            //Without the Airline interface no further devices are initialized
            if(!AirlineDevice){
                // Without the Airline interface Open ends here and still reports success; no
                // scanner or handscanner is set up.
                return true;
            }

            //Init Ringbuffer
            BUFFER_Airline = new RingBuffer();
            // Polls the Airline IN endpoint with bulkTransfer and a 15 ms timeout. A positive
            // count copies exactly that many bytes into BUFFER_Airline, so these chunks keep their
            // real length; a count of 0 or less is skipped.
            BufferThread_Airline = new Thread(new Runnable(){
                @Override
                public void run(){
                    Log.i(TAG, "USB_Device(): BufferThread_Airline started");

                    byte[] data;
                    int PACKAGE;
                    int ANDROID_MAX_PACKAGE = mEndpointIN_Airline.getMaxPacketSize();

                    while (RUN) {
                        try {
                            if (mConnection_Airline != null) {
                                data = new byte[ANDROID_MAX_PACKAGE];
                                // The count returned by bulkTransfer limits the copy below, e.g. a
                                // 10-byte transfer gives a 10-element chunk even though data has
                                // room for a full packet.
                                PACKAGE = mConnection_Airline.bulkTransfer(mEndpointIN_Airline, data, ANDROID_MAX_PACKAGE, 15);
                                if(PACKAGE > 0){

                                    int[] data_temp2 = new int[PACKAGE];

                                    for (int i = 0; i < PACKAGE; i++) {
                                        data_temp2[i] = (int)(data[i] & 0xFF);
                                    }
                                    BUFFER_Airline.Write(data_temp2);
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            });
            BufferThread_Airline.start();

            //init requestUSB
            requestOUT_Airline = new UsbRequest();
            // WriteDataAirline queues on this request, so it has to be initialized before the
            // first Airline command below is sent.
            requestOUT_Airline.initialize(mConnection_Airline, mEndpointOUT_Airline);

            //Init Readthread
            ReadThread_Airline = new Thread(runDataThread_Airline);
            ReadThread_Airline.start();
            // Frame collectors for runDataThread_Airline, including barcode frames, which the
            // keyboard thread does not collect.
            timerMSR_Airline = new MyTimer(1000);
            timerOCR_Airline = new MyTimer(1000);
            timerARINC_Airline = new MyTimer(1000);
            timerBarcode_Airline = new MyTimer(1000);

            try {
                //Try to initialize Airline Device
                Log.i(TAG, "USB_Device(): Init Airline Device");

                // Initialization sequence with 100 ms gaps: VERS, then LED_AUTO for product ID
                // 0xB09 only, then RTS_DTR_ON. The results of WriteDataAirline are not checked;
                // only an interrupted sleep marks the interface as failed.
                WriteDataAirline(Constants.INTERN.VERS);
                if(mDevice.getProductId() == 0xB09){
                    Thread.sleep(100);
                    WriteDataAirline(Constants.INTERN.LED_AUTO);
                }
                Thread.sleep(100);
                WriteDataAirline(Constants.INTERN.RTS_DTR_ON);
                Thread.sleep(100);

                AirlineDevice = true;

            } catch (InterruptedException e) {
                // A null connection makes BufferThread_Airline stop transferring; the exception
                // thrown next is caught by Open's outer handler, so Open returns false.
                mConnection_Airline = null;
                AirlineDevice = false;
                throw new DaltaVelDeviceException("INIT AIRLINE DEVICE FAILED", -8);
            }

            // The serial scanner is only set up when the product ID is 0xB09; for other IDs
            // ScannerDevice keeps its constructor value but no scanner threads are started.
            if((mDevice_Scanner != null) && ScannerDevice){

                if(mDevice.getProductId() == 0xB09){
                    // Three setup commands, each framed by WriteScanner(String) with 0x16 0x4D
                    // 0x0D in front; their results are not checked.
                    WriteScanner(Constants.INTERN.InitScannerPKT);
                    WriteScanner(Constants.INTERN.ENABLE_SCANNING);
                    WriteScanner(Constants.INTERN.MANUAL_TRIGGER_MODE);

                    //Init Ringbuffer
                    BUFFER_Scanner = new RingBuffer();
                    // Reads the serial scanner into a fresh 16 KiB array on each pass with
                    // read(data, 10); a positive count is copied as 0..255 ints into
                    // BUFFER_Scanner and logged.
                    BufferThread_Scanner = new Thread(new Runnable(){
                        @Override
                        public void run(){
                            Log.i(TAG, "USB_Device(): BufferThread_Scanner started");

                            byte[] data;
                            int PACKAGE;

                            while (RUN) {
                                try {
                                    data = new byte[16 * 1024];
                                    PACKAGE = mDevice_Scanner.read(data, 10);

                                    if(PACKAGE > 0){
                                        int[] data_temp2 = new int[PACKAGE];

                                        for (int i = 0; i < PACKAGE; i++) {
                                            data_temp2[i] = (int)(data[i] & 0xFF);
                                        }
                                        BUFFER_Scanner.Write(data_temp2);
                                        Log.i(TAG, "Written to Buffer: " + PACKAGE + "Bytes");
                                    }

                                } catch (Exception e) {
                                }
                            }
                        }
                    });
                    BufferThread_Scanner.start();

                    // Gives BufferThread_Scanner time to run before the tag query below reads
                    // BUFFER_Scanner.
                    Sleep(1500);

                    try {
                        // READ_TAG asks the scanner for its tag, and checkPKT_TAG looks for a
                        // fixed tag string in up to three buffered chunks. Only when it is found
                        // do the scanner read thread, its collectors and the trigger thread start;
                        // otherwise ScannerDevice keeps its earlier value.
                        WriteScanner(Constants.INTERN.READ_TAG);
                        Thread.sleep(50);
                        if(checkPKT_TAG()){

                            //Init Readthread
                            ReadThread_Scanner = new Thread(runDataThread_Scanner);
                            ReadThread_Scanner.start();
                            timerScanner = new MyTimer(1000);
                            timerOCR_Scanner = new MyTimer(1000);
                            timerBarcode_Scanner = new MyTimer(1000);
                            timerARINC_Scanner = new MyTimer(1000);
                            // The image collector gets 10000 where every other collector gets
                            // 1000.
                            timerImage_Scanner = new MyTimer(10000);
                            ScannerDevice = true;

                            //Init TRIGGER
                            TriggerThread = new Thread(new Runnable(){
                                @Override
                                public void run(){
                                    while (RUN) {
                                        try {
                                            // Re-arm the scanner trigger periodically while idle
                                            Thread.sleep(7000);
                                            if(!DocumentDetected && !takeSnapshot){
                                                WriteScanner(Constants.INTERN.ACTIVATE_TRIGGER);
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            });
                            TriggerThread.start();
                        }
                    }catch (Exception e){
                        // Any failure during the tag check closes the serial device, clears its
                        // flag and fails Open through the exception below, which Open's outer
                        // catch turns into false.
                        try {
                            mDevice_Scanner.close();
                        }catch (IOException e2){

                        }
                        mDevice_Scanner = null;
                        ScannerDevice = false;
                        throw new DaltaVelDeviceException("Initialize Honeywell", -12);
                    }
                }
            }

            // The handscanner is set up only when its descriptor was given; by this point
            // AirlineDevice is true, since Open has otherwise returned or thrown.
            if((mDevice_Handscanner != null) && HandscannerDevice && AirlineDevice){

                //Init Ringbuffer
                BUFFER_Handscanner = new RingBuffer();
                // Same polling as the Airline thread: bulkTransfer with a 15 ms timeout and chunks
                // sized by the byte count returned.
                BufferThread_Handscanner = new Thread(new Runnable(){
                    @Override
                    public void run(){
                        Log.i(TAG, "USB_Device(): BufferThread_Handscanner started");

                        byte[] data;
                        int PACKAGE;
                        int ANDROID_MAX_PACKAGE = mEndpointIN_Handscanner.getMaxPacketSize();

                        while (RUN) {
                            try {
                                if (mConnection_Handscanner != null) {

                                    data = new byte[ANDROID_MAX_PACKAGE];
                                    PACKAGE = mConnection_Handscanner.bulkTransfer(mEndpointIN_Handscanner, data, ANDROID_MAX_PACKAGE, 15);

                                    if(PACKAGE > 0){
                                        int[] data_temp2 = new int[PACKAGE];

                                        for (int i = 0; i < PACKAGE; i++) {
                                            data_temp2[i] = (int)(data[i] & 0xFF);
                                        }

                                        BUFFER_Handscanner.Write(data_temp2);
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                });
                BufferThread_Handscanner.start();

                //Try to initialize HS Scanning Device
                try {
                    // READ_TAG is sent and checkHANDSCANNER_TAG searches the buffered replies for
                    // the same fixed tag string as the serial scanner. A missing tag or any
                    // exception clears the connection and the flag but, unlike the serial scanner
                    // path, does not fail Open.
                    WriteHandscanner(Constants.INTERN.READ_TAG);
                    Thread.sleep(50);
                    if(checkHANDSCANNER_TAG()){

                        //Init Readthread
                        ReadThread_Handscanner = new Thread(runDataThread_Handscanner);
                        ReadThread_Handscanner.start();
                        timerHandscanner = new MyTimer(1000);
                        HandscannerDevice = true;

                    }else{
                        // With the connection null, BufferThread_Handscanner stops transferring
                        // and WriteHandscanner returns WriteFailed without sending.
                        mConnection_Handscanner = null;
                        HandscannerDevice = false;
                    }
                }catch (Exception e){
                    mConnection_Handscanner = null;
                    HandscannerDevice = false;
                }
            }

            // Scanning starts enabled when either scanner flag is still set after setup.
            ScannerEnabled = HandscannerDevice || ScannerDevice;

            return true;
        } catch (DaltaVelDeviceException e) {
        } catch (Exception e) {
            // The message is fetched but not used; every path that reaches this point returns
            // false below.
            e.getMessage();
        }
        return false;
    }

    //Enable HS Device
    public int EnableBarcodeType(int BarcodeType, boolean Enable){

        // Maps codes 100 to 110 to a six-character setting name and appends '1.' or '0.', so 103
        // with Enable true becomes 'C39ENA1.'. The command goes to both scanners through their
        // framing overloads and their results are ignored, so Succeeded only means the code was
        // known. Any other code sends nothing and returns InvalidValue.
        String Temp = "";

        switch(BarcodeType){
            case 100:
                Temp = "I25ENA";
                break;
            case 101:
                Temp = "R25ENA";
                break;
            case 102:
                Temp = "A25ENA";
                break;
            case 103:
                Temp = "C39ENA";
                break;
            case 104:
                Temp = "IDMENA";
                break;
            case 105:
                Temp = "128ENA";
                break;
            case 106:
                Temp = "QRCENA";
                break;
            case 107:
                Temp = "AZTENA";
                break;
            case 108:
                Temp = "PDFENA";
                break;
            case 109:
                Temp = "E13ENA";
                break;
            case 110:
                Temp = "OCRENA";
                break;
            default:
                Temp = "";
                break;
        }

        if(!Temp.equals("")){
            Temp += (Enable ? "1." : "0.");

            WriteHandscanner(Temp);
            WriteScanner(Temp);

            return ErrorStatus.Succeeded;
        }else{
            return ErrorStatus.InvalidValue;
        }
    }

    //Enable HS Device
    public int EnableAllBarcodeTypes(boolean Enable){

        // Builds one command with all eleven settings separated by ';' and ended by '.', e.g.
        // 'I25ENA1;R25ENA1;...;OCRENA1.' when enabling. Both scanners receive it, write results
        // are ignored and Succeeded is always returned.
        String Temp = "";
        Temp += "I25ENA" + (Enable ? "1;" : "0;");
        Temp += "R25ENA" + (Enable ? "1;" : "0;");
        Temp += "A25ENA" + (Enable ? "1;" : "0;");
        Temp += "C39ENA" + (Enable ? "1;" : "0;");
        Temp += "IDMENA" + (Enable ? "1;" : "0;");
        Temp += "128ENA" + (Enable ? "1;" : "0;");
        Temp += "QRCENA" + (Enable ? "1;" : "0;");
        Temp += "AZTENA" + (Enable ? "1;" : "0;");
        Temp += "PDFENA" + (Enable ? "1;" : "0;");
        Temp += "E13ENA" + (Enable ? "1;" : "0;");
        Temp += "OCRENA" + (Enable ? "1." : "0.");

        WriteHandscanner(Temp);
        WriteScanner(Temp);

        return ErrorStatus.Succeeded;
    }

    //Close PKT4000 HidDevice
    public void Close() {

        // Stops work by clearing RUN and interrupting each thread: an interrupt ends a blocking
        // sleep, and loops that are not sleeping leave at their next RUN check. Close neither
        // waits for the threads to end nor releases USB handles; Destroy does the release. Each
        // step has its own try so one failure does not skip the rest.
        Log.i(TAG, "Close() called");
        // RUN is cleared before any interrupt so every loop sees false as soon as it wakes up.
        RUN = false;

        try{
            if(TriggerThread != null){
                Log.i(TAG, "Close(): close TriggerThread");
                TriggerThread.interrupt();
                TriggerThread = null;
            }
        }catch (Exception e){

        }

        try{
            if(ReadThread != null){
                Log.i(TAG, "Close(): close ReadThread");
                ReadThread.interrupt();
                ReadThread = null;
            }
        }catch (Exception e){

        }

        try{
            if(BufferThread != null){
                Log.i(TAG, "Close(): close BufferThread");
                BufferThread.interrupt();
                BufferThread = null;
            }
        }catch (Exception e){

        }

        try{
            Log.i(TAG, "Close(): Switch off Airline LEDs");
            // The device commands go out while the connections are still open: LED_OFF only for
            // product ID 0xB09, RTS_DTR_OFF always, with 100 ms after each.
            if(mDevice.getProductId() == 0xB09){
                WriteDataAirline(Constants.INTERN.LED_OFF);
                Thread.sleep(100);
            }
            Log.i(TAG, "Close(): Switch off RTS/DTR");
            WriteDataAirline(Constants.INTERN.RTS_DTR_OFF);
            Thread.sleep(100);
        }catch (Exception e){

        }

        try{
            if(ReadThread_Airline != null){
                Log.i(TAG, "Close(): close ReadThread_Airline");
                ReadThread_Airline.interrupt();
                ReadThread_Airline = null;
            }
        }catch (Exception e){

        }

        try{
            if(BufferThread_Airline != null){
                Log.i(TAG, "Close(): close BufferThread_Airline");
                BufferThread_Airline.interrupt();
                BufferThread_Airline = null;
            }
        }catch (Exception e){

        }

        try{
            Log.i(TAG, "Close(): Disable scanner");
            // DISABLE_SCANNING goes to the serial scanner even when none is present; WriteScanner
            // then catches the failure and returns WriteFailed.
            WriteScanner(Constants.INTERN.DISABLE_SCANNING);
        }catch (Exception e){

        }

        try{
            if(ReadThread_Scanner != null){
                Log.i(TAG, "Close(): close ReadThread_Scanner");
                ReadThread_Scanner.interrupt();
                ReadThread_Scanner = null;
            }

        }catch (Exception e){

        }

        try{
            if(BufferThread_Scanner != null){
                Log.i(TAG, "Close(): close BufferThread_Scanner");
                BufferThread_Scanner.interrupt();
                BufferThread_Scanner = null;
            }
        }catch (Exception e){

        }

        try{
            Log.i(TAG, "Close(): Disable handscanner");
            // When the handscanner connection is null, WriteHandscanner returns WriteFailed and
            // sends nothing for either command.
            WriteHandscanner(Constants.INTERN.DISABLE_SCANNING);
            Log.i(TAG, "Close(): Switch off handscanner illumination");
            WriteHandscanner(Constants.INTERN.ILLUMINATION_OFF);
        }catch (Exception e){

        }

        try{
            if(ReadThread_Handscanner != null){
                Log.i(TAG, "Close(): close ReadThread_Handscanner");
                ReadThread_Handscanner.interrupt();
                ReadThread_Handscanner = null;
            }
        }catch (Exception e){

        }

        try{
            if(BufferThread_Handscanner != null){
                Log.i(TAG, "Close(): close BufferThread_Handscanner");
                BufferThread_Handscanner.interrupt();
                BufferThread_Handscanner = null;
            }
        }catch (Exception e){

        }
    }

    //Close PKT4000 HidDevice and release all connections
    void Destroy() {
        // Stops the threads first, then for each connection releases its claimed interface before
        // closing it and nulls the fields, so later writes find no connection. Each device has its
        // own try, so a failing release does not keep the others open.
        Close();

        if(mConnection != null){
            try{
                if(mInterface != null){
                    Log.i(TAG, "Close(): Release mInterface from mConnection");
                    mConnection.releaseInterface(mInterface);
                    mInterface = null;
                }

                Log.i(TAG, "Close(): close mConnection");
                mConnection.close();
                mConnection = null;
            }catch (Exception e2){

            }
        }

        if(mConnection_Airline != null){
            try{
                if(mInterface_Airline != null){
                    Log.i(TAG, "Close(): Release mInterface_Airline from mConnection_Airline");
                    mConnection_Airline.releaseInterface(mInterface_Airline);
                    mInterface_Airline = null;
                }

                Log.i(TAG, "Close(): close mConnection_Airline");
                mConnection_Airline.close();
                mConnection_Airline = null;
            }catch (Exception e2){

            }
        }

        // The serial scanner is closed through its own close method; no USB interface is claimed
        // for it in this class.
        if(mDevice_Scanner != null){
            try{
                mDevice_Scanner.close();
                mDevice_Scanner = null;
            }catch (Exception e2){

            }
        }

        if(mConnection_Handscanner != null){
            try{
                if(mInterface_Handscanner != null){
                    Log.i(TAG, "Close(): Release mInterface_Handscanner from mConnection_Handscanner");
                    mConnection_Handscanner.releaseInterface(mInterface_Handscanner);
                    mInterface_Handscanner = null;
                }

                Log.i(TAG, "Close(): close mConnection_Handscanner");
                mConnection_Handscanner.close();
                mConnection_Handscanner = null;
            }catch (Exception e2){

            }
        }

    }

    //GetDevicePath PKT4000 HidDevice
    public String GetDevicePath(){
        // mDevice is not checked for null here; these getters need the constructor to have been
        // given a device.
        return mDevice.getDeviceName();
    }

    //GetVendorID PKT4000 HidDevice
    public int GetVendorID(){
        return mDevice.getVendorId();
    }

    //GetProductID PKT4000 HidDevice
    public int GetProductID(){
        return mDevice.getProductId();
    }

    //GetUsbDevice PKT4000 HidDevice
    public UsbDevice GetInformation(){
        return mDevice;
    }

    //Get VersionString PKT4000 HidDevice
    public String GetVersionString(){
        // The version getters return what Open stored; before Open, or after a failed version
        // read, they return empty strings.
        return VersionString;
    }

    //Get Copyright PKT4000 HidDevice
    public String GetCopyright(){
        return Copyright;
    }

    //Get FirmwareVersion PKT4000 HidDevice
    public String GetFirmwareVersion(){
        return FirmwareVersion;
    }

    //Get FirmwareDate PKT4000 HidDevice
    public String GetFirmwareDate(){
        return FirmwareDate;
    }

    //Get BootloaderVersion PKT4000 HidDevice
    public String GetBootloaderVersion(){
        return BootloaderVersion;
    }

    //Get ProductCode PKT4000 HidDevice
    public String GetProductCode(){
        return ProductCode;
    }

    //Get ProductNumber PKT4000 HidDevice
    public String GetProductNumber(){
        return ProductNumber;
    }

    //Get SerialNumber PKT4000 HidDevice
    public String GetSerialNumber(){
        return SerialNumber;
    }

    //Is Airline device available
    public boolean IsAirlineDevice(){
        // Reflects the descriptor until Open confirms or clears it.
        return AirlineDevice;
    }

    //Is Scanner device connected
    public boolean IsScannerConnected(){
        // This can be true while no scanner threads run, e.g. when the tag check found nothing or
        // the product ID was not 0xB09.
        return ScannerDevice;
    }

    public boolean IsHandscannerConnected(){
        return HandscannerDevice;
    }

    //Get ReceiveMsrSentinels PKT4000 HidDevice
    public boolean GetReceiveMsrSentinels() { return msrSentinels; }

    //Get ReceiveMsrChecksum PKT4000 HidDevice
    public boolean GetReceiveMsrChecksum() { return msrChecksum; }

    //Set ReceiveMsrSentinels PKT4000 HidDevice
    public void SetReceiveMsrSentinels(boolean Value) { msrSentinels = Value; }

    //Set ReceiveMsrChecksum PKT4000 HidDevice
    public void SetReceiveMsrChecksum(boolean Value) { msrChecksum = Value; }

    //Write PKT4000 CONTROL
    public int WriteData(int[] data_in){

        // Sends each byte as its own HID SET_REPORT control transfer with two bytes, report ID
        // 0x04 and the value, so { 0xEF, 0x07 } takes two transfers. The loop stops at the first
        // negative result and returns it; on success the input length is returned, which callers
        // treat as sent when positive. Writes are serialized on this object's monitor, which the
        // other write methods and the synchronized Trigger methods also use.
        synchronized (this){

            if(mConnection != null){

                // Only vendor ID 0x053A is written to; any other device gets WriteFailed without a
                // transfer.
                if(mDevice.getVendorId() == 0x053A){

                    int result = 0;

                    for(int i = 0; i < data_in.length; i++){

                        // The byte cast keeps the low eight bits, so an int of 200 and one of -56
                        // both go out as 0xC8.
                        byte[] data = {0x04, (byte)data_in[i]};

                        result = mConnection.controlTransfer(
                                Constants.INTERN.CRT_OUT,
                                Constants.INTERN.SET_REPORT, //Request
                                ((Constants.INTERN.HID_REPORT_TYPE_OUTPUT << 8) | 0x04), //Value
                                1, //Index
                                data, //Data
                                data.length,
                                0 //Timeout
                        );

                        if(result < 0){
                            return result;
                        }
                    }

                    return data_in.length;

                }else{
                    return ErrorStatus.WriteFailed;
                }

            }else{
                return ErrorStatus.WriteFailed;
            }
        }
    }

    //Write command string to scanner
    private int WriteScanner(String data){

        // Puts 0x16 0x4D 0x0D before the command characters, so 'I25ENA1.' becomes 11 ints. Each
        // char is taken as its code, and WriteScanner(int[]) keeps only the low eight bits of
        // each.
        int outputsize = 3 + data.length();
        int[] buffer = new int[outputsize];

        buffer[0] = 0x16;
        buffer[1] = 0x4D;
        buffer[2] = 0x0D;

        for(int i = 3; i < outputsize; i++){
            buffer[i] = (int) data.charAt(i - 3);
        }

        return WriteScanner(buffer);
    }

    //Write Moveon Scanner
    public int WriteScanner(int[] data_in){

        // Narrows each int to a byte and writes the whole array in one call with 5000 as the
        // second argument, passing the returned count on. Any exception, including a null scanner,
        // returns WriteFailed.
        synchronized (this){
            try{

                byte[] buffer = new byte[data_in.length];
                for (int i = 0; i < data_in.length; i++) {
                    buffer[i] = (byte)data_in[i];
                }

                int bulk = mDevice_Scanner.write(buffer, 5000);
                return bulk;

            }catch (Exception e){
                return ErrorStatus.WriteFailed;
            }
        }
    }

    //Write command string to handscanner
    private int WriteHandscanner(String data){

        // Same framing as WriteScanner(String); WriteHandscanner(int[]) then adds its own two-byte
        // prefix in front of it.
        int outputsize = 3 + data.length();
        int[] buffer = new int[outputsize];

        buffer[0] = 0x16;
        buffer[1] = 0x4D;
        buffer[2] = 0x0D;

        for(int i = 3; i < outputsize; i++){
            buffer[i] = (int) data.charAt(i - 3);
        }

        return WriteHandscanner(buffer);
    }

    //Write Honeywell handscanner
    public int WriteHandscanner(int[] data_in){

        synchronized (this){

            // Prepends 0xFD 0x0D to the framed command and splits the result into packets of the
            // OUT endpoint's maximum size, padding the last packet with zeros. 'I25ENA1.' gives 11
            // + 2 = 13 bytes, which with 64-byte packets becomes one packet of 13 bytes and 51
            // zeros.
            if(mConnection_Handscanner != null){

                byte[] buffer = new byte[data_in.length + 2];

                buffer[0] = (byte)0xFD;
                buffer[1] = (byte)0x0D;

                for (int i = 0; i < data_in.length; i++){
                    buffer[i+2] = (byte)data_in[i];
                }

                int DataReceived = 0;

                int maxPacketSize = mEndpointOUT_Handscanner.getMaxPacketSize();

                // Determine number of packet needed
                int iNumberPacket = buffer.length / maxPacketSize;
                // Ceiling division: 70 bytes with 64-byte packets give 70 / 64 = 1 plus one more
                // for the remainder of 6, so 2 packets.
                if (buffer.length % maxPacketSize != 0) {
                    iNumberPacket++;
                }

                // Fit data into array  (of packetis)
                int[][] aiFrame = new int[maxPacketSize][iNumberPacket];

                // aiFrame is indexed [offset][packet]: iIndexFrame moves on every maxPacketSize
                // bytes and i - iIndexFrame * maxPacketSize is the offset inside that packet. With
                // 70 bytes, byte 66 lands at offset 2 of packet 1 and offsets 6 to 63 of packet 1
                // are set to 0.
                for (int i = 0, iIndexFrame = 0; i < iNumberPacket * maxPacketSize; i++) {
                    if ((i != 0) && (0 == (i % maxPacketSize))) {
                        iIndexFrame++;
                    }

                    if (i < buffer.length) {
                        aiFrame[i - iIndexFrame * maxPacketSize][iIndexFrame] = buffer[i];
                    }else {
                        aiFrame[i - iIndexFrame * maxPacketSize][iIndexFrame] = 0;
                    }
                }

                // send with usb bulk transfer each packet
                for (int i = 0; i < iNumberPacket; i++) {

                    try {

                        buffer = new byte[maxPacketSize];
                        for (int j = 0; j < maxPacketSize; j++) {
                            buffer[j] = (byte) aiFrame[j][i];
                        }

                        // A timeout of 0 is passed to bulkTransfer. Only a result of exactly -1 is
                        // a failure; anything else adds a full packet size to the count, padding
                        // included, so 13 command bytes are reported as 64.
                        int iResult = mConnection_Handscanner.bulkTransfer(mEndpointOUT_Handscanner, buffer, buffer.length, 0);

                        if (iResult == -1) {
                            return ErrorStatus.WriteFailed;
                        } else {
                            DataReceived += maxPacketSize;
                        }


                    }catch (Exception e){
                        // An exception ends the send and returns the bytes counted for earlier
                        // packets, which is 0 when the first packet failed.
                        return DataReceived;
                    }
                }

                return DataReceived;

            }else{
                return ErrorStatus.WriteFailed;
            }
        }
    }

    /**
     * Same packet splitting and zero padding as WriteHandscanner, without the two-byte prefix.
     * Each packet is queued on requestOUT_Airline and counted once queue returns; nothing here
     * waits for the request to finish. Only vendor ID 0x053A is written to; other devices get
     * WriteFailed.
     */
    public int WriteDataAirline(int[] data_in){

        synchronized (this){

            if(mDevice.getVendorId() == 0x053A){

                int DataReceived = 0;
                int maxPacketSize = mEndpointOUT_Airline.getMaxPacketSize();

                // Determine number of packet needed
                int iNumberPacket = data_in.length / maxPacketSize;
                if (data_in.length % maxPacketSize != 0) {
                    iNumberPacket++;
                }

                // Fit data into array  (of packetis)
                int[][] aiFrame = new int[maxPacketSize][iNumberPacket];

                for (int i = 0, iIndexFrame = 0; i < iNumberPacket * maxPacketSize; i++) {
                    if ((i != 0) && (0 == (i % maxPacketSize))) {
                        iIndexFrame++;
                    }

                    if (i < data_in.length) {
                        aiFrame[i - iIndexFrame * maxPacketSize][iIndexFrame] = data_in[i];
                    } else {
                        aiFrame[i - iIndexFrame * maxPacketSize][iIndexFrame] = 0;
                    }
                }

                // send each packet with the usb request
                for (int i = 0; i < iNumberPacket; i++) {

                    try {

                        byte[] buffer = new byte[maxPacketSize];
                        for (int j = 0; j < maxPacketSize; j++) {
                            buffer[j] = (byte) aiFrame[j][i];
                        }

                        // The boolean result of queue is not checked; only an exception stops the
                        // loop early.
                        requestOUT_Airline.queue(ByteBuffer.wrap(buffer), maxPacketSize);

                        DataReceived += maxPacketSize;

                    }catch (Exception e){
                        return DataReceived;
                    }
                }

                return DataReceived;

            }else{
                return ErrorStatus.WriteFailed;
            }
        }
    }

    /**
     * Upload path: checks firmware support and reports the start, then validates the file, which
     * must exist, end in .mwx in any letter case, load completely and begin with four fixed
     * signature bytes. Only then does StartKeytableWrite run with the keyboard read thread locked.
     * Failure codes pick a message in the switch at the end: -14 missing file or bad signature,
     * -15 wrong ending, -16 load failure, -13 unknown.
     */
    public int KeytableWrite(String Path){

        //Check allowed firmware before execute
        if(!IsKeyTableAllowed()){
            TriggerOnProgressChangedEvent(new EventArguments.OnProgressChanged(100, "Writing keytable failed! The device does not support keytable up-/downloads."));
            return ErrorStatus.InvalidDevice;
        }

        //Download Status
        ReturnDownload = -13;

        //Progress start
        EventArguments.OnProgressChanged Progress0 = new EventArguments.OnProgressChanged(0, "Start writing keytable...");
        TriggerOnProgressChangedEvent(Progress0);

        //File exist?
        File FILE = new File(Path);
        if(FILE.exists()) {

            //File ending = .mwx?
            String Ending = getFileExtension(FILE);
            // getFileExtension returns the text after the last dot, so 'table.MWX' passes and
            // 'table.mwx.bak' does not.
            if(Ending.toLowerCase().equals("mwx")) {

                //Write MWX-File
                byte[] FILEDATA = null;

                try {

                    //Getting file data
                    FILEDATA = ReadBytesFromFile(FILE.getAbsolutePath());

                } catch (Exception e) {

                }

                if (FILEDATA != null) {

                    //File data OKAY?
                    if ((FILEDATA.length >= 4) && (FILEDATA[0] == 0x50) && (FILEDATA[1] == 0x72) && (FILEDATA[2] == 0x65) && (FILEDATA[3] == 0x68)) {

                        //Convert to int[]
                        int[] MWX = new int[FILEDATA.length];
                        // Bytes keep their sign here, so 0xC8 becomes -56; StartKeytableWrite and
                        // sendBlockMWX mask every value they use, so the bits sent are the same as
                        // in the file.
                        for (int i = 0; i < FILEDATA.length; i++) {
                            MWX[i] = FILEDATA[i];
                        }

                        //Write file
                        LockReadThread = true;
                        // The lock keeps runDataThread away from BUFFER so that the block
                        // acknowledges sendBlockMWX reads are not taken as events;
                        // StartKeytableWrite clears it when it finishes.
                        ReturnDownload = StartKeytableWrite(MWX) * 10;
                    } else {
                        //Invalid mwx File
                        ReturnDownload = -14;
                    }

                } else {
                    //Error by Load FILEDATA
                    ReturnDownload = -16;
                }

            } else {
                //Invalid ending
                ReturnDownload = -15;
            }
        } else {
            //File does not exist
            ReturnDownload = -14;
        }

        //Error messages
        switch (ReturnDownload){
            case -14:
                TriggerOnProgressChangedEvent(new EventArguments.OnProgressChanged(100, "Writing keytable failed! File is an invalid *.mwx file."));
                break;
            case -13:
                TriggerOnProgressChangedEvent(new EventArguments.OnProgressChanged(100, "Writing keytable failed! Unknown error."));
                break;
            case -15:
                TriggerOnProgressChangedEvent(new EventArguments.OnProgressChanged(100, "Writing keytable failed! File is not a *.mwx file."));
                break;
            case -16:
                TriggerOnProgressChangedEvent(new EventArguments.OnProgressChanged(100, "Writing keytable failed! Unable to load file data."));
                break;
        }

        return ReturnDownload;
    }

    /**
     * Download path: creates the target file, checks the .mwx ending, reads the whole keytable
     * with the keyboard read thread locked and writes it out byte by byte. On success ReturnUpload
     * is the 0 set by StartKeytableRead; when that returns null, LIST.size() throws and the inner
     * catch records -13. Only -13, -14 and -15 produce messages here; other outcomes rely on the
     * messages StartKeytableRead sent.
     */
    public int KeytableRead(String Path){

        //Check allowed firmware before execute
        if(!IsKeyTableAllowed()){
            TriggerOnProgressChangedEvent(new EventArguments.OnProgressChanged(100, "Reading keytable failed! The device does not support keytable up-/downloads."));
            return ErrorStatus.InvalidDevice;
        }

        //Upload status
        ReturnUpload = -13;

        //Progress start
        EventArguments.OnProgressChanged Progress0 = new EventArguments.OnProgressChanged(0, "Start reading keytable...");
        TriggerOnProgressChangedEvent(Progress0);

        File FILE = null;

        try {

            //Try to create file on path
            FILE = new File(Path);
            // createNewFile leaves an existing file as it is, and the file is created before the
            // ending is checked, so a path with another ending still leaves an empty file behind.
            FILE.createNewFile();

            //File exist?
            if(FILE.exists()){

                //File ending = .mwx?
                String Ending = getFileExtension(FILE);

                if(Ending.toLowerCase().equals("mwx")) {

                    //Read all IntList
                    LockReadThread = true;
                    List<Integer> LIST = StartKeytableRead();

                    //Write IntList to file
                    FileOutputStream outputStream = null;
                    try
                    {
                        outputStream = new FileOutputStream(FILE);

                        // Each Integer is narrowed to its low byte; the list holds decoded 0..255
                        // values with the four signature characters at the front.
                        byte[] DATA = new byte[LIST.size()];
                        for(int i = 0; i < LIST.size(); i++)
                        {
                            DATA[i] = (byte)LIST.get(i).intValue();
                        }

                        outputStream.write(DATA);
                        outputStream.flush();
                        outputStream.close();
                    }
                    catch (Exception e)
                    {
                        ReturnUpload = -13;
                        if(outputStream != null){
                            try{
                                outputStream.close();
                            }catch (IOException e2){
                            }
                        }
                    }

                }else{
                    //Invalid ending
                    ReturnUpload = -15;
                }

            }else{
                //Invalid file
                ReturnUpload = -14;
            }

        }catch (Exception e) {
            ReturnUpload = -13;
            // This outer catch clears the lock itself; on the normal path StartKeytableRead clears
            // it.
            LockReadThread = false;
        }

        //Error messages
        switch (ReturnUpload){
            case -13:
                TriggerOnProgressChangedEvent(new EventArguments.OnProgressChanged(100, "Reading keytable failed! Unknown error."));
                break;
            case -15:
                TriggerOnProgressChangedEvent(new EventArguments.OnProgressChanged(100, "Reading keytable failed! File is not a *.mwx file."));
                break;
            case -14:
                TriggerOnProgressChangedEvent(new EventArguments.OnProgressChanged(100, "Reading keytable failed! Unable to create file."));
                break;
        }

        return ReturnUpload;
    }

    /**
     * Reads the first 8 bytes of the keytable once and caches the decoded reply. The ten bytes
     * sent are exactly what readBlockMWX(0, 8) would build: 0xEF 0x0E then the ASCII hex text for
     * address 0000, size 08 and digit sum 08. Unlike readBlockMWX, the reply comes through
     * ReadLocked without header or trailer, so it is whatever arrives before the first empty poll,
     * decoded by encodeReadData.
     */
    public int[] KeyTableReadStart(){

        //Check allowed firmwareversion
        if(!IsKeyTableAllowed()){
            return null;
        }

        //Has keytable already been read
        if(DeviceKeytableStart != null){
            // Firmware support is checked on every call, but the cached block is only dropped by
            // StartKeytableWrite.
            return DeviceKeytableStart;
        }else{

            //Start address (0x0000)
            int[] Send = { 0xEF, 0xE, 0x30, 0x30, 0x30, 0x30, 0x30, 0x38, 0x30, 0x38 };

            int[] Return = ReadLocked(Send, false);

            if(Return != null){
                DeviceKeytableStart = encodeReadData(Return);
                return DeviceKeytableStart;
            }else{
                return null;
            }
        }
    }

    public int KeyTableReadChecksum(){

        int iReturn = ErrorStatus.Failed;

        //Check allowed firmwareversion
        if(!IsKeyTableAllowed()){
            return ErrorStatus.InvalidDevice;
        }

        int[] Return = KeyTableReadStart();

        if((Return != null) && (Return.length >= 4)){
            // Bytes 2 and 3 form a big-endian 16-bit value, so 0x12 and 0x34 give 0x1234;
            // StartKeytableWrite compares its own byte sum against this value.
            iReturn =  (((int)Return[2] & 0xFF) << 8) + ((int)Return[3] & 0xFF);
            iReturn &= 0xFFFF;
        }

        return iReturn;
    }

    public int KeyTableReadLength() {
        int iReturn = ErrorStatus.Failed;

        //Check allowed firmwareversion
        if (!IsKeyTableAllowed()) {
            return ErrorStatus.InvalidDevice;
        }

        int[] Return = KeyTableReadStart();

        if ((Return != null) && (Return.length >= 8)) {
            // Bytes 6 and 7 give the keytable length the same way, so 0x01 and 0x50 give 336; both
            // parts are already masked to eight bits.
            iReturn = (((int) Return[6] & 0xFF) << 8) + ((int) Return[7] & 0xFF);
        }

        return iReturn;
    }

    public int EnableKeyLock(boolean Enable){

        // Enable sends 0x08 and disable 0x09; any positive WriteData result, which is the number
        // of bytes sent, counts as success.
        int Value = Enable ? 0x08 : 0x09;
        int[] KeyLockEnable = { 0xEF, Value };

        int result = WriteData(KeyLockEnable);
        if (result > 0){
            return ErrorStatus.Succeeded;
        }else {
            return ErrorStatus.WriteFailed;
        }
    }

    /**
     * Sends { 0xEF, 0x07 } and accepts a reply that starts with 0x84 and ends at 0x94. Only a
     * three-byte reply is used: its middle byte minus 0x30 is the position, so 0x32 gives 2. Any
     * other reply, or none, leaves WriteFailed as the result.
     */
    public int GetKeyLockPosition(){

        //KeyLock position
        int KeyLockPosition = ErrorStatus.WriteFailed;
        int[] KeyLockEnable = { 0xEF, 0x07 };

        //Reading keylock position
        int[] Return = ReadLocked(KeyLockEnable, 0x84, 0x94, false);

        //Getting keylock position result
        if ((Return != null) && (Return.length == 3)){
            KeyLockPosition = Return[1] - 0x30;
        }

        return KeyLockPosition;
    }

    public int EnableMSR(boolean Enable){

        int Value = Enable ? 0x18 : 0x19;
        int[] MSREnable = { 0xEF, Value };

        int result = WriteData(MSREnable);
        if (result > 0){
            return ErrorStatus.Succeeded;
        }else {
            return ErrorStatus.WriteFailed;
        }
    }

    /**
     * Sends { 0xEF, 0x1A } through ReadLocked and collects from a chunk starting with 0x81 up to
     * the 0x93 trailer, the same frame runDataThread would otherwise raise as an MSR event. The
     * ints are boxed into a list for OnReceivedMSR with the current sentinel and checksum
     * settings; no reply gives null.
     */
    public EventArguments.OnReceivedMSR ReadMSR(){

        //Read MSR block
        int[] Send = { 0xEF, 0x1A };
        EventArguments.OnReceivedMSR Return = null;

        //Reading MSR Block
        int[] MSRData = ReadLocked(Send, 0x81, 0x93, false);

        //Read array> READ
        if (MSRData != null){

            List<Integer> MSRData2 = new ArrayList<Integer>();
            for(int i : MSRData)
            {
                MSRData2.add(i);
            }

            Return = new EventArguments.OnReceivedMSR(MSRData2, msrSentinels, msrChecksum);

        }

        return Return;
    }

    public int ResetMSR(){

        int[] Send = { 0xEF, 0x31 };

        int result = WriteData(Send);
        if (result > 0){
            return ErrorStatus.Succeeded;
        }else {
            return ErrorStatus.WriteFailed;
        }
    }

    /**
     * Here Enable sends 0x33 and disable 0x32, the higher value for enable, unlike EnableMSR and
     * EnableKeyLock.
     */
    public int SetFATFingerAlarm(boolean Enable){

        int Value = Enable ? 0x33 : 0x32;
        int[] FATAlarm = { 0xEF, Value };

        int result = WriteData(FATAlarm);
        if (result > 0){
            return ErrorStatus.Succeeded;
        }else {
            return ErrorStatus.WriteFailed;
        }
    }

    /**
     * Only layers 0 to 127 are sent; the layer number goes out unchanged as the third command
     * byte.
     */
    public int SetEasyLayer(int LayerNumber){

        if((LayerNumber < 0) || (LayerNumber >= 128)){
            return ErrorStatus.InvalidValue;
        }else{
            int[] Send = { 0xEF, 0x5A, LayerNumber };

            int result = WriteData(Send);

            if (result > 0){
                return ErrorStatus.Succeeded;
            }else {
                return ErrorStatus.WriteFailed;
            }
        }
    }

    /**
     * Enable sends 0x0B and disable 0x0C, both followed by 0xF4.
     */
    public int SetFNLayer(boolean Enable){

        int Value = Enable ? 0x0B : 0x0C;
        int[] Send = { 0xEF, Value, 0xF4 };

        int result = WriteData(Send);
        if (result > 0){
            return ErrorStatus.Succeeded;
        }else {
            return ErrorStatus.WriteFailed;
        }

    }

    /**
     * Sends a six-byte query whose last byte is the block number and reads the TCO reply text as
     * hexadecimal after stripping leading '0' characters, so '00001A' becomes '1A' and then 26. An
     * all-zero or empty text leaves nothing to parse and gives InvalidValue, as does text that is
     * not hex; no reply gives Failed.
     */
    public int ReadTCOCounter(int Block){

        int TCOCounter = ErrorStatus.Failed;

        int[] Send = { 0xEF, 0x50, 0xEF, 0x49, 0x31, Block };
        int[] Return = ReadLocked(Send, Constants.INTERN.HeaderTCO, Constants.INTERN.TerminatorTCO, false);

        if(Return != null){

            EventArguments.OnReceivedTCO Next = new EventArguments.OnReceivedTCO(Return);
            int LeadingZeros = 0;

            try{

                //Get leading zeros
                for (int i = 0; i < Next.Data.length(); i++)
                {
                    if (Next.Data.charAt(i) == '0')
                    {
                        LeadingZeros++;
                    }
                    else
                    {
                        break;
                    }
                }
                String S = Next.Data.substring(LeadingZeros); // Disregard all leading zeros
                if(S.length() > 0){
                    // parseInt with radix 16 accepts upper- and lower-case digits; a value above
                    // 0x7FFFFFFF throws and is reported as InvalidValue.
                    TCOCounter = Integer.parseInt(S, 16);
                }else{
                    TCOCounter = ErrorStatus.InvalidValue;
                }

            }catch (Exception e){
                TCOCounter = ErrorStatus.InvalidValue;
            }
        }else{
            TCOCounter = ErrorStatus.Failed;
        }

        return TCOCounter;
    }

    /**
     * Wraps the reply between HeaderTCO and TerminatorTCO in OnReceivedTCO and returns its Data
     * text; an empty string means no reply. Open parses this text into the version fields, and the
     * backlight getters search it for 'LED'.
     */
    public String ReadTCOVersionString(){

        int[] Send = { 0xEF, 0x50, 0xEF, 0x10 };
        String VERSION = "";

        int[] Return = ReadLocked(Send, Constants.INTERN.HeaderTCO, Constants.INTERN.TerminatorTCO, false);

        if(Return != null){

            EventArguments.OnReceivedTCO Next = new EventArguments.OnReceivedTCO(Return);
            VERSION = Next.Data;
        }

        return VERSION;
    }

    /**
     * Same query shape as ReadTCOCounter with a fixed last byte; the string readers that follow
     * differ only in that byte and all return an empty string when no reply arrives.
     */
    public String ReadTCOFirmwareLevel(){

        int[] Send = { 0xEF, 0x50, 0xEF, 0x49, 0x31, 0x9A };
        String FIRMWARELEVEL = "";

        int[] Return = ReadLocked(Send, Constants.INTERN.HeaderTCO, Constants.INTERN.TerminatorTCO, false);

        if(Return != null){

            EventArguments.OnReceivedTCO Next = new EventArguments.OnReceivedTCO(Return);
            FIRMWARELEVEL = Next.Data;
        }

        return FIRMWARELEVEL;
    }

    public String ReadTCOSerialNumber(){

        int[] Send = { 0xEF, 0x50, 0xEF, 0x49, 0x31, 0x9B };
        String SERIALNUMBER = "";

        int[] Return = ReadLocked(Send, Constants.INTERN.HeaderTCO, Constants.INTERN.TerminatorTCO, false);

        if(Return != null){

            EventArguments.OnReceivedTCO Next = new EventArguments.OnReceivedTCO(Return);
            SERIALNUMBER = Next.Data;
        }

        return SERIALNUMBER;
    }

    public String ReadTCOManufactureDate(){

        int[] Send = { 0xEF, 0x50, 0xEF, 0x49, 0x31, 0x9C };
        String MANUFACTUREDATE = "";

        int[] Return = ReadLocked(Send, Constants.INTERN.HeaderTCO, Constants.INTERN.TerminatorTCO, false);

        if(Return != null){

            EventArguments.OnReceivedTCO Next = new EventArguments.OnReceivedTCO(Return);
            MANUFACTUREDATE = Next.Data;
        }

        return MANUFACTUREDATE;
    }

    public String ReadTCOProductCode(){

        int[] Send = { 0xEF, 0x50, 0xEF, 0x49, 0x31, 0xA0 };
        String PRODUCTCODE = "";

        int[] Return = ReadLocked(Send, Constants.INTERN.HeaderTCO, Constants.INTERN.TerminatorTCO, false);

        if(Return != null){

            EventArguments.OnReceivedTCO Next = new EventArguments.OnReceivedTCO(Return);
            PRODUCTCODE = Next.Data;
        }

        return PRODUCTCODE;
    }

    public String ReadTCOProductNumber(){

        int[] Send = { 0xEF, 0x50, 0xEF, 0x49, 0x31, 0xA1 };
        String PRODUCTNUMBER = "";

        int[] Return = ReadLocked(Send, Constants.INTERN.HeaderTCO, Constants.INTERN.TerminatorTCO, false);

        if(Return != null){

            EventArguments.OnReceivedTCO Next = new EventArguments.OnReceivedTCO(Return);
            PRODUCTNUMBER = Next.Data;
        }

        return PRODUCTNUMBER;
    }

    /**
     * Checks that all three frequencies lie in 265 to 5000 and all volumes in 0 to 100, then turns
     * each frequency into a divider 1000000 / (sound * 16) and each volume into that percentage of
     * its divider. For 1000 and 50: 1000000 / 16000 = 62 and 0.5 * 62 = 31. The ranges keep
     * dividers between 12 and 235, so every value fits in one byte for WriteData.
     */
    public int InitSound(int sound1, int sound2, int sound3, int volume1, int volume2, int volume3){

        //Allowed parameters
        if(!((sound1 < 265) || (sound1 > 5000) || (sound2 < 265) || (sound2 > 5000) || (sound3 < 265) || (sound3 > 5000) || (volume1 < 0) || (volume1 > 100) || (volume2 < 0) || (volume2 > 100) || (volume3 < 0) || (volume3 > 100))){

            // sound * 16 and the division are int operations, so 62.5 is already truncated to 62
            // before the double is assigned.
            double Morse1 = 1000000 / (sound1 * 16);
            double Morse2 = 1000000 / (sound2 * 16);
            double Morse3 = 1000000 / (sound3 * 16);

            int multiplext10_1 = (int)Morse1;
            int multiplext10_2 = (int)Morse2;
            int multiplext10_3 = (int)Morse3;

            double powerlevel1 = volume1 / 100.0;
            double powerlevel2 = volume2 / 100.0;
            double powerlevel3 = volume3 / 100.0;

            int power1 = (int)(powerlevel1 * multiplext10_1);
            int power2 = (int)(powerlevel2 * multiplext10_2);
            int power3 = (int)(powerlevel3 * multiplext10_3);

            int[] sendFKT07 = {0xEF, 0x47, 0x30, multiplext10_1, multiplext10_2, multiplext10_3, power1, power2, power3 };

            int result = WriteData(sendFKT07);

            if(result > 0){
                return ErrorStatus.Succeeded;
            }else{
                return ErrorStatus.WriteFailed;
            }

        }else{
            return ErrorStatus.InvalidValue;
        }
    }

    /**
     * The fixed tone commands differ only in their last byte; a positive WriteData result, the
     * count of bytes sent, becomes Succeeded.
     */
    public int  StopTone(){

        int[] sendFKT07 = {0xEF, 0x47, 0x7F, 0x2F };
        int result = WriteData(sendFKT07);

        if(result > 0){
            return ErrorStatus.Succeeded;
        }else{
            return ErrorStatus.WriteFailed;
        }
    }

    public int  PlayTone1_Endless(){

        int[] sendFKT07 = {0xEF, 0x47, 0x7F, 0x22 };
        int result = WriteData(sendFKT07);

        if(result > 0){
            return ErrorStatus.Succeeded;
        }else{
            return ErrorStatus.WriteFailed;
        }
    }


    /**
     * The duration is sent in steps of 8.3 ms and truncated, so 100 ms gives 12 and 50 ms gives 6.
     */
    public int  PlayTone1_Duration(int millisec){

        int[] sendFKT07 = {0xEF, 0x47, 0x31, 0x31, (int)(millisec / 8.3) };
        int result = WriteData(sendFKT07);

        if(result > 0){
            return ErrorStatus.Succeeded;
        }else{
            return ErrorStatus.WriteFailed;
        }
    }

    public int  PlayTone1_OnOffEndless(){

        int[] sendFKT07 = {0xEF, 0x47, 0x7F, 0x21 };
        int result = WriteData(sendFKT07);

        if(result > 0){
            return ErrorStatus.Succeeded;
        }else{
            return ErrorStatus.WriteFailed;
        }
    }

    public int  PlayTone2_Endless(){

        int[] sendFKT07 = {0xEF, 0x47, 0x7F, 0x26 };
        int result = WriteData(sendFKT07);

        if(result > 0){
            return ErrorStatus.Succeeded;
        }else{
            return ErrorStatus.WriteFailed;
        }
    }

    public int  PlayTone2_Duration(int millisec){

        int[] sendFKT07 = {0xEF, 0x47, 0x31, 0x32, (int)(millisec / 8.3) };
        int result = WriteData(sendFKT07);

        if(result > 0){
            return ErrorStatus.Succeeded;
        }else{
            return ErrorStatus.WriteFailed;
        }
    }

    public int  PlayTone2_OnOffEndless(){

        int[] sendFKT07 = {0xEF, 0x47, 0x7F, 0x25 };
        int result = WriteData(sendFKT07);

        if(result > 0){
            return ErrorStatus.Succeeded;
        }else{
            return ErrorStatus.WriteFailed;
        }
    }

    public int  PlayTone3_Endless(){

        int[] sendFKT07 = {0xEF, 0x47, 0x7F, 0x2A };
        int result = WriteData(sendFKT07);

        if(result > 0){
            return ErrorStatus.Succeeded;
        }else{
            return ErrorStatus.WriteFailed;
        }
    }

    public int  PlayTone3_Duration(int millisec) {

        int[] sendFKT07 = {0xEF, 0x47, 0x31, 0x33, (int)(millisec / 8.3) };
        int result = WriteData(sendFKT07);

        if(result > 0){
            return ErrorStatus.Succeeded;
        }else{
            return ErrorStatus.WriteFailed;
        }
    }

    public int  PlayTone3_OnOffEndless(){

        int[] sendFKT07 = {0xEF, 0x47, 0x7F, 0x29 };
        int result = WriteData(sendFKT07);

        if(result > 0){
            return ErrorStatus.Succeeded;
        }else{
            return ErrorStatus.WriteFailed;
        }
    }

    public int  PlayBeep(){

        int[] sendFKT07 = {0xEF, 0x2B };
        int result = WriteData(sendFKT07);

        if(result > 0){
            return ErrorStatus.Succeeded;
        }else{
            return ErrorStatus.WriteFailed;
        }
    }

    /**
     * Plays one of four fixed patterns at the given volume by loading frequencies with InitSound
     * and then sending timed tone commands: 0 one 100 ms tone at 1000; 1 two rounds of 50, 75 and
     * 50 ms at 1000; 2 four 200 ms tones at 2000; 3 four rounds alternating tones 1 and 2. The
     * sleeps make the call block, e.g. about 0.8 s for pattern 2. The first failing step's code is
     * returned.
     */
    public int  PlayTone(int speedType, int vol){

        int fquency;

        try {

            //Allowed parameter
            if((vol < 0) || (vol > 100)){
                return ErrorStatus.InvalidValue;
            }

            switch(speedType)
            {
                case 0: //Fast tone
                    fquency = 1000;

                    int result = InitSound(fquency, fquency, fquency, vol, vol, vol);
                    if(result != ErrorStatus.Succeeded){
                        return result;
                    }

                    result = PlayTone1_Duration(100);
                    if(result != ErrorStatus.Succeeded){
                        return result;
                    }

                    Thread.sleep(100);

                    break;
                case 1: //Alarm tone
                    fquency = 1000;

                    int result2 = InitSound(fquency, fquency, fquency, vol, vol, vol);
                    if(result2 != ErrorStatus.Succeeded){
                        return result2;
                    }

                    for (int i = 0; i < 2; i++) {
                        // Beep 1
                        result2 = PlayTone1_Duration(50);
                        if(result2 != ErrorStatus.Succeeded){
                            return result2;
                        }

                        Thread.sleep(100);

                        // Beep 2
                        result2 = PlayTone1_Duration(75);
                        if(result2 != ErrorStatus.Succeeded){
                            return result2;
                        }

                        Thread.sleep(100);

                        // Beep 3
                        result2 = PlayTone1_Duration(50);
                        if(result2 != ErrorStatus.Succeeded){
                            return result2;
                        }

                        Thread.sleep(100);
                    }
                    break;
                case 2: //Normal tone
                    fquency = 2000;

                    int result3 = InitSound(fquency, fquency, fquency, vol, vol, vol);
                    if(result3 != ErrorStatus.Succeeded){
                        return result3;
                    }

                    for (int i = 0; i < 4; i++) {
                        result3 = PlayTone1_Duration(200);
                        if(result3 != ErrorStatus.Succeeded){
                            return result3;
                        }

                        Thread.sleep(200);
                    }

                    break;
                case 3: //Slow tone
                    fquency = 2000;

                    // Tone 2 is loaded with 1000 while tones 1 and 3 get 2000, so the alternating
                    // beeps below differ in pitch.
                    int result4 = InitSound(fquency, 1000, fquency, vol, vol, vol);
                    if(result4 != ErrorStatus.Succeeded){
                        return result4;
                    }

                    for (int i = 0; i < 4; i++) {
                        // Beep 1
                        result4 = PlayTone1_Duration(50);
                        if(result4 != ErrorStatus.Succeeded){
                            return result4;
                        }

                        Thread.sleep(50);

                        // Beep 2
                        result4 = PlayTone2_Duration(50);
                        if(result4 != ErrorStatus.Succeeded){
                            return result4;
                        }

                        Thread.sleep(50);
                    }

                    break;
                default:
                    return ErrorStatus.InvalidValue;
            }
        }catch(Exception e) {
            return ErrorStatus.Failed;
        }

        return ErrorStatus.Succeeded;
    }

    /**
     * Builds one status byte from the POS and MSR colour codes (1 green, 2 red, 3 sets both bits
     * for yellow, any other value leaves them clear) with bit 7 set and bits 0 to 2 clear. For POS
     * 1 and MSR 2: 0x80 + 0x40 + 0x08 = 0xC8. The byte goes out as the fifth byte of a fixed
     * command.
     */
    public int SetLEDAcceptOnly(int POS, int MSR){

        if(!IsLedAllowed()){
            return ErrorStatus.InvalidDevice;
        }

        boolean POSgreen = (POS == 1);
        boolean POSred = (POS == 2);
        boolean POSyellow = (POS == 3);

        boolean MSRgreen = (MSR == 1);
        boolean MSRred = (MSR == 2);
        boolean MSRyellow = (MSR == 3);

        boolean[] bits = new boolean[8];

        bits[0] = false;
        bits[1] = false;
        bits[2] = false;
        bits[3] = POSgreen || POSyellow; //green
        bits[4] = POSred || POSyellow; //red
        bits[5] = MSRgreen || MSRyellow; //green
        bits[6] = MSRred || MSRyellow; //red
        bits[7] = true;

        int input = (bits[7] ? 0x80 : 0x00) + (bits[6] ? 0x40 : 0x00) + (bits[5] ? 0x20 : 0x00) + (bits[4] ? 0x10 : 0x00) + (bits[3] ? 0x08 : 0x00) + (bits[2] ? 0x04 : 0x00) + (bits[1] ? 0x02 : 0x00) + (bits[0] ? 0x01: 0x00);

        int[] data_in = {0xEF, 0x49, 0x7F, 0x20, input};
        int result = WriteData(data_in);

        if(result > 0){
            return ErrorStatus.Succeeded;
        }else{
            return ErrorStatus.WriteFailed;
        }
    }

    /**
     * Same byte layout as SetLEDAcceptOnly, but bit 7 is clear and bits 0 to 2 carry POWER, NFC
     * and SCAN. For POWER true, POS 3 and MSR 1: 0x01 + 0x08 + 0x10 + 0x20 = 0x39.
     */
    public int SetLEDs(boolean POWER, boolean NFC, boolean SCAN, int POS, int MSR){

        if(!IsLedAllowed()){
            return ErrorStatus.InvalidDevice;
        }

        boolean POSgreen = (POS == 1);
        boolean POSred = (POS == 2);
        boolean POSyellow = (POS == 3);

        boolean MSRgreen = (MSR == 1);
        boolean MSRred = (MSR == 2);
        boolean MSRyellow = (MSR == 3);

        boolean[] bits = new boolean[8];

        bits[0] = POWER;
        bits[1] = NFC;
        bits[2] = SCAN;
        bits[3] = POSgreen || POSyellow; //green
        bits[4] = POSred || POSyellow; //red
        bits[5] = MSRgreen || MSRyellow; //green
        bits[6] = MSRred || MSRyellow; //red
        bits[7] = false;

        int input = (bits[7] ? 0x80 : 0x00) + (bits[6] ? 0x40 : 0x00) + (bits[5] ? 0x20 : 0x00) + (bits[4] ? 0x10 : 0x00) + (bits[3] ? 0x08 : 0x00) + (bits[2] ? 0x04 : 0x00) + (bits[1] ? 0x02 : 0x00) + (bits[0] ? 0x01: 0x00);

        int[] data_in = {0xEF, 0x49, 0x7F, 0x20, input};
        int result = WriteData(data_in);

        if(result > 0){
            return ErrorStatus.Succeeded;
        }else{
            return ErrorStatus.WriteFailed;
        }
    }

    public int ResetLEDs(){

        if(!IsLedAllowed()){
            return ErrorStatus.InvalidDevice;
        }

        // 0x80 is the byte SetLEDAcceptOnly builds when neither colour code is 1, 2 or 3.
        int[] data_in = {0xEF, 0x49, 0x7F, 0x20, 0x80};
        int result = WriteData(data_in);

        if(result > 0){
            return ErrorStatus.Succeeded;
        }else{
            return ErrorStatus.WriteFailed;
        }
    }

    /**
     * Only for product ID 0xB09. Each argument from 0 to 3 selects the Off, Green, Red or Orange
     * constant for one LED, and other values send nothing for it. The LEDs are set in the order
     * power, scan, MSR, NFC, and the first write returning 0 or less ends the call with earlier
     * LEDs already changed.
     */
    public int SetLEDsPKT4000(int POWER, int SCAN, int MSR, int NFC){

        if(GetProductID() != 0xB09){
            return ErrorStatus.InvalidDevice;
        }

        switch(POWER){
            case 0:
                if(WriteDataAirline(Constants.INTERN.PowerOff) <= 0) return ErrorStatus.WriteFailed;
                break;
            case 1:
                if(WriteDataAirline(Constants.INTERN.PowerGreen) <= 0) return ErrorStatus.WriteFailed;
                break;
            case 2:
                if(WriteDataAirline(Constants.INTERN.PowerRed) <= 0) return ErrorStatus.WriteFailed;
                break;
            case 3:
                if(WriteDataAirline(Constants.INTERN.PowerOrange) <= 0) return ErrorStatus.WriteFailed;
                break;
        }

        switch(SCAN){
            case 0:
                if(WriteDataAirline(Constants.INTERN.ScannerOff) <= 0) return ErrorStatus.WriteFailed;
                break;
            case 1:
                if(WriteDataAirline(Constants.INTERN.ScannerGreen) <= 0) return ErrorStatus.WriteFailed;
                break;
            case 2:
                if(WriteDataAirline(Constants.INTERN.ScannerRed) <= 0) return ErrorStatus.WriteFailed;
                break;
            case 3:
                if(WriteDataAirline(Constants.INTERN.ScannerOrange) <= 0) return ErrorStatus.WriteFailed;
                break;
        }

        switch(MSR){
            case 0:
                if(WriteDataAirline(Constants.INTERN.MSROff) <= 0) return ErrorStatus.WriteFailed;
                break;
            case 1:
                if(WriteDataAirline(Constants.INTERN.MSRGreen) <= 0) return ErrorStatus.WriteFailed;
                break;
            case 2:
                if(WriteDataAirline(Constants.INTERN.MSRRed) <= 0) return ErrorStatus.WriteFailed;
                break;
            case 3:
                if(WriteDataAirline(Constants.INTERN.MSROrange) <= 0) return ErrorStatus.WriteFailed;
                break;
        }

        switch(NFC){
            case 0:
                if(WriteDataAirline(Constants.INTERN.RFIDOff) <= 0) return ErrorStatus.WriteFailed;
                break;
            case 1:
                if(WriteDataAirline(Constants.INTERN.RFIDGreen) <= 0) return ErrorStatus.WriteFailed;
                break;
            case 2:
                if(WriteDataAirline(Constants.INTERN.RFIDRed) <= 0) return ErrorStatus.WriteFailed;
                break;
            case 3:
                if(WriteDataAirline(Constants.INTERN.RFIDOrange) <= 0) return ErrorStatus.WriteFailed;
                break;
        }

        return ErrorStatus.Succeeded;
    }

    /**
     * Sets power to green and the other three LEDs to off, stopping at the first failed write.
     */
    public int ResetLEDsPKT4000(){

        if(GetProductID() != 0xB09){
            return ErrorStatus.InvalidDevice;
        }

        if(WriteDataAirline(Constants.INTERN.PowerGreen) <= 0) return ErrorStatus.WriteFailed;
        if(WriteDataAirline(Constants.INTERN.ScannerOff) <= 0) return ErrorStatus.WriteFailed;
        if(WriteDataAirline(Constants.INTERN.MSROff) <= 0) return ErrorStatus.WriteFailed;
        if(WriteDataAirline(Constants.INTERN.RFIDOff) <= 0) return ErrorStatus.WriteFailed;

        return ErrorStatus.Succeeded;
    }

    /**
     * Reads the level from the version text as the digit four characters after 'LED', so text
     * containing 'LED 53' gives 5. Text of 11 characters or fewer, or without 'LED', gives Failed;
     * a non-digit there, or text ending too early, throws to the caller.
     */
    public int GetBacklightLevel(){

        if(!IsBacklightAllowed()){
            return ErrorStatus.InvalidDevice;
        }

        String VERSION = ReadTCOVersionString();
        if((VERSION.length() <= 11) || (!VERSION.contains("LED"))){
            return ErrorStatus.Failed;
        }else{
            int posLed = VERSION.indexOf("LED");
            return Integer.valueOf(VERSION.substring(posLed + 4, posLed + 5));
        }
    }

    public int SetBacklightLevel(int level){

        if(!IsBacklightAllowed()){
            return ErrorStatus.InvalidDevice;
        }

        // The byte cast only turns values above 127 negative; WriteData sends the same low eight
        // bits either way.
        int[] data_in = {0xEF, 0x5B, 0x40, (byte)level};
        int result = WriteData(data_in);

        if(result > 0){
            return ErrorStatus.Succeeded;
        }else{
            return ErrorStatus.WriteFailed;
        }
    }

    public int SetBacklightLevelTemporary(int level){

        if(!IsBacklightAllowed()){
            return ErrorStatus.InvalidDevice;
        }

        // Same as SetBacklightLevel except for 0x44 in place of 0x40 as the third byte.
        int[] data_in = {0xEF, 0x5B, 0x44, (byte)level};
        int result = WriteData(data_in);

        if(result > 0){
            return ErrorStatus.Succeeded;
        }else{
            return ErrorStatus.WriteFailed;
        }
    }

    public int SetBacklightLevelHigher(){

        if(!IsBacklightAllowed()){
            return ErrorStatus.InvalidDevice;
        }

        int[] data_in = {0xEF, 0x5B, 0x03};
        int result = WriteData(data_in);

        if(result > 0){
            return ErrorStatus.Succeeded;
        }else{
            return ErrorStatus.WriteFailed;
        }
    }

    public int SetBacklightLevelLower(){

        if(!IsBacklightAllowed()){
            return ErrorStatus.InvalidDevice;
        }

        int[] data_in = {0xEF, 0x5B, 0x02};
        int result = WriteData(data_in);

        if(result > 0){
            return ErrorStatus.Succeeded;
        }else{
            return ErrorStatus.WriteFailed;
        }
    }

    /**
     * Reads the digit right after the level digit and adds one, so 'LED 53' gives a timeout of 3 +
     * 1 = 4; the same length and 'LED' checks as GetBacklightLevel apply.
     */
    public int GetBacklightTimeout(){
        if(!IsBacklightAllowed()){
            return ErrorStatus.InvalidDevice;
        }

        String VERSION = ReadTCOVersionString();
        if((VERSION.length() <= 11) || (!VERSION.contains("LED"))){
            return ErrorStatus.Failed;
        }else{
            int posLed = VERSION.indexOf("LED");
            return Integer.valueOf(VERSION.substring(posLed + 5, posLed + 6)) + 1;
        }
    }

    public int SetBacklightTimeout(int level){

        if(!IsBacklightAllowed()){
            return ErrorStatus.InvalidDevice;
        }

        int[] data_in = {0xEF, 0x5B, 0x42, (byte)level};
        int result = WriteData(data_in);

        if(result > 0){
            return ErrorStatus.Succeeded;
        }else{
            return ErrorStatus.WriteFailed;
        }
    }

    public int SetBacklightTimeoutHigher(){

        if(!IsBacklightAllowed()){
            return ErrorStatus.InvalidDevice;
        }

        int[] data_in = {0xEF, 0x5B, 0x05};
        int result = WriteData(data_in);

        if(result > 0){
            return ErrorStatus.Succeeded;
        }else{
            return ErrorStatus.WriteFailed;
        }
    }

    public int SetBacklightTimeoutLower(){

        if(!IsBacklightAllowed()){
            return ErrorStatus.InvalidDevice;
        }

        int[] data_in = {0xEF, 0x5B, 0x04};
        int result = WriteData(data_in);

        if(result > 0){
            return ErrorStatus.Succeeded;
        }else{
            return ErrorStatus.WriteFailed;
        }
    }

    /**
     * Uses the fixed picture name 'Snapshot'; getSnapShot does nothing when no scanner is set or a
     * snapshot is already pending.
     */
    public void GetSnapShot(){

        getSnapShot("Snapshot");
    }

    /**
     * Stores the flag, then sends ENABLE_SCANNING or DISABLE_SCANNING to each present scanner. For
     * the serial scanner the Airline LED follows: LED_AUTO after enabling and LED_OFF before
     * disabling. With no scanner at all the flag is forced back to false and InvalidDevice is
     * returned; write results are not checked.
     */
    public int SetScannerEnabled(boolean Enable){
        ScannerEnabled = Enable;

        //Set HS device to standby
        if(HandscannerDevice){
            if(Enable){
                WriteHandscanner(Constants.INTERN.ENABLE_SCANNING);
            }else{
                WriteHandscanner(Constants.INTERN.DISABLE_SCANNING);
            }
        }

        //Set Scanning device to standby
        if(ScannerDevice){
            if(Enable){
                WriteScanner(Constants.INTERN.ENABLE_SCANNING);
                WriteDataAirline(Constants.INTERN.LED_AUTO);
            }else{
                WriteDataAirline(Constants.INTERN.LED_OFF);
                WriteScanner(Constants.INTERN.DISABLE_SCANNING);
            }
        }

        if(!HandscannerDevice && !ScannerDevice){
            ScannerEnabled = false;
            return ErrorStatus.InvalidDevice;
        }else{
            return ErrorStatus.Succeeded;
        }
    }

    public boolean GetScannerEnabled(){
        return ScannerEnabled;
    }

    /**
     * Examples: 'archive.tar.mwx' gives 'mwx', while '.mwx' and 'mwx' give an empty string.
     */
    private String getFileExtension(File FILE) {

        String fileName = FILE.getName();

        // If there is no dot in the name or the dot is the first char there is no extension
        if(fileName.lastIndexOf(".") == -1 || fileName.lastIndexOf(".") == 0){
            return "";
        }else{
            return fileName.substring(fileName.lastIndexOf(".") + 1);
        }
    }

    /**
     * Sleeps and swallows any exception, so an interrupted wait returns early without telling the
     * caller.
     */
    private void Sleep(long Millisecond){

        try{
            Thread.sleep(Millisecond);
        }
        catch(Exception e){
        }
    }

    /**
     * Polls BUFFER_Scanner up to three times with no wait between polls, keeps only printable
     * ASCII (32 to 126) from each chunk and succeeds when one chunk contains the fixed tag string.
     * Each chunk is checked on its own; text is not carried over between polls.
     */
    private boolean checkPKT_TAG(){
        boolean Check = false;
        int tries = 0;
        int[] Data = null;

        while(tries < 3){

            Data = BUFFER_Scanner.Read(false);
            if(Data != null){

                String Output = "";

                for(int i = 0; i < Data.length; i++){
                    if((Data[i] >= 32) && (Data[i] <= 126)){
                        Output += (char)Data[i];
                    }
                }

                if(Output.contains("PrehKeyTecPKT4000053a0b09")){
                    Check = true;
                    break;
                }
            }
            tries++;
        }

        if(Check){
            Log.i(TAG, "InitScanner(): Acmekey Tag OK");
            return true;
        }else{
            Log.e(TAG, "InitScanner(): Acmekey Tag not Found");
            return false;
        }
    }

    /**
     * Same check as checkPKT_TAG, run on BUFFER_Handscanner.
     */
    private boolean checkHANDSCANNER_TAG(){
        boolean Check = false;
        int tries = 0;
        int[] Data = null;

        while(tries < 3){

            Data = BUFFER_Handscanner.Read(false);
            if(Data != null){

                String Output = "";

                for(int i = 0; i < Data.length; i++){

                    if((Data[i] >= 32) && (Data[i] <= 126)){
                        Output += (char)Data[i];
                    }
                }

                if(Output.contains("PrehKeyTecPKT4000053a0b09")){
                    Check = true;
                    break;
                }
            }
            tries++;
        }

        if(Check){
            Log.i(TAG, "checkHANDSCANNER_TAG(): Acmekey Tag OK");
            return true;
        }else{
            Log.e(TAG, "checkHANDSCANNER_TAG(): Acmekey Tag not Found");
            return false;
        }
    }

    /**
     * Takes the four characters after '605/' in the firmware version line and parses them as a
     * decimal number, so '.../605/3120' gives 3120. When parsing throws the result is 0, which
     * IsLedAllowed and IsKeyTableAllowed both treat as allowed.
     */
    private int FirmwareToInt(){
        int Version = 0;

        try
        {
            String V = "605/";
            int index = GetFirmwareVersion().indexOf(V);
            V = GetFirmwareVersion().substring(index + V.length(), index + V.length() + 4);
            Version = Integer.valueOf(V);
        }
        catch (Exception e)
        {
            Version = 0;
        }

        return Version;
    }

    private boolean IsBacklightAllowed(){
        // Depends only on the product ID: 0x908 to 0x9FF pass.
        return ((GetProductID() > 0x907) && (GetProductID() < 0xA00));
    }

    private boolean IsLedAllowed(){
        int Version = FirmwareToInt();
        // 0xC2D is 3117 in decimal and is compared with the decimal number from FirmwareToInt, so
        // 3120 passes and 3100 does not.
        return ((Version <= 0) || (Version >= 0xC2D));
    }

    private boolean IsKeyTableAllowed(){
        int Version = FirmwareToInt();
        // 0xC08 is 3080, so a parsed version of 3080 or above, or 0 when no number was found,
        // allows keytable transfers.
        return ((Version <= 0) || (Version >= 0xC08));
    }

    //WriteData ArrayList > AdminStateReply ArrayList
    private int[] ReadLocked(int[] SendData, boolean isAirline){
        // Header and trailer 0 accept the first non-empty chunk and keep collecting until the
        // first empty poll.
        return ReadLocked(SendData, 0 , 0, isAirline);
    }

    //WriteData ArrayList > AdminStateReply ArrayList
    private int[] ReadLocked(int[] SendData, int Header, int Trailer, boolean isAirline){
        // Request and reply over the shared ring buffer: wait up to 5 s for the read thread to
        // report an empty buffer, set the lock flag, wait 100 ms, drain stale chunks, write, wait
        // 150 ms, then poll every 25 ms. Collection starts at a chunk whose first byte is Header,
        // or any chunk when Header is 0, and ends at the Trailer byte or at the first empty poll.
        // No data, a timeout or an interrupt gives null; finally always clears the lock flag.
        try
        {
            //Waiting up to 5 seconds for earlier read or write to finish
            int[] Data = null;
            boolean Check = false;
            boolean TimeOut = false;
            Date dt1 = new Date();

            while(true){

                if(isAirline){
                    Check = BufferEmpty_Airline;
                }else{
                    Check = BufferEmpty;
                }

                if(Check){
                    break;
                }else{
                    Thread.sleep(25);
                    // Times are Date milliseconds, so 5000 is five seconds; on this timeout
                    // nothing is written and null is returned.
                    if(new Date().getTime() > dt1.getTime() + 5000){
                        TimeOut = true;
                        break;
                    }
                }

            }

            if(!TimeOut){

                int Package = 0;
                List<Integer> WholeAnswer = null;

                //Locking read-thread
                if(isAirline){
                    LockReadThread_Airline = true;
                }else{
                    LockReadThread = true;
                }

                // The read thread checks the lock only at the top of its loop, so a poll it had
                // already begun can still take one chunk during this pause.
                Thread.sleep(100);

                //Flushing buffer to prevent un- expected AdminStateReply
                if(isAirline){
                    // Draining throws away anything already queued, such as events or replies to
                    // earlier commands, so the reply collected below starts fresh.
                    do{
                        Data = BUFFER_Airline.Read(false);
                    }while (Data != null);
                }else{
                    do{
                        Data = BUFFER.Read(false);
                    }while (Data != null);
                }

                //Creating new AdminStateReply
                WholeAnswer = new ArrayList<Integer>();

                //Write SendArray and Read
                if(isAirline){
                    WriteDataAirline(SendData);
                }else{
                    WriteData(SendData);
                }

                Thread.sleep(150);
                Date dt2 = new Date();
                Date dt3 = new Date();

                // dt2 is refreshed on each chunk, so the 5 s limit counts from the last chunk;
                // since any empty poll ends the loop, the limit only matters for an unbroken
                // stream of chunks.
                while (dt2.getTime() < (dt3.getTime() + 5000)){
                    Thread.sleep(25);

                    if(isAirline){
                        Data = BUFFER_Airline.Read(false);
                    }else{
                        Data = BUFFER.Read(false);
                    }

                    if((Data != null) && (Data.length > 0)){

                        // Chunks before the header are skipped but still refresh dt2; once
                        // collection has started each later chunk is taken whole, and the method
                        // returns at the trailer, dropping any bytes after it in that chunk.
                        if((WholeAnswer.size() > 0) || ((Data[0] == Header) || (Header == 0))){

                            for (int b : Data) {

                                Package = b;
                                WholeAnswer.add(Package);
                                if((Trailer != 0) && (Package == Trailer)){
                                    return ListToArray(WholeAnswer);
                                }
                            }
                        }
                        dt2 = new Date();
                    }else{
                        // An empty poll ends the request: the bytes collected so far are returned,
                        // or null when nothing matching has been collected yet.
                        if(WholeAnswer.size() > 0){
                            return ListToArray(WholeAnswer);
                        }else{
                            //Timeout
                            return null;
                        }
                    }
                }
            }

        } catch (InterruptedException ex) {

            Logger.getLogger(USB_Device.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally{

            //Unlocking read-thread
            if(isAirline){
                LockReadThread_Airline = false;
            }else{
                LockReadThread = false;
            }
        }
        return null;
    }

    //Start KeyboardUpload
    private int StartKeytableWrite(int[] MWX)
    {
        // Sends the file body after the 4 signature bytes in 8-byte blocks through sendBlockMWX,
        // starting at device address 4. A 24-byte file has a 20-byte body: 2 full blocks and a
        // 4-byte last block. Checksum sums every body byte as 0..255 and is checked against
        // KeyTableReadChecksum after the finish command; clearing DeviceKeytableStart first makes
        // that read fetch the new start block. The result is the checksum or a negative code
        // choosing the message.
        DeviceKeytableStart = null;

        // Init vars
        int[] temp = new int[8];
        int Checksum = 0;
        int RemoteFileSize = MWX.length - 4;
        int CompleteRemoteBlocks = RemoteFileSize / 8;
        int Rest = RemoteFileSize % 8;
        if (Rest > 0)
        {
            CompleteRemoteBlocks++;
        } // +1 for the last telegram

        ReturnDownload = -13;

        // start transmission
        boolean Failed = false;
        int RemoteAddress = 4; // Ignore PREH
        int RawPos = 0;
        int LocPack = 8;
        int Progress = 0;
        for (int Packages = 0; Packages < CompleteRemoteBlocks; Packages++)
        {
            // Only the last block can be short, and only when the body length is not a multiple of
            // 8.
            if ((Packages == (CompleteRemoteBlocks - 1)) && (Rest > 0))
            {
                LocPack = Rest;
            } // on last telegram write rest number of bytes
            else
            {
                LocPack = 8;
            } // here write 8 bytes

            RawPos += LocPack;
            try {
                for (int j = 0; j < LocPack; j++) {
                    // The +4 skips the signature bytes, and Packages * 8 + j indexes the body.
                    temp[j] = MWX[(Packages * 8) + j + 4];
                    Checksum += temp[j] & 0xFF;
                }

            /*Checksum hhhh Hex representation of a 16-bit sum
            All data bytes are summed with overflow.
            Checksum is formed over data area only.*/

                Progress = (Packages * 100) / CompleteRemoteBlocks;
                // Progress is the share of blocks sent before this one, so with 3 blocks the first
                // reports 0, the second 33 and the third 66.
                if (Progress > 100)
                {
                    Progress = 100;
                }

                // sendBlockMWX returns 0 once the block is acknowledged and -1, -2 or -3 for a
                // failed write, no acknowledge or a wrong one; any failure sends 0xF4 and stops
                // the upload with -17.
                int ret = sendBlockMWX(Progress, MWX.length, RawPos, RemoteAddress, temp);

                if (ret == 0)
                {
                    RemoteAddress += LocPack;
                }
                else
                {
                    //reset command because of the error
                    WriteData(new int[]{0xF4});
                    Failed = true;
                    ReturnDownload = -17;
                    break;
                }

            }
            catch (Exception e)
            {
                Failed = true;
                ReturnDownload = -13;
                break;
            }

        }

        if (!Failed) // No error appeared
        {

            try {

                //Finish transfer
                WriteData(new int[]{0xEF, 0x12});
                // After the finish command the code waits 2 s and expects a chunk starting with 2
                // in BUFFER; runDataThread is still locked, so that chunk is left in the buffer
                // for this read.
                Thread.sleep(2000);

                //Read Checksum
                int[] answer = BUFFER.Read(false);

                if ((answer != null) && (answer.length > 0) && (answer[0] == 2))
                {

                    int CheckAnswer = 0;
                    CheckAnswer = KeyTableReadChecksum();

                    // Checksum is a plain int sum, so the bytes 0xFF, 0x01 and 0x10 add up to
                    // 0x110; only its low 16 bits are compared.
                    Checksum &= 0xFFFF;

                    if (Checksum == (CheckAnswer & 0xFFFF))
                    {
                        ReturnDownload = Checksum;
                    }
                    else
                    {
                        ReturnDownload = -12;
                    }
                }
                else
                {
                    ReturnDownload = -12;
                }

            } catch (Exception ex) {
                ReturnDownload = -13;
            }

        }

        //Unlocking KEY
        LockReadThread = false;

        //Result messages
        switch (ReturnDownload){
            case -17:
                TriggerOnProgressChangedEvent(new EventArguments.OnProgressChanged(100, "Writing keytable failed! Write data failed."));
                break;
            case -13:
                TriggerOnProgressChangedEvent(new EventArguments.OnProgressChanged(100, "Writing keytable failed! Unknown error"));
                break;
            case -12:
                TriggerOnProgressChangedEvent(new EventArguments.OnProgressChanged(100, "Writing keytable failed! Checksum not verified."));
                break;
            default:
                // A non-negative ReturnDownload is the verified 16-bit checksum, shown as four hex
                // digits such as 0x0110.
                if (ReturnDownload >= 0) {
                    String Message = String.format("Writing keytable finished successful. Checksum 0x%04X verified.", ReturnDownload) ;
                    TriggerOnProgressChangedEvent(new EventArguments.OnProgressChanged(100, Message));
                } else {
                    TriggerOnProgressChangedEvent(new EventArguments.OnProgressChanged(100, "Writing keytable failed! Unknown error"));
                }
                break;
        }

        return ReturnDownload;
    }

    //Send one encoded 8 byte block of the keytable and wait for the acknowledge
    private int sendBlockMWX(int Progress, int BytesTotal, int BytesRaw, int SecondData, int[] data) throws Exception
    {
        // Packs the block address and eight data bytes into an 18-byte command of 6-bit groups.
        // outData[2] to [4] hold address bits 15-10, 9-4 and 3-0, with the 2-bit block ID in bits
        // 5-4 of [4]; [5] to [16] hold the 64 data bits and then the 8-bit XOR of the data bytes,
        // 72 bits in twelve groups. [17] is the XOR of [2] to [16] kept to 6 bits. Marker bits
        // cycle 0x80, 0x40, none across [2] to [16].
        int i = SecondData;
        int[] outData = new int[18];

        outData[0] = 0xEF;
        outData[1] = 0x0F;

        int checksum;
        // Address 4 gives 0x80 here and 0x40 in outData[3], because its bits 15 to 4 are all zero.
        checksum = 0x80 | ((i >> 10) & 0x003F);
        outData[2] = checksum;
        int prevChecksum = checksum;

        checksum = 0x40 | (i >> 4) & 0x003F;
        outData[3] = checksum;
        prevChecksum ^= checksum;

        // The ID advances before packing; for the first block it becomes 1, so address 4 gives
        // outData[4] = 0x10 | 0x4 = 0x14.
        ucID_Byte++;
        checksum = ((ucID_Byte << 4) & 0x0030) | (i & 0x000F);
        outData[4] = checksum;
        prevChecksum ^= checksum;

        checksum = 0x80 | (data[0] >> 2) & 0x003F;
        outData[5] = checksum;
        prevChecksum ^= checksum;

        checksum = 0x40 | ((data[0] << 4) & 0x0030);
        checksum |= (data[1] >> 4) & 0x000F;
        outData[6] = checksum;
        prevChecksum ^= checksum;

        checksum = ((data[1] << 2) & 0x003C);
        checksum |= (data[2] >> 6) & 0x0003;
        outData[7] = checksum;
        prevChecksum ^= checksum;

        checksum = 0x80 | (data[2] & 0x003F);
        outData[8] = checksum;
        prevChecksum ^= checksum;

        checksum = 0x40 | (data[3] >> 2) & 0x003F;
        outData[9] = checksum;
        prevChecksum ^= checksum;

        checksum = ((data[3] << 4) & 0x0030);
        checksum |= (data[4] >> 4) & 0x000F;
        outData[10] = checksum;
        prevChecksum ^= checksum;

        checksum = 0x80 | ((data[4] << 2) & 0x003C);
        checksum |= (data[5] >> 6) & 0x0003;
        outData[11] = checksum;
        prevChecksum ^= checksum;

        checksum = 0x40 | (data[5] & 0x003F);
        outData[12] = checksum;
        prevChecksum ^= checksum;

        checksum = (data[6] >> 2) & 0x003F;
        outData[13] = checksum;
        prevChecksum ^= checksum;

        checksum = 0x80 | ((data[6] << 4) & 0x0030);
        checksum |= (data[7] >> 4) & 0x000F;
        outData[14] = checksum;
        prevChecksum ^= checksum;

        // XOR over the eight data bytes
        int dataXor = data[0] ^ data[1] ^ data[2] ^ data[3] ^ data[4] ^ data[5] ^ data[6] ^ data[7];

        checksum = 0x40 | ((data[7] << 2) & 0x003C);
        checksum |= (dataXor >> 6) & 0x0003;
        outData[15] = checksum;
        prevChecksum ^= checksum;

        checksum = dataXor & 0x003F;
        outData[16] = checksum;
        prevChecksum ^= checksum;

        outData[17] = prevChecksum & 0x3F;

        int ret = WriteData(outData);

        // The first block, at address 4, waits 4 s before the acknowledge is read and every other
        // block 200 ms; then up to 100 polls 10 ms apart add about 1 s more before -2 is returned.
        if(ret > 0){

            //start Timeout
            if(SecondData == 4){
                //if its the first packet with count
                Thread.sleep(4000);
            }else{
                //if its a normal packet
                Thread.sleep(200);
            }

            //Read
            for(int index = 0; index < 100;index++){

                int[] ACK = BUFFER.Read(false);

                if((ACK != null) && (ACK.length > 0)){
                    // The first non-empty chunk decides: 0x10, or any first byte other than 0x20
                    // plus the current ID, fails the block with -3; with ID 2 the expected
                    // acknowledge is 0x22.
                    if((ACK[0] == 0x10) || (ACK[0] != ucID_Byte + 0x20)){
                        return -3;
                    }else{
                        if(ucID_Byte == 3){
                            // After ID 3 the counter is set to -1 so the next block's increment
                            // gives 0, keeping the ID within two bits.
                            ucID_Byte = -1;
                        }

                        // BytesRaw counts body bytes sent so far and 4 is added for the signature,
                        // so after the first block of a 24-byte file the message reads '12 of 24
                        // bytes written to keyboard'.
                        EventArguments.OnProgressChanged Progress0 = new EventArguments.OnProgressChanged(Progress, BytesRaw + 4 + " of " + BytesTotal + " bytes written to keyboard");
                        TriggerOnProgressChangedEvent(Progress0);

                        return 0;
                    }
                }
                Thread.sleep(10);
            }

            return -2;
        }else{
            return -1;
        }
    }

    //Start KeyboardDownload
    private List<Integer> StartKeytableRead(){

        //Init vars
        List<Integer> KeyTable = new ArrayList<Integer>();
        // Reads the 8-byte start block for the length in bytes 6 and 7, then reads 128-byte blocks
        // from address 0 with up to three tries each; length 336 gives blocks of 128, 128 and 80.
        // The 16-bit sum of every byte from index 4 must equal bytes 2 and 3, after which the
        // first four entries become the signature characters that KeytableWrite checks for.
        // ReturnUpload is 0 on success and -1, -2 or -3 for a bad length, a failed block or a
        // checksum mismatch.
        int OverallChecksum = 0;
        int[] tempread;
        int KEYBOARD_BUFFERE = 0x100;
        int KeytableLength = 0;
        int PackageSize = 128;
        int TimeOutRead = 0;
        int Progress0_100 = 0;

        try {

            // At first read Version String and File length
            tempread = readBlockMWX(0, 8);

            // This read only supplies the length; its bytes are read again as part of the first
            // 128-byte block and are not added to the list here.
            if((tempread != null) && (tempread.length >= 8)){

                //Read KeyboardLength
                KeytableLength = (((int)tempread[6]) << 8) + ((int)tempread[7]);

                //Invalid keyboardLength
                if(KeytableLength < KEYBOARD_BUFFERE){
                    // Lengths below 0x100, which is 256, are refused with -1.
                    ReturnUpload = -1;
                }else{

                    int Aktuelle_Speicheraddresse = 0;
                    int c = 0;
                    int LocLesen = 0;

                    //Read blocks until Aktuelle_Speicheraddresse reached
                    while (Aktuelle_Speicheraddresse < KeytableLength) {

                        //Set Read length
                        LocLesen = Aktuelle_Speicheraddresse + PackageSize;
                        // LocLesen is 128 unless fewer bytes remain: with length 336 and address
                        // 256, 256 + 128 > 336, so 336 - 256 = 80 bytes are read.
                        if (LocLesen > KeytableLength) {
                            LocLesen = KeytableLength - Aktuelle_Speicheraddresse;
                        } else {
                            LocLesen = 128;
                        }

                        // Up to three tries per block, with c reset after each block; a block
                        // still null after three tries stops the whole read with -2.
                        while (c < 3) {

                            tempread = readBlockMWX(Aktuelle_Speicheraddresse, LocLesen);

                            if (tempread != null) {

                                for (int b : tempread) {
                                    KeyTable.add(b);
                                }

                                TimeOutRead += LocLesen;

                                //Progressbar
                                int Steps = Aktuelle_Speicheraddresse / PackageSize;
                                // The block index is scaled by the number of full blocks, which is
                                // at least 2 since the length is at least 256. For length 336 the
                                // blocks at 0, 128 and 256 give 0, 50 and 100, and an event is
                                // only raised when the value grows.
                                Steps = (100 * Steps) / (KeytableLength / PackageSize);

                                if (Steps > Progress0_100) {
                                    Progress0_100 = Steps;
                                    if (Progress0_100 > 100) {
                                        Progress0_100 = 100;
                                    }

                                    EventArguments.OnProgressChanged Progress0 = new EventArguments.OnProgressChanged(Progress0_100, TimeOutRead + " of " + KeytableLength + " bytes read from keyboard");
                                    TriggerOnProgressChangedEvent(Progress0);
                                }
                                break;
                            }
                            c++;

                        }

                        if (tempread == null) {
                            ReturnUpload = -2;
                            break;
                        }

                        c = 0;
                        // The address always advances by 0x80, the same as PackageSize, so the
                        // loop ends after the short last block.
                        Aktuelle_Speicheraddresse += 0x80;
                    }

                    if (tempread != null) {

                        int Value = 4;
                        // The sum skips indices 0 to 3, which include the stored checksum in 2 and
                        // 3, and adds the remaining entries as 0..255.
                        while (Value < KeyTable.size()) {
                            OverallChecksum += (int)KeyTable.get(Value) & 0xFF;
                            Value++;
                        }

                        OverallChecksum &= 0xFFFF;

                        // Both sides are whole 16-bit values: entries 0x01 and 0x10 at indices 2
                        // and 3 must match a masked sum of 0x0110.
                        if (OverallChecksum != (KeyTable.get(2) << 8) + KeyTable.get(3)) {
                            ReturnUpload = -3;
                        } else {

                            // PREHS rewriting
                            KeyTable.set(0, (int)'P');
                            KeyTable.set(1, (int)'r');
                            KeyTable.set(2, (int)'e');
                            KeyTable.set(3, (int)'h');
                            ReturnUpload = 0;
                        }
                    }
                }

            }else{
                ReturnUpload = -1;
            }

        } catch (Exception ex) {
            ReturnDownload = -7;

            //Unlock KEYREAD
            LockReadThread = false;

            // The message is chosen from ReturnUpload as it stood when the exception happened, and
            // the method then returns null.
            switch (ReturnUpload){
                case -13:
                    TriggerOnProgressChangedEvent(new EventArguments.OnProgressChanged(100, "Reading keytable failed! Unknown error"));
                    break;
                case -12:
                    TriggerOnProgressChangedEvent(new EventArguments.OnProgressChanged(100, "Reading keytable failed! Checksum not verified."));
                    break;
                case -11:
                    TriggerOnProgressChangedEvent(new EventArguments.OnProgressChanged(100, "Reading keytable failed! Read data failed."));
                    break;
                case -10:
                    TriggerOnProgressChangedEvent(new EventArguments.OnProgressChanged(100, "Reading keytable failed! Wrong file size."));
                    break;
                default:
                    if (ReturnUpload >= 0) {
                        String Message = String.format("Reading keytable finished successful. Checksum 0x%04X verified.", 0xFFFF & OverallChecksum) ;
                        TriggerOnProgressChangedEvent(new EventArguments.OnProgressChanged(100, Message));
                    } else {
                        TriggerOnProgressChangedEvent(new EventArguments.OnProgressChanged(100, "Reading keytable failed! Unknown error"));
                    }
                    break;
            }

            return null;
        }

        //Unlock KEYREAD
        LockReadThread = false;

        // Any non-zero ReturnUpload ends in null after a generic message, which KeytableRead then
        // turns into its own -13.
        if (ReturnUpload != 0) {
            TriggerOnProgressChangedEvent(new EventArguments.OnProgressChanged(100, "Reading keytable failed! Unknown error"));
            return null;
        }

        String Message = String.format("Reading keytable finished successful. Checksum 0x%04X verified.", OverallChecksum) ;
        TriggerOnProgressChangedEvent(new EventArguments.OnProgressChanged(100, Message));

        return KeyTable;
    }

    //Read Block MWX, ESC 0x0E + 4 hex digits address + 2 hex digits number of bytes + 2 hex digits checksum
    private int[] readBlockMWX(int address, int size) throws Exception {

        // Requests size bytes at address as the ASCII hex text of a 4-digit address, a 2-digit
        // size and the 2-digit sum of their hex digits. Address 0x0180 and size 0x80 give '0180',
        // '80' and 1 + 8 + 8 = 17 = 0x11, so '01808011'. After 1 s it polls BUFFER, decoding each
        // chunk with encodeReadData, until size + 1 bytes or 100 empty polls; the last byte must
        // equal the low byte of the sum of the others.
        List<Integer> adminStateReply = new ArrayList<Integer>();
        String Temp = String.format("%04X%02X%02X", address, size, ((address >> 12) & 0x000F) + ((address >> 8) & 0x000F) + ((address >> 4) & 0x000F) + (address & 0x000F) + ((size >> 4) & 0x000F) + (size & 0x000F));
        byte[] byteData = Temp.getBytes(StandardCharsets.US_ASCII);
        int[] buffer = new int[byteData.length];

        for(int i = 0; i < byteData.length; i++){
            buffer[i] = byteData[i];
        }

        // Only the first eight characters are sent; the three fields give exactly eight while
        // address stays below 0x10000 and size below 0x100, and the digit sum is at most 90, which
        // fits in two hex digits.
        int[] SendArray = {0xEF, 0x0E, buffer[0], buffer[1], buffer[2], buffer[3], buffer[4], buffer[5], buffer[6], buffer[7]};
        if(WriteData(SendArray) > 0){

            //Save readend data
            List<Integer> WholeAnswer = adminStateReply;

            //Reset buffer trys if new data are recived
            int BufferTimeFaults = 0;
            Thread.sleep(1000);

            //Read Loop
            while(true){

                int[] Data = BUFFER.Read(false);

                if(Data != null){
                    //Data receive > Reset receive wait counter
                    BufferTimeFaults = 0;

                    Data = encodeReadData(Data);
                    for (int b : Data) {
                        WholeAnswer.add(b);
                    }

                }else{
                    //No Data receive > Add read wait counter
                    BufferTimeFaults++;
                    Thread.sleep(25);
                }

                //Stop after 100 empty reads or when all bytes plus checksum are received
                if((BufferTimeFaults >= 100) || (WholeAnswer.size() >= (size + 1))){

                    //Last byte is the checksum of the block
                    if(WholeAnswer.size() == (size + 1)){
                        // For a 3-byte block 0x10, 0x20, 0x30 the sum is 0x60, so the fourth byte
                        // must be 0x60; more than size + 1 bytes, or fewer when the polls run out,
                        // give null.
                        int checksum = WholeAnswer.get(WholeAnswer.size() - 1) & 0xFF;
                        int DC = 0;

                        for (int i = 0; i < (WholeAnswer.size() - 1); i++){
                            DC += WholeAnswer.get(i);
                        }

                        if(checksum == (DC & 0xFF)){
                            WholeAnswer.remove(WholeAnswer.size() - 1);

                            return ListToArray(WholeAnswer);
                        }else{
                            return null;
                        }
                    }else{
                        return null;
                    }
                }
            }
        }else{
            return null;
        }
    }

    //Decode read keytable data
    private int[] encodeReadData(int[] input)
    {
        // Undoes the byte escaping in place: 0 is skipped, 0xFE sets the high bit of the next
        // byte, 0xFD stands for 0x80 and 0xFC for 0x00. { 0x41, 0xFE, 0x12, 0xFD, 0x00, 0xFC }
        // gives { 0x41, 0x92, 0x80, 0x00 }. The write index ii never passes the read index, so no
        // byte is overwritten before it is read, but the caller's array is changed.
        boolean flag = false;
        int ii = 0;
        List<Integer> adminStateReply = new ArrayList<Integer>();
        for (int index = 0; index < input.length; index++)
        {
            switch (input[index])
            {
                case 0:
                    break;
                case 0xFE:
                    flag = true;
                    break;
                case 0xFD:
                    input[ii] = 0x80;
                    ii++;
                    break;
                case 0xFC:
                    input[ii] = 0x00;
                    ii++;
                    break;
                default:
                    if (flag)
                    {
                        flag = false;
                        input[ii] = input[index] | 0x80;
                        ii++;
                    }
                    else
                    {
                        input[ii] = input[index];
                        ii++;
                    }
                    break;
            }
        }

        for (int i = 0; i < ii; i++){
            adminStateReply.add(input[i]);
        }

        return ListToArray(adminStateReply);
    }

    //Convert Intlist to int[]
    private int[] ListToArray(List<Integer> input){
        int[] output = new int[input.size()];
        for(int i = 0; i < input.size(); i++){
            output[i] = (int)input.get(i);
        }

        return output;
    }

    //Take passport image
    private void getSnapShot(String PassportName){
        // Skipped while a snapshot is pending or no scanner is set. Turns the Airline LED on,
        // waits 50 ms, then sends 0x16 0x4D 0x0D, the characters of strCaptureImage and a closing
        // 0x21; runDataThread_Scanner clears takeSnapshot when the image ends. On an exception the
        // scan-progress bar is ended and the LED goes back to automatic mode.
        if(!takeSnapshot && ScannerDevice){

            PictureName = PassportName;
            try{
                TriggerOnScanProgressEvent(new EventArguments.OnScanProgress(true, "Capture Passport Image..."));
                WriteDataAirline(Constants.INTERN.LED_ON);
                Sleep(50);
                // Four framing bytes: three in front of the command text and 0x21 in the last
                // slot.
                int outputsize = 4 +  Constants.INTERN.strCaptureImage.length();
                int[] buffer = new int[outputsize];

                buffer[0] = 0x16;
                buffer[1] = 0x4D;
                buffer[2] = 0x0D;
                buffer[outputsize - 1] = 0x21;

                for(int i = 3; i < Constants.INTERN.strCaptureImage.length() + 3; i++){
                    buffer[i] = Constants.INTERN.strCaptureImage.charAt(i - 3);
                }

                WriteScanner(buffer);
                takeSnapshot = true;

            }catch (Exception e){
                TriggerOnScanProgressEvent(new EventArguments.OnScanProgress(false, ""));
                backToScanMode();
            }
        }
    }

    //Back to User specific scan mode (detect document, capture image, etc.)
    private void backToScanMode(){
        // Only sets the Airline LED back to LED_AUTO; the scanner settings are not changed here.
        WriteDataAirline(Constants.INTERN.LED_AUTO);
    }

    //Read file content into a byte array
    private byte[] ReadBytesFromFile(String Path){
        // Allocates an array of the file's length and fills it with a single read call; any
        // exception gives null, which KeytableWrite reports as -16.
        File FILE = new File(Path);

        byte[] bytes = new byte[(int) FILE.length()];
        BufferedInputStream bis;

        try {
            //input file
            bis = new BufferedInputStream(new FileInputStream(FILE));

            //Read in the bytes
            bis.read(bytes, 0, bytes.length);

            bis.close();

            return bytes;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Keyboard event loop: every 30 ms, unless LockReadThread is set, it takes one chunk from
     * BUFFER. With no frame in progress the chunk is sorted by its first bytes into a POS key
     * event, a key lock event, or the start of an MSR, AUX, OCR or ARINC frame, and the same chunk
     * then passes through the collectors below. Any exception is logged and ends the thread.
     */
    private Runnable runDataThread = new Runnable() {
        public void run() {

            Log.i(TAG, "USB_Device(): ReadThread started");

            while (RUN) {

                try {

                    // While locked the loop does not sleep, so it keeps re-checking the flag until
                    // ReadLocked or the keytable code clears it.
                    if (!LockReadThread) {

                        // Read buffer data
                        Thread.sleep(30);
                        int [] Data = BUFFER.Read(false);

                        if ((Data != null) && (Data.length > 0)) {
                            // BufferEmpty is only updated after a poll here, and ReadLocked waits
                            // for true before it takes over BUFFER.
                            BufferEmpty = false;

                            //Checking for POSKey and direct feedback events
                            if(!(timerMSR.Read || timerOCR.Read || timerARINC.Read || timerAUX.Read)){

                                // Sorting runs only when no collector is active, so bytes inside a
                                // frame are never read as new key events; the checks are tried in
                                // order and the first match wins.
                                ParseData.POSKEY PosKey = ParseData.POSKEY.GetPosKey(Data);

                                if (PosKey.PosKey > 0) {

                                    EventArguments.OnReceivedPOSkey onReceivedPOSkey = new EventArguments.OnReceivedPOSkey(Data);
                                    // Call OnReceived
                                    TriggerOnReceivedPOSkeyEvent(onReceivedPOSkey);

                                } else if ((Data.length == 3) && (Data[0] == 0x84) && (Data[2] == 0x94)) {

                                    // A key lock frame is exactly three bytes, 0x84, the position,
                                    // 0x94, the same frame GetKeyLockPosition reads through
                                    // ReadLocked.
                                    EventArguments.OnKeyLockChanged onReceivedKeyLockChanged = new EventArguments.OnKeyLockChanged(Data);
                                    // Call OnKeyLockChanged
                                    TriggerOnKeyLockChangedEvent(onReceivedKeyLockChanged);

                                } else if (Data[0] == 0x81) {

                                    // MSR data follows
                                    timerMSR.StartTask();

                                } else if ((Data[0] == 0x85) || (Data[0] == 0x1E)){

                                    // Aux data follows
                                    timerAUX.StartTask();

                                } else if ((Data.length > 2) && (Data[0] == 14) && ((Data[2] == 65) || (Data[2] == 67))) {

                                    // MSR beep acknowledged
                                    timerMSR.StartTask();

                                } else if ((Data.length > 2) && (Data[0] == 28)) {

                                    // OCR beep acknowledged
                                    timerOCR.StartTask();

                                } else if ((Data.length > 2) && (Data[0] == 2)) {

                                    // ARINC beep acknowledged
                                    timerARINC.StartTask();

                                }
                            }

                            //OnReceivedAUX event
                            if (timerAUX.Read){

                                // The chunk is appended byte by byte; the frame ends at 0x1F when
                                // it began with 0x1E or at 0x95 when it began with 0x85, and the
                                // break drops any bytes after the end marker in that chunk.
                                for (int b : Data) {
                                    timerAUX.Data.add(b);

                                    // Check for AUX end marker
                                    if (timerAUX.Data.size() > 0 && ((timerAUX.Data.get(0) == 0x1E && b == 0x1F) || (timerAUX.Data.get(0) == 0x85 && b == 0x95))) {

                                        //Create EventArg
                                        EventArguments.OnReceivedAUX onReceivedAUX = new EventArguments.OnReceivedAUX(timerAUX.Data);

                                        // Call ReceivedAUX
                                        TriggerOnReceivedAUXEvent(onReceivedAUX);

                                        timerAUX.StopTask();
                                        break;
                                    }
                                }
                            }

                            //OnReceivedMSR event
                            if (timerMSR.Read)
                            {

                                // MSR frames end at 0x0F when they began with 0x0E and at 0x93
                                // when they began with 0x81, so a frame started by the 14
                                // acknowledge with 65 or 67 ends at the next 0x0F.
                                for (int b : Data) {
                                    timerMSR.Data.add(b);

                                    // Check for MSR end marker
                                    if (timerMSR.Data.size() > 0 && ((timerMSR.Data.get(0) == 0x0E && b == 0x0F) || (timerMSR.Data.get(0) == 0x81 && b == 0x93))) {

                                        // MSR Track received
                                        EventArguments.OnReceivedMSR OnMSR = new EventArguments.OnReceivedMSR(timerMSR.Data, msrSentinels, msrChecksum);

                                        // Call ReceivedMSR
                                        TriggerOnReceivedMSREvent(OnMSR);

                                        timerMSR.StopTask();
                                        break;
                                    }
                                }
                            }

                            //OnReceivedOCR event
                            if (timerOCR.Read)
                            {

                                // The start byte 28 is 0x1C, so an OCR frame started above always
                                // ends at the next 0x1D.
                                for (int b : Data) {
                                    timerOCR.Data.add(b);

                                    // Check for OCR end marker
                                    if (timerOCR.Data.size() > 0 && timerOCR.Data.get(0) == 0x1C && b == 0x1D) {

                                        //Create EventArg
                                        EventArguments.OnReceivedOCR onReceivedOCR = new EventArguments.OnReceivedOCR(timerOCR.Data);

                                        // Call ReceivedOCR
                                        TriggerOnReceivedOCREvent(onReceivedOCR);
                                        timerOCR.StopTask();
                                        break;
                                    }
                                }
                            }

                            //OnReceivedARINC event
                            if (timerARINC.Read)
                            {

                                // ARINC frames start with 0x02 and end at 0x03, and the two bytes
                                // after 0x03 are added when the same chunk has them. The high
                                // nibble of the second byte picks the event: 10 MSR, 12 OCR,
                                // anything else none; a second byte of 0xA5 has nibble 10, so it
                                // becomes an MSR event.
                                for (int Item = 0; Item < Data.length; Item++) {
                                    timerARINC.Data.add(Data[Item]);

                                    // Check for ARINC end marker
                                    if (timerARINC.Data.size() > 0 && timerARINC.Data.get(0) == 0x02 && Data[Item] == 0x03) {

                                        // Append the two trailing bytes
                                        if (Item + 2 < Data.length) {
                                            timerARINC.Data.add(Data[Item + 1]);
                                            timerARINC.Data.add(Data[Item + 2]);
                                        }

                                        int Value = (timerARINC.Data.get(1) >> 4) & 0xF;
                                        switch (Value)
                                        {
                                            case 10:
                                                // Call ReceivedMSR
                                                EventArguments.OnReceivedMSR onReceivedMSR = new EventArguments.OnReceivedMSR(timerARINC.Data, msrSentinels, msrChecksum);
                                                TriggerOnReceivedMSREvent(onReceivedMSR);
                                                break;
                                            case 12:
                                                // Call ReceivedOCR
                                                EventArguments.OnReceivedOCR onReceivedOCR = new EventArguments.OnReceivedOCR(timerARINC.Data);
                                                TriggerOnReceivedOCREvent(onReceivedOCR);
                                                break;
                                        }

                                        timerARINC.StopTask();
                                        break;
                                    }

                                }
                            }

                        } else {
                            // An empty poll marks the buffer empty, which lets a waiting
                            // ReadLocked go ahead.
                            BufferEmpty = true;
                        }
                    }

                } catch (Exception e) {
                    Log.e(TAG, "runDataThread(): " + e.toString());
                    // The break ends this thread after logging; it is not started again here.
                    break;
                }
            }
        }
    };

    /**
     * Airline event loop with the same locking and 30 ms polling as runDataThread. With no frame
     * in progress it first checks for the document-inserted and document-removed patterns when a
     * scanner is present; these drive the scan-progress bar, the trigger and the snapshot state.
     * Other chunks can start barcode, MSR, OCR or ARINC frames, and ARINC type 11 is raised as a
     * barcode event here.
     */
    private Runnable runDataThread_Airline = new Runnable() {
        public void run() {

            Log.i(TAG, "USB_Device(): ReadThread_Airline started");

            while (RUN) {

                try {

                    if (!LockReadThread_Airline) {

                        // Read buffer data
                        Thread.sleep(30);
                        int [] Data = BUFFER_Airline.Read(false);

                        if ((Data != null) && (Data.length > 0)) {
                            BufferEmpty_Airline = false;

                            //Checking for Document detect
                            if(!(timerMSR_Airline.Read || timerOCR_Airline.Read || timerARINC_Airline.Read || timerBarcode_Airline.Read )){

                                //Document inserted
                                if((ScannerDevice) && (Data.length >= 6) && (Data[1] == 2) && (Data[2] == 0x50) && (Data[3] == 0x49) && (Data[4] == 0x31) && (Data[5] == 3)){

                                    //Sent Document detected to bar
                                    TriggerOnScanProgressEvent(new EventArguments.OnScanProgress(true, "Scanning Document..."));

                                    // Reactivate trigger
                                    WriteScanner(Constants.INTERN.DEACTIVATE_TRIGGER);
                                    WriteScanner(Constants.INTERN.ACTIVATE_TRIGGER);

                                    // DocumentDetected stops TriggerThread re-arming until the
                                    // removed pattern arrives; the two patterns differ only in
                                    // Data[4], 0x31 for inserted and 0x30 for removed, and Data[0]
                                    // is not checked.
                                    DocumentDetected = true;

                                }else if((ScannerDevice) && (Data.length >= 6) && (Data[1] == 2) && (Data[2] == 0x50) && (Data[3] == 0x49) && (Data[4] == 0x30) && (Data[5] == 3)){

                                    //Sent Document removed to bar
                                    TriggerOnScanProgressEvent(new EventArguments.OnScanProgress(false, ""));

                                    // Reset LED
                                    WriteDataAirline(Constants.INTERN.LED_AUTO);

                                    // Reactivate trigger
                                    WriteScanner(Constants.INTERN.DEACTIVATE_TRIGGER);
                                    WriteScanner(Constants.INTERN.ACTIVATE_TRIGGER);

                                    DocumentDetected = false;

                                    //reset Timeout
                                    if(timerImage_Scanner != null) timerImage_Scanner.StopTask();
                                    // Removal also resets the snapshot state: the image collector
                                    // is stopped if it exists and takeSnapshot is cleared, so
                                    // getSnapShot accepts the next request.
                                    takeSnapshot = false;

                                }else{

                                    // The result of GetPosKey is not used on this interface; POS
                                    // key events are only raised by runDataThread.
                                    ParseData.POSKEY.GetPosKey(Data);

                                    //Checking for direct feedback events
                                    if (Data[0] == 0x1E) {

                                        //Barcode event started
                                        timerBarcode_Airline.StartTask();

                                    } else if ((Data.length > 2) && (Data[0] == 14) && ((Data[2] == 65) || (Data[2] == 67))) {

                                        // MSR beep acknowledged
                                        timerMSR_Airline.StartTask();

                                    } else if ((Data.length > 2) && (Data[0] == 28)) {

                                        // OCR beep acknowledged
                                        timerOCR_Airline.StartTask();

                                    } else if ((Data.length > 2) && (Data[0] == 2)) {

                                        // ARINC beep acknowledged
                                        timerARINC_Airline.StartTask();

                                    }
                                }
                            }

                            //OnReceivedBarcode event
                            if (timerBarcode_Airline.Read) {

                                for (int b : Data) {
                                    timerBarcode_Airline.Data.add(b);

                                    // Check for Barcode end marker
                                    if (timerBarcode_Airline.Data.size() > 0 && timerBarcode_Airline.Data.get(0) == 0x1E && b == 0x1F) {

                                        //Create EventArg
                                        EventArguments.OnReceivedBarcode onReceivedBarcode_Airline = new EventArguments.OnReceivedBarcode(timerBarcode_Airline.Data);

                                        // Call ReceivedBarcode
                                        TriggerOnReceivedBarcodeEvent(onReceivedBarcode_Airline);
                                        timerBarcode_Airline.StopTask();
                                        break;
                                    }
                                }
                            }

                            //OnReceivedMSR event
                            if (timerMSR_Airline.Read){

                                for (int b : Data) {
                                    timerMSR_Airline.Data.add(b);

                                    // Check for MSR end marker
                                    if (timerMSR_Airline.Data.size() > 0 && timerMSR_Airline.Data.get(0) == 0x0E && b == 0x0F) {

                                        // MSR Track received
                                        EventArguments.OnReceivedMSR OnMSR_Airline = new EventArguments.OnReceivedMSR(timerMSR_Airline.Data, msrSentinels, msrChecksum);

                                        // Call ReceivedMSR
                                        TriggerOnReceivedMSREvent(OnMSR_Airline);
                                        timerMSR_Airline.StopTask();
                                        break;
                                    }
                                }
                            }

                            //OnReceivedOCR event
                            if (timerOCR_Airline.Read){

                                for (int b : Data) {
                                    timerOCR_Airline.Data.add(b);

                                    // Check for OCR end marker
                                    if (timerOCR_Airline.Data.size() > 0 && timerOCR_Airline.Data.get(0) == 0x1C && b == 0x1D) {

                                        //Create EventArg
                                        EventArguments.OnReceivedOCR OnOCR_Airline = new EventArguments.OnReceivedOCR(timerOCR_Airline.Data);

                                        // Call ReceivedOCR
                                        TriggerOnReceivedOCREvent(OnOCR_Airline);
                                        timerOCR_Airline.StopTask();
                                        break;
                                    }
                                }
                            }

                            //OnReceivedARINC event
                            if (timerARINC_Airline.Read)
                            {

                                // Same ARINC handling as runDataThread, with nibble 11 also raised
                                // as a barcode event.
                                for (int Item = 0; Item < Data.length; Item++) {
                                    timerARINC_Airline.Data.add(Data[Item]);

                                    // Check for ARINC end marker
                                    if (timerARINC_Airline.Data.size() > 0 && timerARINC_Airline.Data.get(0) == 0x02 && Data[Item] == 0x03) {

                                        // Append the two trailing bytes
                                        if (Item + 2 < Data.length) {
                                            timerARINC_Airline.Data.add(Data[Item + 1]);
                                            timerARINC_Airline.Data.add(Data[Item + 2]);
                                        }

                                        int Value = (timerARINC_Airline.Data.get(1) >> 4) & 0xF;
                                        switch (Value)
                                        {
                                            case 10:
                                                // Call ReceivedMSR
                                                EventArguments.OnReceivedMSR OnMSR_Airline = new EventArguments.OnReceivedMSR(timerARINC_Airline.Data, msrSentinels, msrChecksum);
                                                TriggerOnReceivedMSREvent(OnMSR_Airline);
                                                break;
                                            case 11:
                                                // Call ReceivedBarcode
                                                EventArguments.OnReceivedBarcode OnBarcode_Airline = new EventArguments.OnReceivedBarcode(timerARINC_Airline.Data);
                                                TriggerOnReceivedBarcodeEvent(OnBarcode_Airline);
                                                break;
                                            case 12:
                                                // Call ReceivedOCR
                                                EventArguments.OnReceivedOCR OnOCR_Airline = new EventArguments.OnReceivedOCR(timerARINC_Airline.Data);
                                                TriggerOnReceivedOCREvent(OnOCR_Airline);
                                                break;
                                        }

                                        timerARINC_Airline.StopTask();
                                        break;
                                    }

                                }
                            }

                        } else {
                            BufferEmpty_Airline = true;
                        }
                    }

                } catch (Exception e) {
                    Log.e(TAG, "runDataThread_Airline(): " + e.toString());
                    break;
                }
            }
        }
    };

    /**
     * Scanner event loop polling BUFFER_Scanner every 15 ms. With no frame active a chunk can
     * start an image (0xFF 0xD8), a packetized scanner frame (0x02, length, 0x5D, at least length
     * + 5 bytes), or a barcode, OCR or ARINC frame. Packetized data is parsed by ParseData.Scanner
     * into barcode and OCR events, and an OCR frame can start getSnapShot when image capture is
     * enabled in settings.
     */
    private Runnable runDataThread_Scanner = new Runnable() {
        public void run() {

            Log.i(TAG, "USB_Device(): ReadThread_Scanner started");

            while (RUN) {

                try {

                    if (!LockReadThread_Scanner) {

                        // Read buffer data
                        Thread.sleep(15);
                        int [] Data = BUFFER_Scanner.Read(true);

                        if ((Data != null) && (Data.length > 0)) {

                            //Checking for start of a new data event
                            if(!(timerScanner.Read || timerBarcode_Scanner.Read || timerOCR_Scanner.Read || timerARINC_Scanner.Read || timerImage_Scanner.Read )){

                                // An image is recognized only by its first two bytes; the rest of
                                // the chunk is taken by the image collector below.
                                if((Data[0] == 0xFF) && (Data[1] == 0xD8)) {

                                    //Document image event started
                                    timerImage_Scanner.StartTask();

                                }else if((Data[0] == 0x02) && (Data[2] == 0x5D) && (Data.length >= (Data[1] + 5))){

                                    //Scanner data event started
                                    timerScanner.StartTask();

                                }else if ((Data.length > 2) && (Data[0] == 0x1E)) {

                                    //Barcode event started
                                    timerBarcode_Scanner.StartTask();

                                } else if ((Data.length > 2) && (Data[0] == 28)) {

                                    // OCR beep acknowledged
                                    timerOCR_Scanner.StartTask();

                                } else if ((Data.length > 2) && (Data[0] == 2)) {

                                    // ARINC beep acknowledged
                                    timerARINC_Scanner.StartTask();

                                }
                            }

                            //OnReceivedPicture event
                            if (timerImage_Scanner.Read){

                                // Bytes are stored until the first six characters of
                                // strCaptureImage appear in the chunk; those six and anything
                                // after them are not stored. The match is searched within one
                                // chunk only, at positions with at least six bytes left.
                                boolean EndFound = false;

                                for(int index = 0; index < Data.length; index++){

                                    //Check end of document image
                                    if ((index <= (Data.length - 6)) && (Data[index] == Constants.INTERN.strCaptureImage.charAt(0)) && (Data[index + 1] == Constants.INTERN.strCaptureImage.charAt(1)) && (Data[index + 2]== Constants.INTERN.strCaptureImage.charAt(2)) && (Data[index + 3] == Constants.INTERN.strCaptureImage.charAt(3)) && (Data[index + 4] == Constants.INTERN.strCaptureImage.charAt(4)) && (Data[index + 5] == Constants.INTERN.strCaptureImage.charAt(5))) {

                                        //Finished image transmission
                                        EndFound = true;
                                        break;
                                    }

                                    //Add bytes to document image byte[]
                                    timerImage_Scanner.Data.add(Data[index]);
                                }

                                //Check end of image
                                if ((timerImage_Scanner.Data.size() > 0) && EndFound) {

                                    //Sent End to Bar
                                    TriggerOnScanProgressEvent(new EventArguments.OnScanProgress(false, ""));

                                    //Create EventArg
                                    EventArguments.OnReceivedPicture onReceivedPicture = new EventArguments.OnReceivedPicture(ListToArray(timerImage_Scanner.Data), LastOCR);

                                    // Call ReceivedPicture
                                    TriggerOnReceivedPictureEvent(onReceivedPicture);

                                    // Reset after takeSnapshot
                                    timerImage_Scanner.StopTask();
                                    // Clearing takeSnapshot lets TriggerThread re-arm the trigger
                                    // and getSnapShot accept the next request.
                                    takeSnapshot = false;
                                    backToScanMode();
                                }
                            }


                            //Scanner data event
                            if (timerScanner.Read){

                                //First Packet received
                                if (timerScanner.Data.size() == 0){
                                    // The first packet contributes Data[2] and Data[3] as a
                                    // two-byte prefix before its payload; later packets add
                                    // payload only.
                                    timerScanner.Data.add(Data[2]);
                                    timerScanner.Data.add(Data[3]);
                                }

                                // The payload is Data[5] up to Data[4 + Data[1]], so a length byte
                                // of 10 copies Data[5] to Data[14]. A chunk shorter than 63 bytes,
                                // or of 63 bytes without 0x01 at index 62, is the last packet;
                                // only 63-byte packets with 0x01 there keep the frame open.
                                for(int index = 5; index < (Data[1] + 5); index++){
                                    timerScanner.Data.add(Data[index]);
                                }

                                // Check for last packet
                                if ((timerScanner.Data.size() > 0) && (((Data.length == 63) && (Data[62] != 0x01)) || (Data.length < 63))) {

                                    //Create EventArg
                                    ParseData.Scanner.Data Scanner_Data = ParseData.Scanner.ParseRawData(ListToArray(timerScanner.Data));

                                    // ParseRawData can give a barcode, OCR data or both; a null
                                    // result raises no event and leaves the progress bar alone,
                                    // but the frame is still closed below.
                                    if(Scanner_Data != null){

                                        if (Scanner_Data.Barcode != null){

                                            // Call ReceivedBarcode
                                            EventArguments.OnReceivedBarcode onReceivedBarcode = new EventArguments.OnReceivedBarcode(Scanner_Data.Barcode);
                                            TriggerOnReceivedBarcodeEvent(onReceivedBarcode);
                                        }

                                        if (Scanner_Data.OCR != null){

                                            // Call ReceivedOCR
                                            EventArguments.OnReceivedOCR onReceivedOCR = new EventArguments.OnReceivedOCR(Scanner_Data.OCR);
                                            TriggerOnReceivedOCREvent(onReceivedOCR);
                                        }

                                        //Sent End to Bar
                                        TriggerOnScanProgressEvent(new EventArguments.OnScanProgress(false, ""));
                                    }

                                    timerScanner.StopTask();
                                }
                            }

                            //OnReceivedBarcode event
                            if (timerBarcode_Scanner.Read){

                                for (int b : Data) {
                                    timerBarcode_Scanner.Data.add(b);

                                    // Check for Barcode end marker
                                    if (timerBarcode_Scanner.Data.size() > 0 && timerBarcode_Scanner.Data.get(0) == 0x1E && b == 0x1F) {

                                        //Sent End to Bar
                                        TriggerOnScanProgressEvent(new EventArguments.OnScanProgress(false, ""));

                                        //Create EventArg
                                        EventArguments.OnReceivedBarcode onReceivedBarcode_Scanner = new EventArguments.OnReceivedBarcode(timerBarcode_Scanner.Data);

                                        // Call ReceivedBarcode
                                        TriggerOnReceivedBarcodeEvent(onReceivedBarcode_Scanner);
                                        timerBarcode_Scanner.StopTask();
                                        break;
                                    }
                                }
                            }

                            //OnReceivedOCR event
                            if (timerOCR_Scanner.Read){

                                for (int b : Data) {
                                    timerOCR_Scanner.Data.add(b);

                                    // Check for OCR end marker
                                    if (timerOCR_Scanner.Data.size() > 0 && timerOCR_Scanner.Data.get(0) == 0x1C && b == 0x1D) {


                                        //Create EventArg
                                        EventArguments.OnReceivedOCR onReceivedOCR = new EventArguments.OnReceivedOCR(timerOCR_Scanner.Data);

                                        // Call ReceivedOCR
                                        TriggerOnReceivedOCREvent(onReceivedOCR);
                                        timerOCR_Scanner.StopTask();

                                        //If capture image enabled is necessary to presents the passport
                                        if (PKTUSBAPI_Class.settings.CaptureImage) {
                                            // After the OCR event, an enabled CaptureImage setting
                                            // starts a snapshot named from the parsed surname and
                                            // given name, or a single space when nothing was
                                            // parsed; otherwise the progress bar is ended here.
                                            getSnapShot(onReceivedOCR.OCRData != null ? onReceivedOCR.OCRData.surname + " " + onReceivedOCR.OCRData.givenname : " ");

                                        } else {

                                            //Sent End to Bar
                                            TriggerOnScanProgressEvent(new EventArguments.OnScanProgress(false, ""));
                                        }

                                        break;
                                    }
                                }
                            }

                            //OnReceivedARINC event
                            if (timerARINC_Scanner.Read)
                            {

                                // Same ARINC handling as the Airline loop, plus ending the
                                // scan-progress bar after the event.
                                for (int Item = 0; Item < Data.length; Item++) {
                                    timerARINC_Scanner.Data.add(Data[Item]);

                                    // Check for ARINC end marker
                                    if (timerARINC_Scanner.Data.size() > 0 && timerARINC_Scanner.Data.get(0) == 0x02 && Data[Item] == 0x03) {

                                        // Append the two trailing bytes
                                        if (Item + 2 < Data.length) {
                                            timerARINC_Scanner.Data.add(Data[Item + 1]);
                                            timerARINC_Scanner.Data.add(Data[Item + 2]);
                                        }

                                        int Value = (timerARINC_Scanner.Data.get(1) >> 4) & 0xF;
                                        switch (Value)
                                        {
                                            case 10:
                                                // Call ReceivedMSR
                                                EventArguments.OnReceivedMSR OnMSR_Scanner = new EventArguments.OnReceivedMSR(timerARINC_Scanner.Data, msrSentinels, msrChecksum);
                                                TriggerOnReceivedMSREvent(OnMSR_Scanner);
                                                break;
                                            case 11:
                                                // Call ReceivedBarcode
                                                EventArguments.OnReceivedBarcode OnBarcode_Scanner = new EventArguments.OnReceivedBarcode(timerARINC_Scanner.Data);
                                                TriggerOnReceivedBarcodeEvent(OnBarcode_Scanner);
                                                break;
                                            case 12:
                                                // Call ReceivedOCR
                                                EventArguments.OnReceivedOCR OnOCR_Scanner = new EventArguments.OnReceivedOCR(timerARINC_Scanner.Data);
                                                TriggerOnReceivedOCREvent(OnOCR_Scanner);
                                                break;
                                        }

                                        //Sent End to Bar
                                        TriggerOnScanProgressEvent(new EventArguments.OnScanProgress(false, ""));

                                        timerARINC_Scanner.StopTask();
                                        break;
                                    }
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    Log.e(TAG, "runDataThread_Scanner(): " + e.toString());
                    break;
                }
            }
        }
    };

    /**
     * Handscanner event loop polling every 15 ms; only packetized frames are recognized, collected
     * as on the serial scanner and parsed into barcode and OCR events.
     */
    private Runnable runDataThread_Handscanner = new Runnable() {
        public void run() {

            Log.i(TAG, "USB_Device(): ReadThread_Handscanner started");

            while (RUN) {

                try {

                    if (!LockReadThread_Handscanner) {

                        // Read buffer data
                        Thread.sleep(15);
                        int [] Data = BUFFER_Handscanner.Read(true);

                        if ((Data != null) && (Data.length > 0)) {

                            //Checking for start of handscanner data
                            if(!(timerHandscanner.Read)){

                                // Same start test as the serial scanner: 0x02, a length byte,
                                // 0x5D, and enough bytes for that payload.
                                if((Data[0] == 0x02) && (Data[2] == 0x5D) && (Data.length >= (Data[1] + 5))){

                                    //Handscanner data event started
                                    timerHandscanner.StartTask();

                                }
                            }

                            //Handscanner data event
                            if (timerHandscanner.Read){

                                //First Packet received
                                if (timerHandscanner.Data.size() == 0){
                                    timerHandscanner.Data.add(Data[2]);
                                    timerHandscanner.Data.add(Data[3]);
                                }

                                // Packets here can be 64 bytes, with the continuation flag 0x01 at
                                // index 63 instead of 62.
                                for(int index = 5; index < (Data[1] + 5); index++){
                                    timerHandscanner.Data.add(Data[index]);
                                }

                                // Check for last packet
                                if ((timerHandscanner.Data.size() > 0) && (((Data.length == 64) && (Data[63] != 0x01)) || (Data.length < 64))) {

                                    //Create EventArg
                                    ParseData.Scanner.Data Scanner_Data = ParseData.Scanner.ParseRawData(ListToArray(timerHandscanner.Data));

                                    if(Scanner_Data != null){

                                        if (Scanner_Data.Barcode != null){

                                            // Call ReceivedBarcode
                                            EventArguments.OnReceivedBarcode onReceivedBarcode = new EventArguments.OnReceivedBarcode(Scanner_Data.Barcode);
                                            TriggerOnReceivedBarcodeEvent(onReceivedBarcode);
                                        }

                                        if (Scanner_Data.OCR != null){

                                            // Call ReceivedOCR
                                            EventArguments.OnReceivedOCR onReceivedOCR = new EventArguments.OnReceivedOCR(Scanner_Data.OCR);
                                            TriggerOnReceivedOCREvent(onReceivedOCR);
                                        }

                                        //Sent End to Bar
                                        TriggerOnScanProgressEvent(new EventArguments.OnScanProgress(false, ""));
                                    }

                                    timerHandscanner.StopTask();
                                }
                            }

                        }
                    }

                } catch (Exception e) {
                    Log.e(TAG, "runDataThread_Handscanner(): " + e.toString());
                    break;
                }
            }
        }
    };

    /***--------------------------------------------------------------------------------------------------------------------------------***/
    /***------------------------------------------------------------EVENTS----------------------------------------------------------------***/
    /***--------------------------------------------------------------------------------------------------------------------------------***/

    private OnReceiveAuxDataListener _OnReceiveAuxDataListener = null;
    public interface OnReceiveAuxDataListener {

        void OnReceived(EventArguments.OnReceivedAUX AuxData);
    }

    public void setOnReceiveAuxDataListener(OnReceiveAuxDataListener listener) {
        _OnReceiveAuxDataListener = listener;
        Log.i(TAG, "OnReceiveAuxDataListener initialized");
    }

    /**
     * Every Trigger method is synchronized on this object, the monitor the write methods also use,
     * so a listener runs while the calling read thread holds it and writes from other threads wait
     * until it returns. The listener field is copied once so a concurrent set cannot change it in
     * the middle of the call.
     */
    private synchronized void TriggerOnReceivedAUXEvent(EventArguments.OnReceivedAUX AuxData){

        OnReceiveAuxDataListener listener = _OnReceiveAuxDataListener;
        if (listener != null) {
            listener.OnReceived(AuxData);
            Log.i(TAG, "TriggerOnReceivedAUXEvent(): Event triggered");
        }
        else{
            Log.e(TAG, "TriggerOnReceivedAUXEvent(): Eventlistener not initialized");
        }
    }

    private OnReceiveMsrDataListener _OnReceiveMsrDataListener = null;
    public interface OnReceiveMsrDataListener {

        void OnReceived(EventArguments.OnReceivedMSR MsrData);
    }

    public void setOnReceiveMsrDataListener(OnReceiveMsrDataListener listener) {
        _OnReceiveMsrDataListener = listener;
        Log.i(TAG, "OnReceiveMsrDataListener initialized");
    }

    private synchronized void TriggerOnReceivedMSREvent(EventArguments.OnReceivedMSR MsrData){

        OnReceiveMsrDataListener listener = _OnReceiveMsrDataListener;
        if (listener != null) {
            listener.OnReceived(MsrData);
            Log.i(TAG, "TriggerOnReceivedMSREvent(): Event triggered");
        }
        else{
            Log.e(TAG, "TriggerOnReceivedMSREvent(): Eventlistener not initialized");
        }
    }

    private OnReceiveOcrDataListener _OnReceiveOcrDataListener = null;

    public interface OnReceiveOcrDataListener {

        void OnReceived(EventArguments.OnReceivedOCR OCRData);
    }

    public void setOnReceiveOcrDataListener(OnReceiveOcrDataListener listener) {
        _OnReceiveOcrDataListener = listener;
        Log.i(TAG, "OnReceiveOcrDataListener initialized");
    }

    private synchronized void TriggerOnReceivedOCREvent(EventArguments.OnReceivedOCR OCRData){

        OnReceiveOcrDataListener listener = _OnReceiveOcrDataListener;
        if (listener != null) {
            listener.OnReceived(OCRData);
            Log.i(TAG, "TriggerOnReceivedOCREvent(): Event triggered");
            // LastOCR is only recorded when a listener received the data; it is attached to the
            // next picture event.
            LastOCR = OCRData;
        }
        else{
            Log.e(TAG, "TriggerOnReceivedOCREvent(): Eventlistener not initialized");
        }
    }

    private OnReceiveBarcodeDataListener _OnReceiveBarcodeDataListener = null;
    public interface OnReceiveBarcodeDataListener {

        void OnReceived(EventArguments.OnReceivedBarcode BarcodeData);
    }

    public void setOnReceiveBarcodeDataListener(OnReceiveBarcodeDataListener listener) {
        _OnReceiveBarcodeDataListener = listener;
        Log.i(TAG, "OnReceiveBarcodeDataListener initialized");
    }

    private synchronized void TriggerOnReceivedBarcodeEvent(EventArguments.OnReceivedBarcode BarcodeData){

        OnReceiveBarcodeDataListener listener = _OnReceiveBarcodeDataListener;
        if (listener != null) {
            listener.OnReceived(BarcodeData);
            Log.i(TAG, "TriggerOnReceivedBarcodeEvent(): Event triggered");
        }
        else{
            Log.e(TAG, "TriggerOnReceivedBarcodeEvent(): Eventlistener not initialized");
        }
    }

    private OnReceivePosKeyDataListener _OnReceivePosKeyDataListener = null;
    public interface OnReceivePosKeyDataListener {

        void OnReceived(EventArguments.OnReceivedPOSkey PosKeys);
    }

    public void setOnReceivePosKeyDataListener(OnReceivePosKeyDataListener listener) {
        _OnReceivePosKeyDataListener = listener;
        Log.i(TAG, "OnReceivePosKeyDataListener initialized");
    }

    private synchronized void TriggerOnReceivedPOSkeyEvent(EventArguments.OnReceivedPOSkey PosKeys){

        OnReceivePosKeyDataListener listener = _OnReceivePosKeyDataListener;
        if (listener != null) {
            listener.OnReceived(PosKeys);
            Log.i(TAG, "TriggerOnReceivedPOSkeyEvent(): Event triggered");
        }
        else{
            Log.e(TAG, "TriggerOnReceivedPOSkeyEvent(): Eventlistener not initialized");
        }
    }

    private OnReceivePictureDataListener _OnReceivePictureDataListener = null;
    public interface OnReceivePictureDataListener {

        void OnReceived(EventArguments.OnReceivedPicture Picture);
    }

    public void setOnReceivePictureDataListener(OnReceivePictureDataListener listener) {
        _OnReceivePictureDataListener = listener;
        Log.i(TAG, "OnReceivePictureDataListener initialized");
    }

    private synchronized void TriggerOnReceivedPictureEvent(EventArguments.OnReceivedPicture Picture){

        OnReceivePictureDataListener listener = _OnReceivePictureDataListener;
        if (listener != null) {

            listener.OnReceived(Picture);
            Log.i(TAG, "TriggerOnReceivedPictureEvent(): Event triggered");

            // After the listener returns, images are stored according to settings: the passport
            // image with Kind 0 when StorePass is set and the face image with Kind 1 when
            // StoreFace is set, still on the read thread and with the monitor held.
            if(Picture.Passport != null && PKTUSBAPI_Class.settings.StorePass){
                if(StoreImage(Picture.Passport, 0)){
                    Log.i(TAG, "TriggerOnReceivedPictureEvent(): Passport image stored");
                }
            }

            if(Picture.Face != null && PKTUSBAPI_Class.settings.StoreFace){
                if(StoreImage(Picture.Face, 1)){
                    Log.i(TAG, "TriggerOnReceivedPictureEvent(): Detected face image stored");
                }
            }

        }else{
            Log.e(TAG, "TriggerOnReceivedPictureEvent(): Eventlistener not initialized");
        }
    }

    /**
     * Writes a JPEG at quality 100 to a fixed folder in the public Pictures directory, in a
     * subfolder chosen by Kind (2 ImageRFID, 1 DetectedFaces, otherwise Passports), creating it
     * when missing. The file name is a 'yyyyMMddHHmmss ' timestamp, PictureName and '.jpg'. It
     * returns false when the directory cannot be made, the file would land outside it, or writing
     * throws.
     */
    private boolean StoreImage(Bitmap BITMAP_IMAGE, int Kind){

        File pictureFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        String SubPath = (Kind == 2) ? "/ImageRFID/" : ((Kind == 1) ? "/DetectedFaces/" : "/Passports/");
        File directory = new File(pictureFolder + "/PKTUSBAPI/", SubPath);

        //If directory does not exist
        if(!directory.exists()){
            Log.d(TAG, "StoreImage(): Directory '" + directory.getAbsolutePath() + "' does not exist and will be created!");
            directory.mkdirs();
        }

        if(directory.exists()) {

            //Preparing filename
            String format = new SimpleDateFormat("yyyyMMddHHmmss ", Locale.getDefault()).format(new java.util.Date());
            // PictureName can hold OCR names such as a surname and given name; the trailing space
            // in the date pattern separates it from the timestamp.
            String FileName = format + PictureName + ".jpg";
            File outputFile = new File(directory.getAbsolutePath(), FileName);

            Log.d(TAG, "StoreImage(): Store image in file '" + outputFile.getAbsolutePath() + "'!");

            FileOutputStream outputStream;
            try
            {
                //The image file has to be created directly inside the directory
                if(!directory.getCanonicalFile().equals(outputFile.getCanonicalFile().getParentFile())){
                    // Reached when PictureName contains path parts such as '../' or '/', which
                    // would move the file's parent away from directory; nothing is written then.
                    Log.d(TAG, "StoreImage(): File '" + outputFile.getAbsolutePath() + "' is not located in directory '" + directory.getAbsolutePath() + "'!");
                    return false;
                }

                outputStream = new FileOutputStream(outputFile);
                BITMAP_IMAGE.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.flush();
                outputStream.close();
                return true;
            }
            catch (Exception e)
            {
                Log.d(TAG, "StoreImage(): Store image in file failed: " + e.toString());
                return false;
            }

        }else{
            Log.d(TAG, "StoreImage(): Directory '" + directory.getAbsolutePath() + "' does not exist!");
            return false;
        }
    }

    private OnReceiveKeyLockDataListener _OnReceiveKeyLockDataListener = null;
    public interface OnReceiveKeyLockDataListener {

        void OnReceived(EventArguments.OnKeyLockChanged KeyLock);
    }

    public void setOnReceiveKeyLockDataListener(OnReceiveKeyLockDataListener listener) {
        _OnReceiveKeyLockDataListener = listener;
        Log.i(TAG, "OnReceiveKeyLockDataListener initialized");
    }

    private synchronized void TriggerOnKeyLockChangedEvent(EventArguments.OnKeyLockChanged KeyLock){

        OnReceiveKeyLockDataListener listener = _OnReceiveKeyLockDataListener;
        if (listener != null) {
            listener.OnReceived(KeyLock);
            Log.i(TAG, "TriggerOnKeyLockChangedEvent(): Event triggered");
        }
        else{
            Log.e(TAG, "TriggerOnKeyLockChangedEvent(): Eventlistener not initialized");
        }
    }

    //ProgressChanged event
    private OnTransferProgressChangedListener _OnTransferProgressChangedListener = null;
    public interface OnTransferProgressChangedListener {

        void OnProgressChanged(EventArguments.OnProgressChanged ProgressData);
    }

    public void setOnTransferProgressChangedListener(OnTransferProgressChangedListener listener) {
        _OnTransferProgressChangedListener = listener;
        Log.i(TAG, "OnTransferProgressChangedListener initialized");
    }

    private synchronized void TriggerOnProgressChangedEvent(EventArguments.OnProgressChanged ProgressData){

        OnTransferProgressChangedListener listener = _OnTransferProgressChangedListener;
        if (listener != null){
            listener.OnProgressChanged(ProgressData);
            Log.i(TAG, "TriggerOnProgressChangedEvent(): Event triggered");
        }
        else{
            Log.e(TAG, "TriggerOnProgressChangedEvent(): Eventlistener not initialized");
        }
    }

    public void setOnScanProgressChangedListener(OnScanProgressChangedListener listener) {
        _OnScanProgressChangedListener = listener;
        Log.i(TAG, "OnScanProgressChangedListener initialized");
    }

    private synchronized void TriggerOnScanProgressEvent(EventArguments.OnScanProgress ProgressData){

        OnScanProgressChangedListener listener = _OnScanProgressChangedListener;
        if (listener != null){
            listener.OnProgressChanged(ProgressData);
            Log.i(TAG, "TriggerOnScanProgressEvent(): Event triggered");
        }
        else{
            Log.e(TAG, "TriggerOnScanProgressEvent(): Eventlistener not initialized");
        }
    }

    private OnScanProgressChangedListener _OnScanProgressChangedListener = null;
    public interface OnScanProgressChangedListener {

        void OnProgressChanged(EventArguments.OnScanProgress ProgressData);
    }

    /**
     * An inner, non-static RuntimeException so it can use the outer TAG; it can only be created
     * from a USB_Device instance, as Open does. Each instance logs its message at info level, and
     * code holds the numeric error, e.g. -8 for the Airline setup and -12 for the scanner setup in
     * Open.
     */
    public class DaltaVelDeviceException extends RuntimeException {
        int code = -1;
        String message = "unknown";

        public DaltaVelDeviceException()
        {
            Log.i(TAG, message);
        }

        public DaltaVelDeviceException(String message, int code){
            super(message);
            this.code = code;
            this.message = message;
            Log.i(TAG, message);
        }
    }
}
