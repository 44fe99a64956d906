/*
 * USB transport for the card dispenser. open() finds the first attached device with the expected
 * vendor id, checks its product id against the spec, claims interface 0 and picks its bulk
 * endpoints. Each send or receive then runs on a SendThread or ReceiveThread worker, guarded by
 * countTimer. The connection, endpoints and settings are static, so all instances share one link,
 * and open() must succeed before any transfer. Errors go into the shared status, and most steps
 * keep an error code that is already set rather than overwrite it.
 */
package com.Fenvavio.sdk.connection;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.Fenvavio.sdk.CardDispenser;
import com.Fenvavio.sdk.CardDispenserInfo.ErrorCode;
import com.Fenvavio.sdk.CardDispenserInfo.Msg;
import com.Fenvavio.sdk.CardDispenserStatus;
import com.Fenvavio.sdk.MessageHandler;
import com.brother.ptouch.sdk.TimeoutSetting;
import com.brother.ptouch.sdk.util.Logger;

import java.util.HashMap;
import java.util.Iterator;

public class UsbConnection extends BaseConnect {
    private static final int VendorID = 0x23D8;
    private static final int ProductID = 0x0591;
    private static final int VENDORID_BROTHER = 0x04F9;

    private static UsbEndpoint mEndPointOut = null;
    private static UsbEndpoint mEndPointIn = null;
    private static UsbDeviceConnection mConnection = null;

    /**
     * Set by close() and timeout() and read by the workers between transfers, so a running loop
     * stops at its next check.
     */
    private volatile boolean isTimeout = false;
    /**
     * Static and replaced by each constructor, so the settings passed to the most recently built
     * instance are the ones open() uses.
     */
    private static UsbConnectionSetting mInterfaceSetting = null;

    public UsbConnection(UsbConnectionSetting settings, CardDispenserStatus status, TimeoutSetting timeout) {
        super(status, timeout);

        mInterfaceSetting = settings;

        receivedSize = 0;
    }

    /**
     * Returns the first device in the manager's list with the dispenser vendor id; the list is a
     * HashMap, so with several matching devices which one comes back is not fixed.
     */
    public static UsbDevice getUsbDevice(UsbManager usbManager) {
        if (usbManager == null) {
            return null;
        }

        UsbDevice usbDevice = null;
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> iterator = deviceList.values().iterator();
        while (iterator.hasNext()) {
            usbDevice = iterator.next();
            if (isCardDispenser(usbDevice)) {
                return usbDevice;
            }
        }

        return null;
    }

    private static boolean isCardDispenser(UsbDevice usbDevice) {
        return usbDevice != null && usbDevice.getVendorId() == VendorID;
    }

    /**
     * Returns true right away if already connected, without checking the device again; otherwise
     * it looks the device up anew on each call.
     */
    @Override
    public boolean open() {
        if (mIsConnected) {
            return true;
        }

        Logger.f_d("Card Dispenser SDK", "open");

        mInterfaceSetting.mDevice = UsbConnection.getUsbDevice(UsbConnectionSetting.getUsbManager());

        // A cancel request counts as failure here, and the same check is repeated after
        // setDevice().
        if (mInterfaceSetting.mDevice == null || CardDispenser.isCancel()) {
            if (mStatus.errorCode == ErrorCode.ERROR_NONE) {
                mStatus.errorCode = ErrorCode.ERROR_CREATE_SOCKET_FAILED;
                Log.e("Brother Print SDK", "USB open error");
            }
            return false;
        }

        int productId = mInterfaceSetting.mDevice.getProductId();
        Logger.f_d("Card Dispenser SDK", "getProductId = " + productId);
        // The product id must equal the spec's mUsdId, otherwise the error becomes
        // ERROR_NOT_SAME_MODEL.
        if (productId == mInterfaceSetting.mSpec.mUsdId && !CardDispenser.isCancel()) {
            if (!setDevice() || CardDispenser.isCancel()) {
                if (mStatus.errorCode == ErrorCode.ERROR_NONE) {
                    mStatus.errorCode = ErrorCode.ERROR_CREATE_SOCKET_FAILED;
                }
                return false;
            }
        } else {
            if (mStatus.errorCode == ErrorCode.ERROR_NONE) {
                mStatus.errorCode = ErrorCode.ERROR_NOT_SAME_MODEL;
            }
            return false;
        }

        mIsConnected = true;
        isTimeout = false;

        return true;
    }

    /**
     * In multi mode with the link up, close() does nothing, so a series of jobs can share one
     * connection until cancel() or timeout() clears the flag.
     */
    @Override
    public boolean close() {
        if (mIsMulti && mIsConnected) {
            return true;
        }
        MessageHandler.sendMessage(Msg.MESSAGE_START_SOCKET_CLOSE);
        if (mConnection != null) {
            mConnection.close();
            mConnection = null;
        }
        MessageHandler.sendMessage(Msg.MESSAGE_END_SOCKET_CLOSE);
        isTimeout = true;
        mIsConnected = false;
        return true;
    }

    /**
     * Closes the device link, sets isTimeout so worker loops stop at their next check, and leaves
     * multi mode so a later close() really closes.
     */
    @Override
    public void timeout() {
        if (mConnection != null) {
            mConnection.close();
        }
        isTimeout = true;
        mIsMulti = false;
    }

    @Override
    public boolean send(byte[] sendBuffer, int length, int timeout) {
        if (!mIsConnected) {
            return false;
        }

        SendThread thread = new SendThread(length, sendBuffer);

        // Run with timeout
        return countTimer(timeout, thread);
    }

    @Override
    public boolean sendAsynchronous(byte[] sendBuffer, int length, int timeout) {
        if (!mIsConnected) {
            return false;
        }

        SendThread thread = new SendThread(length, sendBuffer);

        // Run with timeout
        TimerThreadDispenser timerThreadDispenser = new TimerThreadDispenser(timeout, thread);
        timerThreadDispenser.start();

        return true;
    }

    @Override
    public boolean receive(byte[] readBuff, int readSize, int timeout, boolean isWaitReadAll) {
        if (!mIsConnected) {
            return false;
        }

        ReceiveThread thread = new ReceiveThread(readSize, readBuff, isWaitReadAll);

        return countTimer(timeout, thread);
    }

    @Override
    public String sendReceive(String str, int timeout) {
        return "";
    }

    @Override
    public boolean sendReceive(String str, byte[] readBuff, int readSize, int timeout) {

        return true;
    }

    /**
     * Reuses an open connection as it is; otherwise it opens the device and claims interface 0,
     * and on failure close() releases what was opened.
     */
    private boolean setDevice() {

        if (mConnection != null) {
            return true;
        }

        MessageHandler.sendMessage(Msg.MESSAGE_START_CONNECT);

        mConnection = null;
        mEndPointOut = null;
        mEndPointIn = null;

        UsbEndpoint endPointTmp = null;
        if (mInterfaceSetting.mDevice == null || UsbConnectionSetting.getUsbManager() == null) {
            return false;
        }

        if (mInterfaceSetting.mDevice.getInterfaceCount() == 0) {
            return false;
        }
        UsbInterface usbInterface = mInterfaceSetting.mDevice.getInterface(0);


        // Among the bulk endpoints of interface 0, the last OUT and the last IN found are the ones
        // kept.
        for (int interfaceNum = 0; interfaceNum < usbInterface.getEndpointCount(); interfaceNum++) {
            endPointTmp = usbInterface.getEndpoint(interfaceNum);
            if (endPointTmp.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endPointTmp.getDirection() == UsbConstants.USB_DIR_OUT) {
                    mEndPointOut = endPointTmp;
                } else {
                    mEndPointIn = endPointTmp;
                }
            }
        }

        if (mInterfaceSetting == null || UsbConnectionSetting.getUsbManager() == null) {
            return false;
        }
        mConnection = UsbConnectionSetting.getUsbManager().openDevice(mInterfaceSetting.mDevice);
        // With force set to true, Android detaches any kernel driver bound to the interface before
        // claiming it.
        if (mConnection == null || !mConnection.claimInterface(usbInterface, true)) {
            close();
            return false;
        }

        MessageHandler.sendMessage(Msg.MESSAGE_END_CONNECTED);

        return true;
    }


    @Override
    public int getReceivedSize() {
        return receivedSize;
    }

    /**
     * Reads packets from the bulk IN endpoint into readBuff; in wait mode it needs readSize bytes,
     * otherwise it stops at the first empty or failed read once some data has arrived.
     */
    private class ReceiveThread extends ConnectionThread {
        final byte[] readBuff;
        final boolean mIsWait;

        int readSize = 0;

        public ReceiveThread(int readSize, byte[] readBuff, boolean isWait) {
            this.readSize = readSize;
            this.readBuff = readBuff;
            mDoing = true;
            mCountReset = false;
            mIsWait = isWait;
            mSucceed = true;
        }

        @Override
        public void run() {
            // Fails at once if readBuff cannot hold readSize bytes or no connection is open.
            if (readBuff == null || readBuff.length < readSize
                    || mConnection == null) {
                mStatus.errorCode = ErrorCode.ERROR_INTERNAL_ERROR;
                mSucceed = false;
                mDoing = false;
                Logger.f_d("Brother Print SDK", "ReceiveThread readBuff.length "
                        + (readBuff == null ? "null" : String.valueOf(readBuff.length))
                        + ",readSize = " + readSize);
                return;
            }

            // Each read asks for one full packet and waits up to 10 s.
            byte[] tmpReadBuf = new byte[mEndPointIn.getMaxPacketSize()];
            int iReadByte = 0;


            // receivedSize is a field of the outer object, reset per receive, and it counts every
            // byte read, including bytes past readSize that are not stored.
            receivedSize = 0;

            while (true) {

                if (receivedSize >= readSize && mIsWait) {
                    break;
                }

                iReadByte = mConnection.bulkTransfer(mEndPointIn, tmpReadBuf, tmpReadBuf.length, 10000);

                Logger.f_d("SDK", "receivedSize=" + receivedSize
                        + "iReadByte=" + iReadByte + ",readSize=" + readSize
                        + "readBuff[0]" + readBuff[0]);
                if (iReadByte > 0) {
                    // Any data read restarts countTimer's idle count.
                    mCountReset = true;
                    for (int i = 0; i < iReadByte; i++) {
                        // Example: readSize 10 with a 12-byte packet stores 10 bytes and makes
                        // receivedSize 12; in wait mode the check at the top of the loop then ends
                        // the read as a success.
                        if (receivedSize + i < readSize) {
                            readBuff[receivedSize + i] = tmpReadBuf[i];
                        }
                    }
                    receivedSize = receivedSize + iReadByte;
                }

                if (receivedSize == readSize) {
                    mSucceed = true;
                    break;
                }

                // A failed read ends with ERROR_COMMUNICATION_ERROR in wait mode, and also in
                // non-wait mode if nothing has arrived yet.
                if (iReadByte < 0 && (mIsWait || receivedSize == 0)) {
                    if (mStatus.errorCode == ErrorCode.ERROR_NONE) {
                        mStatus.errorCode = ErrorCode.ERROR_COMMUNICATION_ERROR;
                    }
                    mSucceed = false;
                    Logger.f_d("Brother Print SDK", "iReadByte < 0");
                    break;
                }

                if (isTimeout) {
                    Logger.f_d("Brother Print SDK", "isTimeout");
                    mSucceed = false;
                    return;
                }

                // Non-wait mode succeeds once data has arrived and a read then brings nothing or
                // fails.
                if (!mIsWait && receivedSize != 0 && iReadByte <= 0) {
                    mSucceed = true;
                    break;
                }

                // An error set elsewhere in the shared status, other than ERROR_CANCEL, aborts the
                // read and marks receivedSize as -1.
                if (mStatus.errorCode != ErrorCode.ERROR_NONE
                        && mStatus.errorCode != ErrorCode.ERROR_CANCEL) {
                    Logger.f_d("Brother Print SDK", "ReceiveThread mStatus.errorCode " + mStatus.errorCode);
                    mSucceed = false;
                    receivedSize = -1;
                    break;
                }
            }
            mDoing = false;
        }
    }


    /**
     * Writes length bytes of sendBuffer to the bulk OUT endpoint in chunks of up to 10000 bytes,
     * each given 60 s.
     */
    private class SendThread extends ConnectionThread {
        private final byte[] sendBuffer;
        private int iWriteAllByte = 0;

        public SendThread(int length, byte[] sendBuf) {
            sendBuffer = sendBuf;
            mDoing = true;
            mSucceed = true;
            mCountReset = false;
            iWriteAllByte = length;
        }

        @Override
        public void run() {
            int startIdx = 0;
            byte[] tmpWriteBuffer;
            int maxpacketSize;
            int iWriteByte = 0;

            if (mConnection != null) {
                maxpacketSize = 10000;
                tmpWriteBuffer = new byte[maxpacketSize];
                // Example: 25000 bytes go out as 10000, 10000, then a last 5000; a short write
                // only moves the start forward by the bytes actually written.
                while (iWriteAllByte > maxpacketSize) {
                    System.arraycopy(sendBuffer, startIdx, tmpWriteBuffer, 0,
                            maxpacketSize);
                    mCountReset = true;
                    iWriteByte = mConnection.bulkTransfer(mEndPointOut, tmpWriteBuffer, maxpacketSize,
                            60000);
                    if (iWriteByte >= 0) {
                        iWriteAllByte -= iWriteByte;
                        startIdx += iWriteByte;
                    } else {
                        Logger.e("Brother Print SDK", "error iWriteByte = " + iWriteByte);
                        if (mStatus.errorCode == ErrorCode.ERROR_NONE) {
                            mStatus.errorCode = ErrorCode.ERROR_COMMUNICATION_ERROR;
                        }
                    }

                    // After each chunk, stop as soon as close() or timeout() has set isTimeout.
                    if (isTimeout) {
                        mSucceed = false;
                        mDoing = false;
                        Logger.e("Brother Print SDK", "isTimeout");
                        return;
                    }

                    if (mStatus.errorCode != ErrorCode.ERROR_NONE) {
                        break;
                    }
                    Logger.e("Brother Print SDK", "iWriteByte = " + iWriteByte);
                }

                // Any error already in the shared status, including one set before this send
                // began, fails the send before the last chunk goes out.
                if (mStatus.errorCode != ErrorCode.ERROR_NONE) {
                    Logger.e("Brother Print SDK", "mStatus.errorCode = " + mStatus.errorCode);
                    mSucceed = false;
                    mDoing = false;
                    return;
                }
                mCountReset = true;
                System.arraycopy(sendBuffer, startIdx, tmpWriteBuffer, 0,
                        iWriteAllByte);
                iWriteByte = mConnection.bulkTransfer(mEndPointOut, tmpWriteBuffer,
                        iWriteAllByte, 60000);
                // The last chunk must be written in full, or the send is marked as a communication
                // error.
                if (iWriteByte != iWriteAllByte) {
                    Logger.e("Brother Print SDK", "iWriteByte != iWriteAllByte");
                    if (mStatus.errorCode == ErrorCode.ERROR_NONE) {
                        mStatus.errorCode = ErrorCode.ERROR_COMMUNICATION_ERROR;
                    }
                }
                mDoing = true;
                // Success depends on the shared errorCode being ERROR_NONE, not only on this
                // thread's own writes.
                mSucceed = (mStatus.errorCode == ErrorCode.ERROR_NONE) ? true
                        : false;
            } else {
                mStatus.errorCode = ErrorCode.ERROR_INTERNAL_ERROR;
                mSucceed = false;
            }
            mDoing = false;
        }
    }

}
