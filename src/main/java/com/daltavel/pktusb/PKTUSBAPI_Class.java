package com.daltavel.pktusb;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("ALL")
public class PKTUSBAPI_Class
{
    public static final String VERSION = "1.0.1.00";
    /**
     * Null until the first search, and filled by the timer thread. A search also replaces the list
     * object, so references held elsewhere go stale.
     */
    public List<USB_Device> Devices = null;
    /**
     * Static, so the Activity outlives the instance and is shared by all instances.
     */
    static Activity context;
    List<DEV_PKT> listPKT;
    List<DEV_SCN> listSCN;
    List<DEV_HAND> listHAND;
    static UsbManager mUsbManager;
    private String TAG = "DaltaVel: PKTUSBAPI";

    private Thread _Timer = null;
    private OnSearchDeviceListener _OnSearchDeviceListener = null;
    private OnReceiveCommonAuxDataListener _OnReceiveCommonAuxDataListener = null;
    private OnReceiveCommonMsrDataListener _OnReceiveCommonMsrDataListener = null;
    private OnReceiveCommonOcrDataListener _OnReceiveCommonOcrDataListener = null;
    private OnReceiveCommonBarcodeDataListener _OnReceiveCommonBarcodeDataListener = null;
    private OnReceiveCommonPosKeyDataListener _OnReceiveCommonPosKeyDataListener = null;
    private OnReceiveCommonPictureDataListener _OnReceiveCommonPictureDataListener = null;
    private OnReceiveCommonKeyLockDataListener _OnReceiveCommonKeyLockDataListener = null;
    private OnCommonScanProgressChangedListener _OnCommonScanProgressChangedListener = null;

    static PKTUSBAPI_Class.SETTINGS settings;
    static INI IniFile;

    /**
     * Enable the PKTUSBAPI
     * <p>
     * Enables the PKTUSBAPI by reading the saved settings from "PKTUSBAPI.txt".
     * <p>
     * If a value is missing the default is used (IgnoreAirline false, CaptureImage true,
     * FaceDetection true, StorePass false, StoreFace false).
     * <p>
     * <br />
     * <b>IgnoreAirline</b> - If true it will ignore devices of an airline for example
     * N5600, Voyager 1450G, ...
     * <p>
     * <br />
     * <b>CaptureImage</b> - If true image capturing is activated
     * <p>
     * <br />
     * <b>FaceDetection</b> - If true a face detection is performed on the captured picture
     * <p>
     * <br />
     * <b>StorePass</b> - If true the passport photo is stored
     * <p>
     * <br />
     * <b>StoreFace</b> - If true the cropped face image is stored
     *
     * @param _Context Context of the running application or activity.
     *
     */
    public PKTUSBAPI_Class(Activity _Context)
    {
        //Initialize the context
        context = _Context;

        //Load the settings and initialize the UsbManager
        InitAPI(null);
    }

    /**
     * Enable the PKTUSBAPI with pre-defined settings
     * <p>
     * Enables the PKTUSBAPI by overwriting the saved settings with the settings
     * enclosed in <b>settings</b>.
     * <p>
     * <p>
     * <br />
     * <b>IgnoreAirline</b> - If true it will ignore devices of an airline for example
     * N5600, Voyager 1450G, ...
     * <p>
     * <br />
     * <b>CaptureImage</b> - If true image capturing is activated
     * <p>
     * <br />
     * <b>FaceDetection</b> - If true a face detection is performed on the captured picture
     * <p>
     * <br />
     * <b>StorePass</b> - If true the passport photo is stored
     * <p>
     * <br />
     * <b>StoreFace</b> - If true the cropped face image is stored
     *
     * @param _Context Context of the running application or activity.
     * @param _Settings Contains the current settings the user wants to apply for their devices.
     */
    public PKTUSBAPI_Class(Activity _Context, SETTINGS _Settings)
    {
        //Initialize the context
        context = _Context;

        //Apply the settings and initialize the UsbManager
        InitAPI(_Settings);
    }

    /**
     * Context, settings, IniFile and UsbManager are static, so creating a second instance replaces
     * them for the first one too.
     */
    private void InitAPI(SETTINGS _Settings)
    {
        IniFile = new INI(context,"PKTUSBAPI.txt");

        if(_Settings != null)
        {
            //Apply the given configuration
            settings = _Settings;

            // Given settings are written to the file, so a later construction without settings
            // reads the same values back.
            IniFile.Write("Common", "IgnoreAirline", settings.IgnoreAirline ? "true" : "false");
            IniFile.Write("PKT4000","CaptureImage",settings.CaptureImage ? "true" : "false");
            IniFile.Write("PKT4000","FaceDetection",settings.FaceDetection ? "true" : "false");
            IniFile.Write("PKT4000","StorePass",settings.StorePass ? "true" : "false");
            IniFile.Write("PKT4000","StoreFace",settings.StoreFace ? "true" : "false");
        }

        else
        {
            // Only the exact text "true" reads as true; any other stored value, such as "True",
            // reads as false.
            settings = new SETTINGS();

            //Apply config file or default
            settings.IgnoreAirline         = IniFile.ReadValue("Common", "IgnoreAirline", "false")
                                                    .equals("true");
            settings.FaceDetection          = IniFile.ReadValue("PKT4000","FaceDetection", "true")
                                                    .equals("true");
            settings.CaptureImage           = IniFile.ReadValue("PKT4000","CaptureImage", "true")
                                                    .equals("true");
            settings.StoreFace              = IniFile.ReadValue("PKT4000","StoreFace", "false")
                                                    .equals("true");
            settings.StorePass              = IniFile.ReadValue("PKT4000","StorePass", "false")
                                                    .equals("true");
        }

        //Initialize the global UsbManager
        mUsbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);

        // Logged after the UsbManager is fetched, so every constructor path reaches this point.
        Log.i(TAG, "PKTUSBAPI_Class(): Eventlistener initialized" );
    }

    /**
     * Set if airlines should be ignored
     *
     * @param _State   true if airlines should be ignored, false if they should be included
     */
    public void SetIgnoreAirline(boolean _State)
    {
        // The change is kept in memory and written to the file. It affects which scanners the next
        // search opens and whether its timer waits.
        settings.IgnoreAirline = _State;
        IniFile.Write("Common", "IgnoreAirline", _State ? "true" : "false");
    }

    /**
     * Set if image handling is activated
     *
     * @param _State   true if image capturing should be activated, false otherwise
     */
    public void SetCaptureImage(boolean _State)
    {
        // Written to the file so that a later construction without settings starts with the same
        // value.
        settings.CaptureImage = _State;
        IniFile.Write("PKT4000","CaptureImage",_State ? "true" : "false");
    }

    /**
     * Set if face detection is activated
     *
     * @param _State   true if the captured image should be analyzed for a face, false otherwise
     */
    public void SetFaceDetection(boolean _State)
    {
        settings.FaceDetection = _State;
        IniFile.Write("PKT4000","FaceDetection",_State ? "true" : "false");
    }

    /**
     * Set if the pass image should be stored
     *
     * @param _State   true then the photo from the chip will be stored, else it will not be written.
     */
    public void SetStorePass(boolean _State)
    {
        settings.StorePass = _State;
        IniFile.Write("PKT4000","StorePass",_State ? "true" : "false");
    }

    /**
     * Set if the face image should be stored
     *
     * @param _State   true then the face detected photo will be stored, else it will not be written.
     */
    public void SetStoreFace(boolean _State)
    {
        settings.StoreFace = _State;
        IniFile.Write("PKT4000","StoreFace",_State ? "true" : "false");
    }

    /**
     * Get if airlines should be ignored
     *
     * @return   True if airlines are currently ignored, else false
     */
    public boolean GetIgnoreAirline()
    {
        return settings.IgnoreAirline;
    }

        /**
         * Get the current state of image handling
         *
         * @return       True if the image handling is activated, else false.
         */
    public boolean GetCaptureImage()
    {
        return settings.CaptureImage;
    }

    /**
     * Get the current state of face detection
     *
     * @return       True if the face detection is activated, else false.
     */
    public boolean GetFaceDetection()
    {
        return settings.FaceDetection;
    }

    /**
     * Get if the pass photo should be stored
     *
     * @return        True if the pass photo is going to be stored, else it will not be stored.
     */
    public boolean GetStorePass()
    {
        return settings.StorePass;
    }

    /**
     * Get if the face photo should be stored
     *
     * @return        True if the face photo is going to be stored, else it will not be stored.
     */
    public boolean GetStoreFace()
    {
        return settings.StoreFace;
    }

    /**
     * The timer is stopped first so it does not add devices while they are destroyed. Destroyed
     * devices stay in Devices.
     */
    public void CleanUpOnExit()
    {
        Log.i(TAG, " CleanUpOnExit() called");
        Log.i(TAG, " CleanUpOnExit(): Stop Timer");
        StopTimer();
        if (Devices != null)
        {
            Log.i(TAG, " CleanUpOnExit() close connected devices");
            for (USB_Device dev : Devices)
            {
                dev.Destroy();
            }
        }
    }

    /**
     * Only closes the devices; they stay in Devices and can be reopened with
     * OpenDevicesConcentrated.
     */
    public void CloseDevicesConcentrated()
    {
        if (Devices == null) {
            return;
        }
        for (USB_Device ndev : Devices)
        {
            if (ndev != null) {
                ndev.Close();
            }
        }
    }

    /**
     * Reopens every device and attaches forwarders that wrap each event with the path of the
     * device that raised it. Each call registers new forwarders, and null entries are skipped.
     */
    public void OpenDevicesConcentrated()
    {
        if (Devices != null) {
            for (USB_Device d : Devices) {
                if (d != null) {
                    d.Open();
                    d.setOnReceiveAuxDataListener(new USB_Device.OnReceiveAuxDataListener()
                    {
                        @Override
                        public void OnReceived(EventArguments.OnReceivedAUX auxEvent)
                        {
                            // d is the loop variable captured by this forwarder, so the path
                            // always belongs to the device whose listener fired.
                            TriggerOnReceivedCommonAUXEvent(new EventArguments.OnReceivedCommonAUX(d.GetDevicePath(), auxEvent));
                        }
                    });
                    d.setOnReceiveMsrDataListener(new USB_Device.OnReceiveMsrDataListener()
                    {
                        @Override
                        public void OnReceived(EventArguments.OnReceivedMSR msrEvent)
                        {
                            TriggerOnReceivedCommonMSREvent(new EventArguments.OnReceivedCommonMSR(d.GetDevicePath(), msrEvent));
                        }
                    });
                    d.setOnReceiveOcrDataListener(new USB_Device.OnReceiveOcrDataListener()
                    {
                        @Override
                        public void OnReceived(EventArguments.OnReceivedOCR ocrEvent)
                        {
                            TriggerOnReceivedCommonOCREvent(new EventArguments.OnReceivedCommonOCR(d.GetDevicePath(), ocrEvent));
                        }
                    });
                    d.setOnReceiveKeyLockDataListener(new USB_Device.OnReceiveKeyLockDataListener()
                    {
                        @Override
                        public void OnReceived(EventArguments.OnKeyLockChanged keyLockEvent)
                        {
                            TriggerOnCommonKeyLockChangedEvent(new EventArguments.OnCommonKeyLockChanged(d.GetDevicePath(), keyLockEvent));
                        }
                    });
                    d.setOnReceivePosKeyDataListener(new USB_Device.OnReceivePosKeyDataListener()
                    {
                        @Override
                        public void OnReceived(EventArguments.OnReceivedPOSkey posKeyEvent)
                        {
                            TriggerOnReceivedCommonPOSkeyEvent(new EventArguments.OnReceivedCommonPOSkey(d.GetDevicePath(), posKeyEvent));
                        }
                    });
                    d.setOnReceivePictureDataListener(new USB_Device.OnReceivePictureDataListener()
                    {
                        @Override
                        public void OnReceived(EventArguments.OnReceivedPicture pictureEvent)
                        {
                            TriggerOnReceivedCommonPictureEvent(new EventArguments.OnReceivedCommonPicture(d.GetDevicePath(), pictureEvent));
                        }
                    });
                    d.setOnReceiveBarcodeDataListener(new USB_Device.OnReceiveBarcodeDataListener()
                    {
                        @Override
                        public void OnReceived(EventArguments.OnReceivedBarcode barcodeEvent)
                        {
                            TriggerOnReceivedCommonBarcodeEvent(new EventArguments.OnReceivedCommonBarcode(d.GetDevicePath(), barcodeEvent));
                        }
                    });
                    d.setOnScanProgressChangedListener(new USB_Device.OnScanProgressChangedListener()
                    {
                        @Override
                        public void OnProgressChanged(EventArguments.OnScanProgress scanProgressEvent)
                        {
                            TriggerOnCommonScanProgressEvent(new EventArguments.OnCommonScanProgress(d.GetDevicePath(), scanProgressEvent));
                        }
                    });
                }
            }
        }
    }

    private void SearchForPKTDevices()
    {
        Log.i(TAG, "SearchForPKTDevices(): Stop Timer");
        // Interrupting the previous timer makes its wait loop report Finished(false) instead of
        // opening devices. The _Timer field itself is not cleared.
        StopTimer();
        // Earlier devices are destroyed before the lists are replaced, so their interfaces are
        // released before this search claims them again.
        if (Devices != null)
        {
            for (USB_Device dev : Devices)
            {
                dev.Destroy();
            }
        }
        if (Devices != null) {Devices.clear();}
        if (listHAND != null) {listHAND.clear();}
        if (listSCN != null) {listSCN.clear();}
        if (listPKT != null) {listPKT.clear();}

        Devices     = new ArrayList<USB_Device>();
        listHAND    = new ArrayList<DEV_HAND>();
        listSCN     = new ArrayList<DEV_SCN>();
        listPKT     = new ArrayList<DEV_PKT>();

        Log.i(TAG, "SearchForPKTDevices() called" );
        Collection<UsbDevice> deviceList = mUsbManager.getDeviceList().values();
        Iterator<UsbDevice> deviceIterator = deviceList.iterator();

        // The lists were replaced with empty ones just above, so every before-count is 0. The
        // comparison after the loop therefore holds only when this search added no device at all.
        int cntBeforePKT    = listPKT != null ? listPKT.size() : 0;
        int cntBeforeSCN    = listSCN != null ? listSCN.size() : 0;
        int cntBeforeHAND   = listHAND != null ? listHAND.size() : 0;

        while(deviceIterator.hasNext())
        {
            UsbDevice device = deviceIterator.next();

            /**************************************************************************************/
            /***                                   PKT Scanner                                  ***/
            /**************************************************************************************/
            //1338 is the vendor id of the PKT devices
            if (device.getVendorId() == 1338)
            {
                DEV_PKT nPKT = new DEV_PKT();

                //At this point we are going to get the second USB Interface of the PKT Scanner
                if(device.getInterfaceCount() > 1)
                {
                    // PKT data is read from interface 1, so a PKT exposing only one interface is
                    // skipped.
                    nPKT.mInterface = device.getInterface(1);
                }
                else
                {
                    Log.i(TAG, "SearchForPKTDevices(): [PKT] Wrong number of interfaces" );
                    // Skipping here leaves the device unopened and not in any list.
                    continue;
                }

                //Get the IN-Endpoint of the Interface
                if (nPKT.mInterface.getEndpointCount() > 0)
                {
                    nPKT.mEndpointIN = nPKT.mInterface.getEndpoint(0);

                    // Endpoint 0 of interface 1 must be an interrupt endpoint; any other type
                    // skips the device.
                    if (nPKT.mEndpointIN.getType() != UsbConstants.USB_ENDPOINT_XFER_INT)
                    {
                        Log.i(TAG, "SearchForPKTDevices(): [PKT] Wrong type of endpoints" );
                        continue;
                    }
                }
                else
                {
                    Log.i(TAG, "SearchForPKTDevices(): [PKT] Wrong number of endpoints" );
                    continue;
                }

                //At this point when the interface and the endpoint were found, but
                //permissions are missing, it will request them and continue the loop.
                if(!mUsbManager.hasPermission(device))
                {
                    Log.e(TAG, "SearchForPKTDevices(): [PKT] No permissions");

                    PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.daltavel.pktusb.USB_PERMISSION"), 0);
                    mUsbManager.requestPermission(device, permissionIntent);

                    // Skipping here keeps the device out of listPKT, so the timer never opens it.
                    continue;
                }

                //Create the USB connection
                nPKT.mConnection = mUsbManager.openDevice(device);
                // The interface is released before it is claimed. claimInterface with force true
                // lets Android detach a kernel driver that holds it.
                nPKT.mConnection.releaseInterface(nPKT.mInterface);

                //At this point we need to claim the interface
                if(!nPKT.mConnection.claimInterface(nPKT.mInterface, true))
                {
                    Log.i(TAG, "SearchForPKTDevices(): [PKT] Unable to claim interface" );
                    nPKT.mConnection.close();
                    continue;
                }

                Log.i(TAG, "SearchForPKTDevices(): [PKT] Device found and opened" );
                // devPKT is set only after the main interface is claimed. It is the device the
                // airline interface is opened from below.
                nPKT.devPKT = device;

                //At this point we got the PKT device which is waiting to be open with
                //its accompanying airline device, to realize this we are going to search
                //for said device and attach it if it even exists.

                if(!settings.IgnoreAirline)
                {
                    if(nPKT.devPKT.getInterfaceCount() > 2)
                    {
                        nPKT.mInterface_Airline = nPKT.devPKT.getInterface(2);

                        if (nPKT.mInterface_Airline.getEndpointCount() > 1)
                        {
                            nPKT.mEndpointIN_Airline = nPKT.mInterface_Airline.getEndpoint(0);
                            nPKT.mEndpointOUT_Airline = nPKT.mInterface_Airline.getEndpoint(1);

                            //Create the USB connection
                            nPKT.mConnection_Airline = mUsbManager.openDevice(nPKT.devPKT);
                            nPKT.mConnection_Airline.releaseInterface(nPKT.mInterface_Airline);

                            //At this point we need to claim the interface
                            if(nPKT.mConnection_Airline.claimInterface(nPKT.mInterface_Airline, true))
                            {
                                Log.i(TAG, "SearchForPKTDevices(): [PKT_AIRLINE] Device found and opened" );
                                // Only this flag lets the timer pair scanners with this PKT.
                                nPKT.foundAirline = true;
                            }
                            else
                            {
                                Log.i(TAG, "SearchForPKTDevices(): [PKT_AIRLINE] Unable to claim interface" );
                            }
                        }
                        else
                        {
                            Log.i(TAG, "SearchForPKTDevices(): [PKT_AIRLINE] Wrong number of endpoints" );
                        }
                    }
                    else
                    {
                        Log.i(TAG, "SearchForPKTDevices(): [PKT_AIRLINE] Wrong number of interfaces" );
                    }
                }
                // A PKT is added whether or not its airline interface was claimed. Only PKTs reach
                // the timer, so scanners with no free PKT are never opened as devices.
                listPKT.add(nPKT);
            }

            /**************************************************************************************/
            /***                               N5600 - Serial                                   ***/
            /**************************************************************************************/
            else if (device.getVendorId() == Constants.INTERN.VID_SCN && device.getProductId() == Constants.INTERN.PID_N5600_COM && !settings.IgnoreAirline)
            {
                DEV_SCN nSCN = new DEV_SCN();
                nSCN.SerialDevice = new SerialDevice(device);

                //Open the serial connection of the scanner
                if (nSCN.SerialDevice.open())
                {
                    Log.i(TAG, "SearchForPKTDevices(): [N5600] Device found and opened" );
                    // Only opened N5600 scanners are kept for pairing.
                    listSCN.add(nSCN);
                }
                else {
                    Log.i(TAG, "SearchForPKTDevices(): [N5600] Unable to open device");
                    try {
                        nSCN.SerialDevice.close();
                        nSCN.SerialDevice = null;
                    } catch (IOException e) {
                        Log.e(TAG, "SearchForPKTDevices(): [N5600] " + e.toString());
                    }
                }
            }

            /**************************************************************************************/
            /***                               Voyager 1450G - HID                              ***/
            /**************************************************************************************/
            else if (device.getVendorId() == Constants.INTERN.VID_SCN && device.getProductId() == Constants.INTERN.PID_VOYAGER_HID && !settings.IgnoreAirline)
            {
                DEV_HAND nHAND = new DEV_HAND();

                if(device.getInterfaceCount() > 0)
                {
                    nHAND.mInterface_Handscanner = device.getInterface(0);

                    if (nHAND.mInterface_Handscanner.getEndpointCount() > 1)
                    {
                        nHAND.mEndpointIN_Handscanner  = nHAND.mInterface_Handscanner.getEndpoint(0);
                        nHAND.mEndpointOUT_Handscanner = nHAND.mInterface_Handscanner.getEndpoint(1);

                        if(!mUsbManager.hasPermission(device))
                        {
                            Log.e(TAG, "SearchForPKTDevices(): [Voyager1450g] No permissions");

                            PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.daltavel.pktusb.USB_PERMISSION"), 0);
                            mUsbManager.requestPermission(device, permissionIntent);

                            // A Voyager without permission is not added to listHAND, so no PKT can
                            // pair with it in this search.
                            continue;
                        }
                        else
                        {
                            //Create the USB connection
                            nHAND.mConnection_Handscanner = mUsbManager.openDevice(device);
                            nHAND.mConnection_Handscanner.releaseInterface(nHAND.mInterface_Handscanner);

                            //At this point we need to claim the interface
                            if(nHAND.mConnection_Handscanner.claimInterface(nHAND.mInterface_Handscanner, true))
                            {
                                Log.i(TAG, "SearchForPKTDevices(): [Voyager1450g] Device found and opened" );
                                nHAND.devHandscanner = device;
                                // Only claimed Voyagers are kept for pairing.
                                listHAND.add(nHAND);
                            }
                            else
                            {
                                Log.i(TAG, "SearchForPKTDevices(): [Voyager1450g] Unable to claim interface" );
                                nHAND.mConnection_Handscanner.close();
                                continue;
                            }
                        }
                    }
                    else
                    {
                        Log.i(TAG, "SearchForPKTDevices(): [Voyager1450g] Wrong number of endpoints" );
                        continue;
                    }
                }
                else
                {
                    Log.i(TAG, "SearchForPKTDevices(): [Voyager1450g] Wrong number of interfaces" );
                    continue;
                }
            }
        }

        //At this point we are going to check if there were any devices connected and if we should
        //start the finish timer or not.

        int cntAfterPKT     = listPKT != null ? listPKT.size() : 0;
        int cntAfterSCN     = listSCN != null ? listSCN.size() : 0;
        int cntAfterHAND    = listHAND != null ? listHAND.size() : 0;

        // With nothing found, Finished(false) is reported at once and no timer is started.
        if(cntBeforePKT == cntAfterPKT && cntBeforeHAND == cntAfterHAND && cntBeforeSCN == cntAfterSCN)
        {
            TriggerOnSearchDeviceListener_Finished(false);
        }
        else
        {
            Log.i(TAG, "SearchForPKTDevices(): Start Timer");
            StartTimer();
        }
    }

    /**
     * Safe to call before any search has started, because a null timer is skipped.
     */
    private void StopTimer()
    {
        Thread timer = _Timer;
        if (timer != null)
        {
            timer.interrupt();
            if (timer != Thread.currentThread())
            {
                try
                {
                    timer.join();
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * The timer thread waits, then turns every entry of listPKT into a USB_Device and adds it to
     * Devices. It is started only after SearchForPKTDevices has filled the lists.
     */
    private void StartTimer()
    {
        _Timer = new Thread()
        {
            // This override only calls super.start() and adds no behaviour.
            @Override
            public synchronized void start()
            {
                super.start();
            }

            @Override
            public void run()
            {
                //At this point we're going to wait until the last compatible airline device is
                //inserted at a maximum of 2500ms
                if(!settings.IgnoreAirline)
                {
                    // There are 2500 sleeps of at least 1 ms each, so the wait lasts 2500 ms or
                    // longer. It is skipped entirely when airline devices are ignored.
                    for(int i = 0; i < 2500; i++)
                    {
                        // The check reads this thread's own interrupt state, so a newer search's
                        // timer does not affect it.
                        if (!isInterrupted())
                        {
                            try
                            {
                                Thread.sleep(1, 0);
                            }
                            catch (InterruptedException e)
                            {
                                interrupt();
                            }
                        }
                        else
                        {
                            // A cancelled wait opens no device and reports Finished(false).
                            Log.i(TAG, "StartTimer(): Timer canceled");
                            TriggerOnSearchDeviceListener_Finished(false);
                            return;
                        }
                    }
                }

                Log.i(TAG, "StartTimer(): Timer finished, now open the devices" );

                try
                {
                    DEV_HAND interHAND;
                    DEV_SCN interSCN;
                    int cnt = 0;
                    // Pairing is first come, first served in list order. A PKT with a claimed
                    // airline interface takes the first unused N5600 only if its product id is
                    // PID_PKT4000, and the first unused Voyager whatever its product id. For
                    // example, two PKT4000 and one N5600 give the first PKT the scanner and pass
                    // null to the second.
                    for (DEV_PKT interPKT : listPKT)
                    {
                        interHAND = null;
                        interSCN = null;
                        if (interPKT.foundAirline) {
                            if(interPKT.devPKT.getProductId() == Constants.INTERN.PID_PKT4000){
                                //Here we need to check if a N5600 is available
                                interSCN  = null;
                                for(DEV_SCN s : listSCN){
                                    if(!s.inUse)
                                    {
                                        interSCN = s;
                                        interSCN.inUse = true;
                                        break;
                                    }
                                }
                            }
                            //Here we need to check if a Voyager1450 is available
                            for(DEV_HAND h : listHAND){
                                if(!h.inUse)
                                {
                                    interHAND = h;
                                    interHAND.inUse = true;
                                    break;
                                }
                            }
                        }
                        // interSCN and interHAND stay null when no free scanner matched, and
                        // USB_Device receives them as null. A PKT without a claimed airline
                        // interface always gets two nulls.
                        USB_Device device = new USB_Device(interPKT,interSCN,interHAND);
                        Devices.add(device);
                        // This wait runs once per PKT device, so three PKTs add 750 ms before the
                        // search listener is called.
                        Thread.sleep(250);
                        Log.i(TAG, "StartTimer(): Devices found and opened" );
                        cnt++;

                        Log.w(TAG, "StartTimer(): cnt = " + Integer.toString(cnt));
                    }

                    // Scanners left without a PKT are closed again.
                    for (DEV_SCN s : listSCN)
                    {
                        if (!s.inUse && s.SerialDevice != null)
                        {
                            try {
                                s.SerialDevice.close();
                            } catch (IOException e) {
                                Log.e(TAG, "StartTimer(): [N5600] " + e.toString());
                            }
                        }
                    }
                    for (DEV_HAND h : listHAND)
                    {
                        if (!h.inUse && h.mConnection_Handscanner != null)
                        {
                            h.mConnection_Handscanner.close();
                        }
                    }

                    // Finished(true) means at least one device is in Devices.
                    if (Devices != null && (Devices.size() > 0))
                    {
                        Log.w(TAG, "StartTimer(): TriggerOnSearchDeviceListener_Finished = true");
                        TriggerOnSearchDeviceListener_Finished(true);
                    }
                    else
                    {
                        Log.w(TAG, "StartTimer(): TriggerOnSearchDeviceListener_Finished = false");
                        TriggerOnSearchDeviceListener_Finished(false);
                    }

                }catch(USB_Device.DaltaVelDeviceException ex){
                    Log.e(TAG, "StartTimer(): Open devices failed: " + ex.message);
                    TriggerOnSearchDeviceListener_Finished(false);
                }catch(Exception ex){
                    Log.e(TAG, "StartTimer(): Open devices stopped: " + ex.toString());
                    TriggerOnSearchDeviceListener_Finished(false);
                }
                // The finished thread marks itself interrupted. _Timer still points to it, so a
                // later StopTimer interrupts it again.
                interrupt();
                }};
        _Timer.start();
    }

    public interface OnSearchDeviceListener
    {
        /**
         * True only when the timer added at least one device.
         */
        void Finished(boolean _FoundPKT);
    }

    /**
     * The search runs on a new thread. Finished is delivered on that thread or on the timer
     * thread, never on the thread that called this method. Calling this again replaces the
     * listener used by a search still running.
     */
    public void StartSearchingDevices(OnSearchDeviceListener _OnSearchDeviceListener)
    {
        this._OnSearchDeviceListener = _OnSearchDeviceListener;

        new Thread(new Runnable()
        {
            @Override public void run() {SearchForPKTDevices();}
        }).start();
    }

    /**
     * All Trigger methods synchronize on this instance, and the listener runs while the lock is
     * held. A slow Finished handler therefore delays every forwarded device event.
     */
    private synchronized void TriggerOnSearchDeviceListener_Finished(boolean _FoundPKT)
    {
        if (_OnSearchDeviceListener != null)
        {
            _OnSearchDeviceListener.Finished(_FoundPKT);
            Log.i(TAG, "TriggerOnFinishSearchingDevicesEvent(): Event triggered (" + (_FoundPKT ? "true)" : "false)"));
        }
        else {Log.e(TAG, "TriggerOnFinishSearchingDevicesEvent(): Eventlistener not initialized");}
    }

    public interface OnReceiveCommonAuxDataListener
    {
        void OnReceived(EventArguments.OnReceivedCommonAUX aux);
    }

    public void setOnReceiveCommonAuxDataListener(OnReceiveCommonAuxDataListener onReceiveAuxDataListener)
    {
        this._OnReceiveCommonAuxDataListener = onReceiveAuxDataListener;
    }

    /**
     * Events arriving while no common listener is set are dropped.
     */
    private synchronized void TriggerOnReceivedCommonAUXEvent(EventArguments.OnReceivedCommonAUX aux)
    {
        if (_OnReceiveCommonAuxDataListener != null)
        {
            _OnReceiveCommonAuxDataListener.OnReceived(aux);
        }
    }

    public interface OnReceiveCommonMsrDataListener
    {
        void OnReceived(EventArguments.OnReceivedCommonMSR msr);
    }

    public void setOnReceiveCommonMsrDataListener(OnReceiveCommonMsrDataListener onReceiveMsrDataListener)
    {
        this._OnReceiveCommonMsrDataListener = onReceiveMsrDataListener;
    }

    private synchronized void TriggerOnReceivedCommonMSREvent(EventArguments.OnReceivedCommonMSR msr)
    {
        if (_OnReceiveCommonMsrDataListener != null)
        {
            _OnReceiveCommonMsrDataListener.OnReceived(msr);
        }
    }

    public interface OnReceiveCommonOcrDataListener
    {
        void OnReceived(EventArguments.OnReceivedCommonOCR ocr);
    }

    public void setOnReceiveCommonOcrDataListener(OnReceiveCommonOcrDataListener onReceiveOcrDataListener)
    {
        this._OnReceiveCommonOcrDataListener = onReceiveOcrDataListener;
    }

    private synchronized void TriggerOnReceivedCommonOCREvent(EventArguments.OnReceivedCommonOCR ocr)
    {
        if (_OnReceiveCommonOcrDataListener != null)
        {
            _OnReceiveCommonOcrDataListener.OnReceived(ocr);
        }
    }

    public interface OnReceiveCommonBarcodeDataListener
    {
        void OnReceived(EventArguments.OnReceivedCommonBarcode barcode);
    }

    public void setOnReceiveCommonBarcodeDataListener(OnReceiveCommonBarcodeDataListener onReceiveBarcodeDataListener)
    {
        this._OnReceiveCommonBarcodeDataListener = onReceiveBarcodeDataListener;
    }

    private synchronized void TriggerOnReceivedCommonBarcodeEvent(EventArguments.OnReceivedCommonBarcode barcode)
    {
        if (_OnReceiveCommonBarcodeDataListener != null)
        {
            _OnReceiveCommonBarcodeDataListener.OnReceived(barcode);
        }
    }

    public interface OnReceiveCommonPosKeyDataListener
    {
        void OnReceived(EventArguments.OnReceivedCommonPOSkey posKey);
    }

    public void setOnReceiveCommonPosKeyDataListener(OnReceiveCommonPosKeyDataListener onReceivePosKeyDataListener)
    {
        this._OnReceiveCommonPosKeyDataListener = onReceivePosKeyDataListener;
    }

    private synchronized void TriggerOnReceivedCommonPOSkeyEvent(EventArguments.OnReceivedCommonPOSkey posKey)
    {
        if (_OnReceiveCommonPosKeyDataListener != null)
        {
            _OnReceiveCommonPosKeyDataListener.OnReceived(posKey);
        }
    }

    public interface OnReceiveCommonPictureDataListener
    {
        void OnReceived(EventArguments.OnReceivedCommonPicture picture);
    }

    public void setOnReceiveCommonPictureDataListener(OnReceiveCommonPictureDataListener onReceivePictureDataListener)
    {
        this._OnReceiveCommonPictureDataListener = onReceivePictureDataListener;
    }

    private synchronized void TriggerOnReceivedCommonPictureEvent(EventArguments.OnReceivedCommonPicture picture)
    {
        if (_OnReceiveCommonPictureDataListener != null)
        {
            _OnReceiveCommonPictureDataListener.OnReceived(picture);
        }
    }

    public interface OnReceiveCommonKeyLockDataListener
    {
        void OnReceived(EventArguments.OnCommonKeyLockChanged keyLock);
    }

    public void setOnReceiveCommonKeyLockDataListener(OnReceiveCommonKeyLockDataListener onReceiveKeyLockDataListener)
    {
        this._OnReceiveCommonKeyLockDataListener = onReceiveKeyLockDataListener;
    }

    private synchronized void TriggerOnCommonKeyLockChangedEvent(EventArguments.OnCommonKeyLockChanged keyLock)
    {
        if (_OnReceiveCommonKeyLockDataListener != null)
        {
            _OnReceiveCommonKeyLockDataListener.OnReceived(keyLock);
        }
    }

    public interface OnCommonScanProgressChangedListener
    {
        void OnProgressChanged(EventArguments.OnCommonScanProgress scanProgress);
    }

    public void setOnCommonScanProgressChangedListener(OnCommonScanProgressChangedListener onCommonScanProgressChangedListener)
    {
        this._OnCommonScanProgressChangedListener = onCommonScanProgressChangedListener;
    }

    private synchronized void TriggerOnCommonScanProgressEvent(EventArguments.OnCommonScanProgress scanProgress)
    {
        if (_OnCommonScanProgressChangedListener != null)
        {
            _OnCommonScanProgressChangedListener.OnProgressChanged(scanProgress);
        }
    }

    /**
     * One PKT with its main connection, and optionally a second connection for its airline
     * interface. The two are claimed separately.
     */
    class DEV_PKT
    {
        public UsbDevice devPKT = null;
        public UsbDeviceConnection mConnection = null;
        public UsbInterface mInterface = null;
        public UsbEndpoint mEndpointIN = null;

        //Airline-Device
        public boolean foundAirline = false;
        public UsbDeviceConnection mConnection_Airline = null;
        public UsbInterface mInterface_Airline = null;
        public UsbEndpoint mEndpointIN_Airline = null;
        public UsbEndpoint mEndpointOUT_Airline = null;

        public DEV_PKT()
        {
            devPKT = null;
            mConnection = null;
            mInterface = null;
            mEndpointIN = null;

            foundAirline = false;

            mConnection_Airline = null;
            mInterface_Airline = null;
            mEndpointIN_Airline = null;
            mEndpointOUT_Airline = null;
        }
    }

    /**
     * inUse marks a scanner already paired with a PKT during the timer's pairing loop.
     */
    class DEV_SCN
    {
        public SerialDevice SerialDevice = null;
        boolean inUse = false;

        public DEV_SCN()
        {
            this.SerialDevice = null;
            this.inUse = false;
        }
    }

    /**
     * inUse marks a Voyager already paired with a PKT. The endpoints are taken by index, without
     * checking their type.
     */
    class DEV_HAND
    {
        public UsbDevice devHandscanner = null;
        public UsbDeviceConnection mConnection_Handscanner = null;
        public UsbInterface mInterface_Handscanner = null;
        public UsbEndpoint mEndpointIN_Handscanner = null;
        public UsbEndpoint mEndpointOUT_Handscanner = null;
        boolean inUse = false;

        public DEV_HAND()
        {
            devHandscanner = null;
            mConnection_Handscanner = null;
            mInterface_Handscanner = null;
            mEndpointIN_Handscanner = null;
            mEndpointOUT_Handscanner = null;

            inUse = false;
        }
    }

    /**
     * A SETTINGS built with new has every field false, because Java booleans start false. That
     * differs from the file defaults, where CaptureImage and FaceDetection are true. Passing such
     * an object to the constructor also writes false for both to the file.
     */
    public static class SETTINGS
    {
        /**
         * SETTINGS to override default settings
         */

        /**
         * Ignore airline-devices
         *
         * @tag  IgnoreAirline If true then the PKT API will ignore all devices
         *                      from the airlines(N5600, Voyager 1450g, etc)
         */
        public boolean IgnoreAirline;

        /**
         * IMAGE CREATION
         *
         * @tag  CaptureImage   Set image creation on/off
         *
         * @tag  FaceDetection  Set face detection on the captured image on/off
         *
         * @tag  StorePass Will store the passphoto
         *
         * @tag  StoreFace Will store the face photo

         */
        public boolean CaptureImage;
        public boolean FaceDetection;
        public boolean StorePass;
        public boolean StoreFace;
    }
}
