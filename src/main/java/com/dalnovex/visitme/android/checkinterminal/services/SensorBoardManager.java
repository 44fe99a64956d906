/*
 * Talks to a sensor board over a serial port to read door status or temperature, then parses the
 * reply and stores it in the sensor board settings. Each of the three request methods queues a
 * ServerConnector on AsyncTask's serial executor. Its background step opens the port and writes a
 * fixed command. It then polls the input stream and joins incoming bytes as hex until a reply of
 * at least eight characters arrives or polling stops. The port, its streams, the reading flag and
 * the reply text are shared by every task. A door reply that flips the stored state raises an
 * alert when door monitoring is enabled.
 */
package com.dalnovex.visitme.android.checkinterminal.services;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.apphelper.DalnovexSmartConverter;
import com.dalnovex.visitme.android.checkinterminal.models.SettingsSensorBoard;
import com.dalnovex.visitme.android.checkinterminal.qrcode.SerialPort;
import com.dalnovex.visitme.android.checkinterminal.services.sensorboard.SensorBoardResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SensorBoardManager {

    private AlertSendingManager sManager;

    /**
     * Caps the byte count passed to onDataReceived, but that method only checks that the count is
     * positive before encoding the whole read buffer.
     */
    private static int seriallen = 4;

    protected FileOutputStream mOutputStream;

    private FileInputStream mInputStream;

    protected SerialPort mSerialPort;

    private byte[] readBuffer = new byte[128];

    private int readBufferIndex = 0;

    /**
     * Set to 1 once the port and both streams are obtained; nothing here sets it back to 0, so the
     * loop's check passes for every later task too.
     */
    private int iSerialIsOpen = 0;

    /**
     * Hex text of the reply being assembled, cleared at the start of each task's poll and grown
     * one read at a time.
     */
    StringBuilder qrCodeValue = new StringBuilder();

    /**
     * Keeps the polling loop running; cleared by closeSerialPort, which is how both the loop
     * itself and outside callers end a read.
     */
    private boolean stillReading = false;

    private Context context;

    /**
     * The context is kept for reading and writing sensor board settings and is handed to the alert
     * manager.
     */
    public SensorBoardManager(Context context) {

        this.context = context;
        this.sManager = new AlertSendingManager(context);
    }

    public boolean isStillReading() {
        return stillReading;
    }

    /**
     * Open failures are swallowed here and turned into one generic Exception by the null check
     * that follows, so callers only learn that connecting failed.
     */
    public void initSerialCommunication() throws Exception {

        try {
            mSerialPort = getSerialPort();
            mOutputStream = (FileOutputStream) mSerialPort.getOutputStream();
            mInputStream = (FileInputStream) mSerialPort.getInputStream();
            iSerialIsOpen = 1;
        } catch (SecurityException e) {
        } catch (IOException e) {
        } catch (InvalidParameterException e) {
        }
        if(mSerialPort == null || mOutputStream == null || mInputStream == null) {
            Log.i("","");
            throw new Exception("Cannot connect to device");
        }
    }

    /**
     * Creates the port at /dev/ttyS1 with 9600 baud only when none is held, so repeated calls
     * reuse one port until closeSerialPort drops it.
     */
    public SerialPort getSerialPort() throws SecurityException, IOException, InvalidParameterException {
        if (mSerialPort == null) {
            String path = "/dev/ttyS1";
            int baudrate = 9600;
            mSerialPort = new SerialPort(new File(path), baudrate, 0);
        }

        return mSerialPort;
    }

    /**
     * The stream fields keep their old values after closing until initSerialCommunication replaces
     * them.
     */
    public void closeSerialPort() {
        if(stillReading) {
            stillReading = false;
        }
        if (mSerialPort != null) {
            mSerialPort.close();
            mSerialPort = null;
        }
    }

    public void receiveData() throws ServerException {
        // Only the first parameter picks the work in doInBackground; the second string is passed
        // along but never read there.
        new ServerConnector().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, "door_status",
                "action=get_session_id_json");
    }

    public void readDoorStatus() throws ServerException {
        new ServerConnector().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, "door_status",
                                                "action=get_session_id_json");
    }

    public void readTemperature() throws ServerException {
        new ServerConnector().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, "read_temperature",
                                                "action=get_session_id_json");
    }

    /**
     * Background task that carries out one request; on the serial executor, queued tasks use the
     * shared port one after another rather than at once.
     */
    private class ServerConnector extends AsyncTask<String, Void, HashMap<String, Object>> {

        /**
         * Collects every hex chunk this task receives.
         */
        SensorBoardResponse sensorBoardResponse = new SensorBoardResponse();

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected HashMap<String, Object> doInBackground(String... params) {
            // A type other than door_status or read_temperature sends nothing but still enters the
            // poll.
            String type = params[0];
            HashMap<String, Object> vals = new HashMap<String, Object>();
            try {

                // A failed open throws past the whole poll and leaves success false.
                initSerialCommunication();
                if(type.equals("door_status")) {
                    if (!sendDoorStatusCommand()) {
                        throw new Exception("Cannot send command");
                    }
                    // Success means only that the command was written; it stays true even if no
                    // reply follows.
                    vals.put("success", true);
                } else if(type.equals("read_temperature")) {
                    if (!sendTemperatureCommand()) {
                        throw new Exception("Cannot send command");
                    }
                    vals.put("success", true);
                }

                stillReading = true;
                // Reset so bytes left from an earlier task do not prefix this reply.
                qrCodeValue.setLength(0);

                if (iSerialIsOpen == 0) {
                    throw new Exception("Something wrong");
                }

                if (mInputStream == null) {
                    throw new Exception("Something wrong");
                }

                // Poll the serial port until a complete response has been received, or until the
                // board has stayed silent for ten passes of one second each
                int silentPasses = 0;
                while (stillReading) {
                    try {
                        int bytes;
                        // available() is sampled before the one-second sleep, so bytes arriving
                        // during the sleep are seen on the next pass.
                        bytes = mInputStream.available();
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // silentPasses is not reset when data arrives, so the limit counts silent
                        // passes over the whole poll; after closeSerialPort the loop ends at its
                        // next check.
                        if (bytes == 0 && ++silentPasses >= 10) {
                            closeSerialPort();
                        }

                        if (bytes != 0) {
                            byte[] buffer = new byte[bytes];

                            int readBytes = 0;
                            // read may return fewer bytes than asked, so it repeats until all
                            // counted bytes are in the buffer.
                            while (readBytes < bytes) {
                                readBytes += mInputStream.read(buffer, readBytes, bytes - readBytes);
                            }

                            if (bytes > seriallen) {
                                bytes = seriallen;
                            }

                            qrCodeValue.append(onDataReceived(buffer, bytes));
                            String resp = qrCodeValue.toString();

                            // Chunks are joined until they form a reply. Under 8 hex characters
                            // (fewer than 4 bytes) means keep polling. For example, 3 bytes give 6 characters.
                            if (resp.length() < 8) {
                                continue;
                            }
                            // Closing here also clears stillReading, so this reply is the last one
                            // the task handles.
                            closeSerialPort();
                            boolean result, isTemp = false;

                            // Hex from bytesToHexString is lower case, hence the upper-casing; a
                            // reply starting EF0403 is handled as temperature and one starting
                            // EF0404 as door status.
                            result = resp.toUpperCase().startsWith("EF0403");
                            isTemp = true;
                            if (!result) {
                                isTemp = false;
                                // doors status
                                result = resp.toUpperCase().startsWith("EF0404");
                            }

                            if (result) {

                                if(isTemp) {
                                    // Everything after the six-character prefix goes to the
                                    // converter, so for EF04031A the hex passed on is 1A.
                                    String temp = resp.substring(6, resp.length());
                                    int tempDec = DalnovexSmartConverter.hexStringToDec(temp);
                                    // The converted value becomes both the message and the stored
                                    // last temperature.
                                    vals.put("message", tempDec + " C");

                                    SettingsSensorBoard sb = ApplicationSingelton.getInstance().getSensorBoardSettings(context);
                                    sb.setLastTemperature(String.valueOf(tempDec));
                                    ApplicationSingelton.getInstance().setSensorBoardSettings(sb, context);
                                } else {
                                    String value = "";
                                    if (resp.length() > 6) {
                                        try {
                                            // Skips seven characters, so EF040401 gives 1 and
                                            // EF040400 gives 0; longer replies give longer values,
                                            // which count as open below.
                                            value = resp.substring(7, resp.length());
                                        } catch (StringIndexOutOfBoundsException strErr) {
                                            Log.e("", "");
                                        }

                                        SettingsSensorBoard sb = ApplicationSingelton.getInstance().getSensorBoardSettings(context);

                                        // An alert goes out only on a change against the stored
                                        // status and only with door monitoring enabled; a failed
                                        // alert is printed and does not stop the update.
                                        if (value.equals("0") && "open".equals(sb.getLastDoorStatus())) {

                                            try {
                                                if(sb.isMonitorDoorSensor()) {
                                                    sManager.applicationAlert("Door is closed again " + ApplicationSingelton.getInstance().getKioskNameDescriptor(context), "Kiosk door status changed");
                                                }
                                            } catch (ServerException serverException) {
                                                serverException.printStackTrace();
                                            }
                                        }

                                        if (value.equals("1") && "closed".equals(sb.getLastDoorStatus())) {
                                            try {
                                                if(sb.isMonitorDoorSensor()) {
                                                    sManager.applicationAlert("Door was opened " + ApplicationSingelton.getInstance().getKioskNameDescriptor(context), "Kiosk door status changed");
                                                }
                                            } catch (ServerException serverException) {
                                                serverException.printStackTrace();
                                            }
                                        }

                                        // Any value other than 0 is recorded as open.
                                        if (value.equals("0")) {
                                            vals.put("message", "Door is closed");
                                            sb.setLastDoorStatus("closed");
                                        } else {
                                            vals.put("message", "Door is opened");
                                            sb.setLastDoorStatus("open");
                                        }

                                        sb.setLastDoorStatus(value.equals("0") ? "closed" : "open");

                                        // Saving comes after the comparison, so the next reply is
                                        // compared against this one.
                                        ApplicationSingelton.getInstance().setSensorBoardSettings(sb, context);
                                    } else {
                                        Log.e("", "");
                                    }
                                }

                            } else {
                                Log.e("", "");
                                // The port was closed above, so this continue ends the loop and
                                // the task returns with only success and method.
                                continue;
                            }


                        }

                    } catch (Exception e) {
                        // An error in one pass is printed and ends polling, as a lasting read
                        // error would otherwise repeat on every pass.
                        e.printStackTrace();
                        closeSerialPort();
                    }
                }
            } catch (Exception e) {
                Log.e("","");
            }

            // Every path ends up with a success entry, so a failure before the command is written
            // yields false.
            if(!vals.containsKey("success")) {
                vals.put("success", false);
            }

            // method echoes the requested type so a result can be matched to its request.
            vals.put("method", type);

            return vals;
        }

        protected String onDataReceived(byte[] buffer, int size) {
            String response = "";
            if (size > 0) {
                // size only decides whether anything is encoded; the full buffer is converted, so
                // the seriallen cap does not shorten the text.
                response = bytesToHexString(buffer, buffer.length);
                sensorBoardResponse.addResponseData(response);
                Log.i("read", response);
            }

            return response;
        }

        /**
         * Splits on single spaces and parses each token as one hex byte. "AE 04 04 0A" becomes 4
         * bytes. Write errors are logged and make the result false.
         */
        private boolean sendCommand(String command) {
            Log.i("QrCodeReaderManager", "Try to send code " + command);
            List<String> commandSlices = Split(command, " ");

            int dataLen = commandSlices.size();

            byte[] qrCodeData = new byte[dataLen];

            for (int i = 0; i <= dataLen - 1; i++) {
                String aByte = commandSlices.get(i);
                // A token that is not hex throws NumberFormatException here, outside the try, so
                // it reaches doInBackground instead of producing false.
                qrCodeData[i] = (byte) Integer.parseInt(aByte, 16);
            }

            try {
                // With no output stream nothing is written, yet the method still returns true.
                if (mOutputStream != null) {
                    mOutputStream.write(qrCodeData);
                    Log.e("", "SendData OK");
                }
            } catch (Exception e) {
                Log.e("", e.toString());
                return false;
            }
            return true;
        }

        /**
         * Reads once, up to 64 bytes, logs the whole buffer even when fewer bytes came in, and
         * returns true whenever no IOException occurs.
         */
        private boolean readResponse(CharSequence command) {
            try {
                byte[] buffer = new byte[64];
                int len = 0;

                if (mInputStream != null) {
                    len = mInputStream.read(buffer);

                    if (len > 0) {
                        Log.i("read", bytesToHexString(buffer, 64));
                    }
                }
                return true;

            } catch (IOException e) {
                e.printStackTrace();
                return false;

            }
        }

        public boolean sendDoorStatusCommand() {
            return sendCommand("AE 04 04 0A");
        }

        public boolean sendTemperatureCommand() {
            return sendCommand("AE 04 03 0A");
        }

        /**
         * Gives two lower-case hex digits per byte, masked with 0xFF so negative bytes encode
         * correctly: byte 0xEF is -17 signed, becomes 239 and then ef. Null or empty input returns
         * null.
         */
        private String bytesToHexString(byte[] data, int byteCnt) {
            StringBuilder stringBuilder = new StringBuilder("");
            if (data == null || data.length <= 0) {
                return null;
            }

            for (int i = 0; i < data.length && i < byteCnt; i++) {
                int v = data[i] & 0xFF;
                String hv = Integer.toHexString(v);
                if (hv.length() < 2) {
                    stringBuilder.append(0);
                }
                stringBuilder.append(hv);
            }
            return stringBuilder.toString();
        }

        /**
         * Splits on the exact delimiter and keeps empty fields: AE 04 gives AE and 04, while a
         * trailing space adds an empty last field that parseInt would reject.
         */
        public List<String> Split(String src, String delimeter) {
            List<String> fields = new ArrayList<String>();
            int lastIndex = 0;
            int index = 0;
            while (index != -1) {
                String val;
                index = src.indexOf(delimeter, lastIndex);
                if (index != -1) {
                    val = src.substring(lastIndex, index);
                    lastIndex = index + delimeter.length();
                }
                else    {
                    val = src.substring(lastIndex);
                }
                fields.add(val);
            }
            return fields;
        }

        @Override
        protected void onPostExecute(HashMap<String, Object> result) {
            String method = (String) result.get("method");
        }

        /**
         * Turns each pair of hex characters into one byte: 0A gives 0 shifted left by 4, ORed with
         * 10, which is 10. An odd final character is dropped, and null or empty input returns
         * null.
         */
        public byte[] hexStringToBytes(String hexString) {
            if (hexString == null || hexString.equals("")) {
                return null;
            }
            hexString = hexString.toUpperCase();
            int length = hexString.length() / 2;
            char[] hexChars = hexString.toCharArray();
            byte[] d = new byte[length];
            for (int i = 0; i < length; i++) {
                int pos = i * 2;
                d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
            }
            return d;
        }

        /**
         * A character outside 0-9 and A-F gives index -1, which becomes byte -1.
         */
        public byte charToByte(char c) {
            return (byte) "0123456789ABCDEF".indexOf(c);
        }
    }
}
