package com.daltavel.pktusb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.Log;

import java.io.IOException;

/**
 * The Honeywell N5600 in COM mode: a USB CDC (virtual COM port) device. Data goes over the bulk
 * endpoints of its data interface; the line is set to 115200 8N1 with DTR and RTS on.
 */
public class SerialDevice
{
	private static final String TAG = "SerialDevice";

	// CDC class requests (USB CDC PSTN subclass)
	private static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;
	private static final int SET_LINE_CODING = 0x20;
	private static final int SET_CONTROL_LINE_STATE = 0x22;
	private static final int BAUD_RATE = 115200;

	private final UsbDevice mDevice;
	private UsbDeviceConnection mConnection = null;
	private UsbInterface mDataInterface = null;
	private UsbEndpoint mEndpointIn = null;
	private UsbEndpoint mEndpointOut = null;

	public SerialDevice(UsbDevice device)
	{
		mDevice = device;
	}

	/**
	 * Opens the device through the API's UsbManager and claims the interface that has a bulk IN and
	 * a bulk OUT endpoint. False when the device cannot be opened or has no such interface.
	 */
	public boolean open()
	{
		if (PKTUSBAPI_Class.mUsbManager == null)
			return false;

		mConnection = PKTUSBAPI_Class.mUsbManager.openDevice(mDevice);
		if (mConnection == null)
			return false;

		for (int i = 0; i < mDevice.getInterfaceCount() && mDataInterface == null; i++)
		{
			UsbInterface usbInterface = mDevice.getInterface(i);
			UsbEndpoint in = null, out = null;
			for (int e = 0; e < usbInterface.getEndpointCount(); e++)
			{
				UsbEndpoint endpoint = usbInterface.getEndpoint(e);
				if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
					continue;
				if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
					in = endpoint;
				else
					out = endpoint;
			}
			if (in != null && out != null && mConnection.claimInterface(usbInterface, true))
			{
				mDataInterface = usbInterface;
				mEndpointIn = in;
				mEndpointOut = out;
			}
		}

		if (mDataInterface == null)
		{
			Log.e(TAG, "open(): no bulk data interface");
			mConnection.close();
			mConnection = null;
			return false;
		}

		byte[] lineCoding = { (byte) (BAUD_RATE & 0xFF), (byte) ((BAUD_RATE >> 8) & 0xFF), (byte) ((BAUD_RATE >> 16) & 0xFF), (byte) ((BAUD_RATE >> 24) & 0xFF), 0 /*1 stop bit*/, 0 /*no parity*/, 8 /*data bits*/ };
		mConnection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_LINE_CODING, 0, 0, lineCoding, lineCoding.length, 1000);
		mConnection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_CONTROL_LINE_STATE, 0x03 /*DTR | RTS*/, 0, null, 0, 1000);
		return true;
	}

	/** Reads what the device sends within the timeout; the count, or 0 or less for nothing. */
	public int read(byte[] dst, int timeoutMs)
	{
		if (mConnection == null || mEndpointIn == null)
			return -1;
		return mConnection.bulkTransfer(mEndpointIn, dst, dst.length, timeoutMs);
	}

	/** Writes the whole buffer; the count written, or less than 0 on failure. */
	public int write(byte[] src, int timeoutMs)
	{
		if (mConnection == null || mEndpointOut == null)
			return -1;
		return mConnection.bulkTransfer(mEndpointOut, src, src.length, timeoutMs);
	}

	public void close() throws IOException
	{
		if (mConnection == null)
			throw new IOException("Serial device is not open");

		if (mDataInterface != null)
			mConnection.releaseInterface(mDataInterface);
		mConnection.close();
		mConnection = null;
		mDataInterface = null;
		mEndpointIn = null;
		mEndpointOut = null;
	}
}
