/*
 * Finds a USB card-dispenser device by vendor ID, product ID and serial number, then prepares it
 * for transfers. openUSBConnection runs the steps in order: getUsbCardDispenserDevice picks the
 * device, findInterface stores interface 0, assignEndpoint stores the out and in endpoints, and
 * openDevice opens the device and claims the interface. Each step reads fields that the step
 * before it set, so the order cannot change. Once it succeeds, callers get the connection and
 * endpoints through the getters.
 */
package com.dalnovex.visitme.android.checkinterminal.services.carddispenser.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;

public class CardDispenserUSBHandler{
	private Context context;
	/**
	 * Only devices that match both this ID and ProductID are considered as dispensers.
	 */
	private static final int VendorID = 9176; //0x23d8
	private static final int ProductID = 1425; //0x0591
	/**
	 * Action of the broadcast PendingIntent passed with the permission request in openDevice.
	 */
	private static final String ACTION_USB_PERMISSION_CARD_DISPENSER =
			"com.android.carddispenser.USB_PERMISSION";
	/**
	 * These fields are filled in step by step during openUSBConnection and stay null until their
	 * step runs.
	 */
	private UsbManager myUsbManager;
	private UsbInterface myInterface;
	private UsbEndpoint epIn;
	private UsbEndpoint epOut;
	private UsbDeviceConnection myDeviceConnection;
	
	
	/**
	 * Set by assignEndpoint, so it is null before openUSBConnection reaches that step.
	 */
	public UsbEndpoint getEpOut() {
		return epOut;
	}

	public UsbEndpoint getEpIn() {
		return epIn;
	}

	/**
	 * Non-null only after openDevice has opened the device and claimed the interface.
	 */
	public UsbDeviceConnection getMyDeviceConnection() {
		return myDeviceConnection;
	}

	public CardDispenserUSBHandler(Context context){this.context = context;}


	private UsbDevice myUsbDevice = null;


	/**
	 * When no matching device exists it returns -1 without throwing. Each later failing step
	 * throws instead, and a full success returns 0.
	 */
	public int openUSBConnection(String usbSerial) throws CardDispenserUsbConnectionException
	{
		myUsbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
		myUsbDevice = getUsbCardDispenserDevice(myUsbManager,usbSerial);
		if(myUsbDevice == null)
		{
			return -1;
		}
		
		if(findInterface() < 0)
		{
			throw new CardDispenserUsbConnectionException("Could not find USB interface");
		}
		
		if(assignEndpoint() < 0)
		{
			throw new CardDispenserUsbConnectionException("Could not assgin USB Endpoint");
		}
		
		if(openDevice() < 0)
		{
			throw new CardDispenserUsbConnectionException("Could not open USB Device");
		}
		return 0;
	}

	/**
	 * A device whose serial exactly equals usbSerial is returned at once. Otherwise the last
	 * vendor/product match seen is returned, and HashMap iteration order decides which one that
	 * is. For example, with dispensers "A" and "B" attached and "C" requested, either may come
	 * back. The result is null when the manager is null or nothing matches.
	 */
	public static UsbDevice getUsbCardDispenserDevice(UsbManager myUsbManager, String usbSerial) {
		
		if(myUsbManager == null)
			return null; 
		
		UsbDevice returnDevice = null;
		HashMap<String, UsbDevice> deviceList = myUsbManager.getDeviceList();
		
	    if(!deviceList.isEmpty()){ // There is a device connected to our Android device
	        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
	        UsbDevice usbDevice;
	        StringBuffer sb = new StringBuffer();

	        while(deviceIterator.hasNext()){
	            usbDevice = (UsbDevice)deviceIterator.next();

	            sb.append(usbDevice.toString());
	            sb.append("\n");
	            if((usbDevice.getVendorId() == VendorID) && (usbDevice.getProductId() == ProductID))
				{
					// The isEmpty guard skips devices with a null or empty serial, and a null
					// usbSerial never matches, so those cases fall through to the fallback device.
					if(!TextUtils.isEmpty(usbDevice.getSerialNumber()) && usbDevice.getSerialNumber().equals(usbSerial))
					{
						return usbDevice;
					}
					returnDevice = usbDevice;
				}
	        }
		}
		return returnDevice;
	}

	/**
	 * Returns -3 with no device, -2 when the device has no interfaces, and 0 after storing
	 * interface 0.
	 */
	private int findInterface()
	{
		if(myUsbDevice != null)
		{
			if(myUsbDevice.getInterfaceCount()>0)
			myInterface=myUsbDevice.getInterface(0); //choose 0 interface
			else
			return -2;
		}
		else
		{
			return -3;
		}
		return 0;
	}

	/**
	 * Indexes 1 and 0 are positions in the interface's endpoint list, not endpoint addresses. The
	 * out endpoint is assigned first, so epOut can already be set when the in lookup returns -1.
	 */
	private int assignEndpoint()
	{
		int outEndPointNum = 0x01;
		int inEndPointNum = 0x00;

		if(myInterface != null)
		{
			if (myInterface.getEndpoint(outEndPointNum) == null) {
				return -1;
			}
			else {
				epOut = this.myInterface.getEndpoint(outEndPointNum);
			}

			if (myInterface.getEndpoint(inEndPointNum) == null) {
				return -1;
			}
			else {
				epIn = this.myInterface.getEndpoint(inEndPointNum);
			}
		}
		return 0;
	}

	private int openDevice()
	{
		UsbDeviceConnection connection = null;
		if (myInterface != null) {
			PendingIntent pi = PendingIntent.getBroadcast(this.context.getApplicationContext(), 0, new Intent(ACTION_USB_PERMISSION_CARD_DISPENSER), 0);
			myUsbManager.requestPermission(myUsbDevice, pi);

			// requestPermission answers asynchronously through the broadcast, so this check only
			// sees permission granted beforehand. Without it the connection stays null and the
			// method returns -1.
			if(myUsbManager.hasPermission(myUsbDevice)) {
				connection = myUsbManager.openDevice(myUsbDevice);
			}


			if (connection == null) {
				return -1;

			} else {
				// Passing true forces the claim, which detaches any kernel driver bound to the
				// interface.
				if (connection.claimInterface(myInterface,
						true)) {
					myDeviceConnection = connection;

				} else

				{

					// Closing here releases the opened handle, because the connection is not kept
					// when the claim fails.
					connection.close();
					return -2;
				}
			}
		}
		else
		{
			return -3;
		}
		return 0;
	}

}
