package com.dalnovex.visitme.android.checkinterminal.admin;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.daltavel.pktusb.ErrorStatus;
import com.daltavel.pktusb.EventArguments;
import com.daltavel.pktusb.PKTUSBAPI_Class;
import com.daltavel.pktusb.USB_Device;
import com.dalnovex.visitme.android.checkinterminal.R;

/**
 * Test screen that searches for DaltaVel USB devices, opens the first one found and appends
 * every event it reports to a scrolling text view.
 */
public class DaltaVelTesting extends AppCompatActivity {
    private String TAG = "Sample";
    private PKTUSBAPI_Class MyAPI = null;
    private USB_Device MyDevice = null;
    private TextView textView = null;
    private ScrollView scrollview = null;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pre_key_tex_testing);
        textView = (TextView)findViewById(R.id.textView_pre);
        scrollview = (ScrollView)findViewById(R.id.scrollview_pre);

        //Create and initialize API_Class
        MyAPI = new PKTUSBAPI_Class(this);


        //Do not ignore the airline code
        MyAPI.SetIgnoreAirline(false);


        // These capture and storage options are set before StartSearchingDevices is called.
        MyAPI.SetCaptureImage(true);

        //Face detection is disabled
        MyAPI.SetFaceDetection(false);


        MyAPI.SetStorePass(true);
        MyAPI.SetStoreFace(false);

        //Start looking for a DaltaVel device, the result is handled by _OnSearchDeviceListener
        MyAPI.StartSearchingDevices(_OnSearchDeviceListener);

        // This message appears at once; the search result arrives later through
        // _OnSearchDeviceListener.
        AppendText("Searching for DaltaVel Devices.\nPlease wait...");
    }


    /**
     * The device is closed before the API is cleaned up. MyDevice stays null when the search found
     * nothing, so Close is called only on a device that was picked.
     */
    @Override
    protected void onDestroy()
    {
        //Close device and clean up
        if (MyDevice != null)
            MyDevice.Close();

        if (MyAPI != null)
            MyAPI.CleanUpOnExit();

        super.onDestroy();
    }


    /**
     * The keytable transfer runs off the UI thread. MyDevice must already be set when this is
     * called, because it is used here without a null check.
     */
    private void ReadKeytable()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                //Read the keytable 'MyKeytable.mwx'
                if (MyDevice.KeytableRead("MyKeytable.mwx") == ErrorStatus.Succeeded)
                    Log.i(TAG, "Keytable upload successful");
                else
                    Log.e(TAG, "Keytable upload failed");
            }
        }).start();
    }


    /**
     * Like ReadKeytable, this runs off the UI thread and needs MyDevice to be set, because it is
     * used without a null check.
     */
    private void WriteKeytable() {
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                //Write the keytable 'MyKeytable.mwx'
                if (MyDevice.KeytableWrite("MyKeytable.mwx") == ErrorStatus.Succeeded)
                    Log.i(TAG, "Keytable download successful");
                else
                    Log.e(TAG, "Keytable download failed");
            }
        }).start();
    }

    /**
     * The search result can arrive on another thread, so all of its work is moved onto the UI
     * thread.
     */
    PKTUSBAPI_Class.OnSearchDeviceListener _OnSearchDeviceListener = new PKTUSBAPI_Class.OnSearchDeviceListener() {
        @Override
        public void Finished(final boolean DeviceFound)
        {
            //UI updates must run on the UI thread
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    // DeviceFound alone is not relied on, because the device list may still be
                    // null or empty. Only the first device in the list is used.
                    if (DeviceFound && MyAPI.Devices != null && MyAPI.Devices.size() > 0)
                    {
                        //Point to the device object from MyApi Class
                        MyDevice = MyAPI.Devices.get(0);

                        //Open the device
                        if (MyDevice.Open()) {
                            // Data listeners are attached only after a successful open, so when no
                            // device opens, no reader events are shown.
                            AppendText("DaltaVel device was found and opened!");

                            //Play the 'Error' tone once the device is open
                            if (MyDevice.PlayTone(0, 50) == ErrorStatus.Succeeded)
                                Log.i(TAG, "Played 'Error' tone successful");
                            else
                                Log.e(TAG, "Playing 'Error' tone failed");


                            //Add DataHandlers for the different Interface of the device
                            MyDevice.setOnReceiveMsrDataListener(_OnReceiveMsrDataListener);
                            MyDevice.setOnReceiveOcrDataListener(_OnReceiveOcrDataListener);
                            MyDevice.setOnReceivePictureDataListener(_OnReceivePictureDataListener);
                            MyDevice.setOnReceiveAuxDataListener(_OnReceiveAuxDataListener);
                            MyDevice.setOnReceiveBarcodeDataListener(_OnReceiveBarcodeDataListener);
                            MyDevice.setOnReceivePosKeyDataListener(_OnReceivePosKeyDataListener);
                            MyDevice.setOnReceiveKeyLockDataListener(_OnReceiveKeyLockDataListener);
                            MyDevice.setOnTransferProgressChangedListener(_OnTransferProgressChangedListener);
                            MyDevice.setOnScanProgressChangedListener(_OnScanProgressChangedListener);

                            //Disable all barcode types except three
                            MyDevice.EnableAllBarcodeTypes(false);
                            // Order matters here: all types are disabled first, so calling
                            // EnableAllBarcodeTypes(false) after these lines would switch the
                            // three types off again.
                            MyDevice.EnableBarcodeType(110, true);
                            MyDevice.EnableBarcodeType(106, true);
                            MyDevice.EnableBarcodeType(108, true);

                        }
                        else {
                            // MyDevice stays set after a failed open, so onDestroy still calls
                            // Close on it.
                            AppendText("Open device failed!");
                        }
                    }
                    else {
                        AppendText("No DaltaVel Device found!");
                    }
                }
            });
        }
    };


    /**
     * This method touches views, so it must run on the UI thread. Every device listener here posts
     * to the UI thread before calling it.
     */
    private void AppendText(String message)
    {
        if (textView != null)
        {
            // The separator goes only between entries. For example, appending "A" to empty text
            // gives "A", and then appending "B" gives "A\r\nB".
            if (!textView.getText().toString().equals("")) message = "\r\n" + message;
            textView.setText(textView.getText().toString() + message);

            if (scrollview != null)
            {
                // The scroll is posted so it runs after the new text has been laid out; scrolling
                // at once would stop at the old bottom.
                scrollview.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollview.fullScroll(View.FOCUS_DOWN);
                    }
                });
            }
        }
    }

    USB_Device.OnReceiveMsrDataListener _OnReceiveMsrDataListener = new USB_Device.OnReceiveMsrDataListener() {
        @Override
        public void OnReceived(final EventArguments.OnReceivedMSR e) {
            //MAKE SURE to run everything on the UI Thread
            //because the data handler was triggered from another(non UI) thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String text = "";
                    text += "[MSR Data]\n";
                    text += "--------------------------------------------------------------\n";
                    // A missing track prints as "null", because string concatenation turns a null
                    // reference into that word.
                    text += "Track 1: " + e.MSRData.Track1 + "\n";
                    text += "Track 2: " + e.MSRData.Track2 + "\n";
                    text += "Track 3: " + e.MSRData.Track3 + "\n";

                    AppendText(text);
                }
            });
        }
    };

    USB_Device.OnReceiveOcrDataListener _OnReceiveOcrDataListener = new USB_Device.OnReceiveOcrDataListener() {
        @Override
        public void OnReceived(final EventArguments.OnReceivedOCR e) {
            //MAKE SURE to run everything on the UI Thread
            //because the data handler was triggered from another(non UI) thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String text = "";
                    text += "[OCR Data]\n";
                    text += "--------------------------------------------------------------\n";
                    text += "MRZ Line 1: " + e.OCRData.mrzline1 + "\n";
                    text += "MRZ Line 2: " + e.OCRData.mrzline2 + "\n";
                    text += "MRZ Line 3: " + e.OCRData.mrzline3 + "\n";

                    AppendText(text);
                }
            });
        }
    };

    //Pictures
    USB_Device.OnReceivePictureDataListener _OnReceivePictureDataListener = new USB_Device.OnReceivePictureDataListener()
    {
        @Override
        public void OnReceived(final EventArguments.OnReceivedPicture e)
        {
            //MAKE SURE to run everything on the UI Thread
            //because the data handler was triggered from another(non UI) thread
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    String text = "";
                    text += "[Pictures]\n";
                    text += "--------------------------------------------------------------\n";
                    text += "\n";

                    //Passport and face images are read but not used
                    Bitmap newPassportImage = e.Passport;
                    Bitmap newFaceImage = e.Face;

                    AppendText(text);
                }
            });
        }
    };

    USB_Device.OnReceiveAuxDataListener _OnReceiveAuxDataListener = new USB_Device.OnReceiveAuxDataListener()
    {
        @Override
        public void OnReceived(final EventArguments.OnReceivedAUX e)
        {
            //MAKE SURE to run everything on the UI Thread
            //because the data handler was triggered from another(non UI) thread
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    String text = "";
                    text += "[AUX Data]\n";
                    text += "--------------------------------------------------------------\n";
                    text += e.auxData.AUX_Data.length + " byte(s) received\n";
                    text += "Data: " + e.auxData.AUX_String + "\n";

                    AppendText(text);
                }
            });
        }
    };

    USB_Device.OnReceiveBarcodeDataListener _OnReceiveBarcodeDataListener = new USB_Device.OnReceiveBarcodeDataListener()
    {
        @Override
        public void OnReceived(final EventArguments.OnReceivedBarcode e)
        {
            //MAKE SURE to run everything on the UI Thread
            //because the data handler was triggered from another(non UI) thread
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    String text = "";
                    text += "[Barcode Data]\n";
                    text += "--------------------------------------------------------------\n";
                    text += "Type: " + e.barcodeData.barcodetype + "\n";
                    text += "Data: " + e.barcodeData.barcode + "\n";

                    AppendText(text);
                }
            });
        }
    };

    USB_Device.OnReceivePosKeyDataListener _OnReceivePosKeyDataListener = new USB_Device.OnReceivePosKeyDataListener()
    {
        @Override
        public void OnReceived(final EventArguments.OnReceivedPOSkey e)
        {
            //MAKE SURE to run everything on the UI Thread
            //because the data handler was triggered from another(non UI) thread
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    String text = "";
                    text += "[POS Key]\n";
                    text += "--------------------------------------------------------------\n";
                    text += "Key:    " + e.Key + "\n";
                    text += "Status: " + (e.Pressed ? "pressed" : "released") + "\n";

                    AppendText(text);
                }
            });
        }
    };

    USB_Device.OnReceiveKeyLockDataListener _OnReceiveKeyLockDataListener = new USB_Device.OnReceiveKeyLockDataListener()
    {
        @Override
        public void OnReceived(final EventArguments.OnKeyLockChanged e)
        {
            //MAKE SURE to run everything on the UI Thread
            //because the data handler was triggered from another(non UI) thread
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    String text = "";
                    text += "[Key Lock]\n";
                    text += "--------------------------------------------------------------\n";
                    text += "Position: " + e.Position + "\n";

                    AppendText(text);
                }
            });
        }
    };

    USB_Device.OnTransferProgressChangedListener _OnTransferProgressChangedListener = new USB_Device.OnTransferProgressChangedListener()
    {
        @Override
        public void OnProgressChanged(final EventArguments.OnProgressChanged e)
        {
            //MAKE SURE to run everything on the UI Thread
            //because the data handler was triggered from another(non UI) thread
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    String text = "";
                    text += "[Transfer Progress]\n";
                    text += "--------------------------------------------------------------\n";
                    // Step is shown followed by a percent sign, as the progress value of the
                    // transfer.
                    text += e.Step + " %   ";
                    text += e.StepInfo + "\n";

                    AppendText(text);
                }
            });
        }
    };

    USB_Device.OnScanProgressChangedListener _OnScanProgressChangedListener = new USB_Device.OnScanProgressChangedListener()
    {
        @Override
        public void OnProgressChanged(final EventArguments.OnScanProgress e)
        {
            // Like the other handlers, this one is called off the UI thread and posts its work to
            // it.
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    String text = "";
                    text += "[Scan Progress]\n";
                    text += "--------------------------------------------------------------\n";
                    text += e.Message + " ";
                    text += e.Scanning ? "(in progress...)" : "(finished)";
                    text += "\n";

                    AppendText(text);
                }
            });
        }
    };
}
