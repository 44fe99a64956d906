/*
 * Drives a USB device from a screen of test buttons. OpenPort must succeed first: it gets the
 * UsbManager, picks an attached device whose vendor and product IDs match the constants, takes its
 * first interface, assigns endpoints by position, asks for permission and claims the interface,
 * and stores the connection in a shared field. Each ClickEvent branch builds a command payload and
 * hands it to ExeCution, which wraps it in a length-prefixed frame with a CRC, writes it, reads an
 * acknowledgement packet and then a reply frame, and copies the reply payload into the caller's
 * buffer. The handlers then read fixed byte positions of that payload and report through toasts or
 * the text fields, using the message helpers to turn reply codes into text. ClosePort only clears
 * the connection field, after which every ExeCution call returns -1 until the port is opened
 * again.
 */
package com.Fenvavio;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n310.general.PermitCardInCommand;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n310.general.ProhibitCardInCommand;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n310.general.ResetDeviceCommand;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n310.general.SensorStatusCommand;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n310.mifare.ActivateMifare;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n310.mifare.LoadKeyMifare;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n310.mifare.ReadSectorMifare;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n310.mifare.ValidateKeyMifare;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n310.movement.CardEjectToFront;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n310.movement.CardToBinCommand;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n310.movement.CardToIccCommand;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.services.ServerException;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserManager;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserType;
import com.dalnovex.visitme.android.checkinterminal.R;

import java.util.HashMap;

/**
 * Activity that owns all USB state in its fields, so the open sequence, the transport and every
 * button handler share one device, interface, endpoint pair and connection.
 */
public class Crt extends Activity {
    int ComHd;
    /**
     * ClickEvent.onClick compares the clicked view against these fields by identity to choose a
     * branch, so each handled button must be assigned in onCreate before its listener can fire.
     */
    Button btnExit,btnOpenCom,btnResetReader,btnGetReaderStatus,btnMoveCardToOut,btnMoveCardToICC,btnMoveCardToBin
    ,btnEnableCardIn,btnDisableCardIn,btnCpuCardReset,btnSendApdu,btnPowerOff,btnCloseCom,btnReadMifare,btnCustom,btnMifareValidation,
            btnmifareLoadKey,btnReadMifareActivate, btnGiveOutCardFromBack, btnTakeCardFromFront;
    Button btnEnableReadMagneticCard, btnEnableAllowOnlyMagneticCard, btnReadSensorStatus;
    EditText EditReturnATR,EditApduContext;
    EditText EditStringComm,EditReturnRpdu;
    int  CpuCardType;

    /**
     * enumerateDevice compares both IDs against each attached device, and only a device matching
     * both is selected.
     */
    private final int VendorID = 0x23D8;	// Product/Vendor Id -> device find & permission
    private final int ProductID = 0x0591;

    /**
     * Set by enumerateDevice on the first match; findInterface and openDevice read it.
     */
    private UsbDevice myUsbDevice;			// USB Device
    private UsbInterface myInterface;		// USB Interface
    /**
     * Taken from endpoint index 0. ExeCution reads both the acknowledgement and the reply from it,
     * and its max packet size caps each read.
     */
    private UsbEndpoint epIn;				// Bulk Read Endpoint -> bulkTransfer
    /**
     * Taken from endpoint index 1. ExeCution writes both the command frame and the closing
     * two-byte message to it.
     */
    private UsbEndpoint epOut;
    /**
     * Non-null only after openDevice has claimed the interface. ExeCution refuses to transfer
     * while it is null, and ClosePort sets it back to null.
     */
    private UsbDeviceConnection myDeviceConnection;
    /**
     * Obtained in OpenPort; enumerateDevice returns -1 while it is still null.
     */
    private UsbManager myUsbManager;		// UsbManager -> Broadcast Intent
    /**
     * Created in onCreate with this activity and used only by ClickEventWorkflow.
     */
    CardDispenserCommands command;


    /**
     * Inflates the layout and attaches listeners: the two workflow buttons get ClickEventWorkflow
     * and the rest wired here get ClickEvent. No USB work happens here, so the port stays closed
     * until the open button is tapped.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crt_main);

        ComHd=0;
        EditReturnATR = (EditText)findViewById(R.id.EditReturnATR);
        EditApduContext = (EditText)findViewById(R.id.EditApduContext);

        btnGiveOutCardFromBack = (Button)findViewById(R.id.btnGiveOutCardFromBack);
        btnGiveOutCardFromBack.setOnClickListener(new ClickEventWorkflow());

        btnTakeCardFromFront = (Button)findViewById(R.id.btnTakeCardFromFront);
        btnTakeCardFromFront.setOnClickListener(new ClickEventWorkflow());

        btnmifareLoadKey = (Button)findViewById(R.id.btn_mifare_load_key);
        btnmifareLoadKey.setOnClickListener(new ClickEvent());

        btnMifareValidation = (Button)findViewById(R.id.btn_mifare_validation);
        btnMifareValidation.setOnClickListener(new ClickEvent());

        btnOpenCom = (Button)findViewById(R.id.btnOpenCom);
        btnOpenCom.setOnClickListener(new ClickEvent());

        btnResetReader = (Button)findViewById(R.id.btnResetReader);
        btnResetReader.setOnClickListener(new ClickEvent());

        btnGetReaderStatus = (Button)findViewById(R.id.btnGetReaderStatus);
        btnGetReaderStatus.setOnClickListener(new ClickEvent());

        btnMoveCardToOut = (Button)findViewById(R.id.btnMoveCardToOut);
        btnMoveCardToOut.setOnClickListener(new ClickEvent());

        btnMoveCardToICC = (Button)findViewById(R.id.btnMoveCardToICC);
        btnMoveCardToICC.setOnClickListener(new ClickEvent());

        btnMoveCardToBin = (Button)findViewById(R.id.btnMoveCardToBin);
        btnMoveCardToBin.setOnClickListener(new ClickEvent());

        btnEnableCardIn = (Button)findViewById(R.id.btnEnableCardIn);
        btnEnableCardIn.setOnClickListener(new ClickEvent());

        btnDisableCardIn = (Button)findViewById(R.id.btnDisableCardIn);
        btnDisableCardIn.setOnClickListener(new ClickEvent());

        btnCpuCardReset = (Button)findViewById(R.id.btnCpuCardReset);
        btnCpuCardReset.setOnClickListener(new ClickEvent());

        btnSendApdu = (Button)findViewById(R.id.btnSendApdu);
        btnSendApdu.setOnClickListener(new ClickEvent());

        btnPowerOff = (Button)findViewById(R.id.btnPowerOff);
        btnPowerOff.setOnClickListener(new ClickEvent());

        btnCloseCom = (Button)findViewById(R.id.btnCloseCom);
        btnCloseCom.setOnClickListener(new ClickEvent());

        btnExit = (Button)findViewById(R.id.btnExit);
        btnExit.setOnClickListener(new ClickEvent());

        btnReadMifare = (Button)findViewById(R.id.btn_mifare_read);
        btnReadMifare.setOnClickListener(new ClickEvent());


        btnReadMifareActivate = (Button)findViewById(R.id.btn_mifare_read_activate);
        btnReadMifareActivate.setOnClickListener(new ClickEvent());

        btnEnableReadMagneticCard = (Button)findViewById(R.id.btnEnableReadMagneticCard);
        btnEnableReadMagneticCard.setOnClickListener(new ClickEvent());

        btnEnableAllowOnlyMagneticCard = (Button)findViewById(R.id.btnEnableAllowOnlyMagneticCard);
        btnEnableAllowOnlyMagneticCard.setOnClickListener(new ClickEvent());

        CpuCardType = 0x00;


        command = new CardDispenserCommands(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the whole process once the activity is destroyed, so any other component running in
        // the same process ends too and the USB handles go away with it.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Reacts only to the view with id btnReadSensorStatus; any other id falls through with no
     * effect.
     */
    public void onButtonClick(View view) {

        if (view.getId() == R.id.btnReadSensorStatus) {

            // The manager is built for the 310N type with settings from the application singleton.
            // A ServerException from the status call is only printed, and the toast below appears
            // whether or not that call succeeded.
            CardDispenserManager manager = new CardDispenserManager(this, CardDispenserType.CardDispenser310N, ApplicationSingelton.getInstance().getCardDispenserSettings(this));
            try {
                manager.getStackerStatus();
            }
            catch (ServerException ex) {
                ex.printStackTrace();
            }

            Toast.makeText(this, "Not implemented", Toast.LENGTH_SHORT).show();
        }
    }
    /* -------------------------------------
    * Assign Endpoints
    * ------------------------------------- */
    private int assignEndpoint() {
        // Uses endpoint 1 as output and endpoint 0 as input by position, without checking
        // direction or type, so the device must list them in that order for ExeCution to work.
        // Returns -1 when either lookup gives null; with no interface set it returns 0 and assigns
        // nothing.
        if (myInterface != null) {
            if (myInterface.getEndpoint(1) != null) {
                epOut = myInterface.getEndpoint(1);
            } else {
                return -1;
            }
            if (myInterface.getEndpoint(0) != null) {
                epIn = myInterface.getEndpoint(0);
            } else {
                return -1;
            }
        }
        return 0;
    }

    /* -------------------------------------
     * Get Permission & Open(claim)
     * ------------------------------------- */
    private int openDevice() {

        /* get UsbDeviceConnection */
        if (myInterface != null) {

            // This local connection shadows the field, so the field is set only once the claim
            // succeeds and a failed claim never leaves a connection in it.
            UsbDeviceConnection myDeviceConnection = null;

            /* Context.USB_SERVICE -> UsbManager (Broadcast Intent) */
            PendingIntent permissionIntent = PendingIntent.getBroadcast(
                    getApplicationContext(), 0, new Intent(""),	0);
            // requestPermission only starts the system prompt and returns at once, so
            // hasPermission is checked before the user answers. On a device without earlier
            // permission the first attempt therefore returns -1, and a later attempt after the
            // user allows it can succeed.
            myUsbManager.requestPermission(myUsbDevice, permissionIntent);

            /* Init UsbDeviceConnection */
            if (myUsbManager.hasPermission(myUsbDevice)) {
                myDeviceConnection = myUsbManager.openDevice(myUsbDevice);
            }

            if (myDeviceConnection == null) {
                return -1;
            }

            /* UsbInterface claim  -> forceClaim true!! */
            if (myDeviceConnection.claimInterface(myInterface, true)) {
                this.myDeviceConnection = myDeviceConnection; // *** Success ***
            } else {
                // Closing here releases the unclaimed connection before returning -2.
                myDeviceConnection.close();
                return -2;
            }

        } else {
            // Reached when findInterface has not set an interface; OpenPort maps this, like -1 and
            // -2, to -4.
            return -3;
        }

        return 0;
    }

    /* -------------------------------------
     * Find Interface
     * ------------------------------------- */
    private int findInterface() {
        if (myUsbDevice != null) {
            // Only interface 0 is used. Returns -2 for a device with no interfaces and -3 when no
            // device has been selected.
            Log.d(TAG, "interfaceCounts : " + myUsbDevice.getInterfaceCount());

            if (myUsbDevice.getInterfaceCount() > 0) {
                myInterface = myUsbDevice.getInterface(0);
            } else {
                return -2;
            }
        } else {
            return -3;
        }

        return 0;
    }

    /* -------------------------------------
     * device enumerate
     * ------------------------------------- */
    private int enumerateDevice() {
        // Returns -1 when OpenPort has not yet obtained the manager, -3 when nothing is attached,
        // and -2 when devices are attached but none matches both IDs.
        if (myUsbManager == null) {
            return -1;
        }

        /* get Device List */
        HashMap<String, UsbDevice> deviceList = myUsbManager.getDeviceList();

        /* there is some connected device */
        if (!deviceList.isEmpty()) {

            StringBuffer sb = new StringBuffer();
            /*
            * Q. Several connected devices, how to select?
            * A. There's noway to distinguish.
            * If VID & PID are know, it also may open ONLY First found!!.
            */
            for (UsbDevice device : deviceList.values()) {

                sb.append(device.toString());
                sb.append("\n");

                // Devices are visited in HashMap iteration order, which is unspecified, so when
                // two devices match, either one may be chosen.
                if (device.getVendorId() == VendorID
                        && device.getProductId() == ProductID) {
                    // It is important to set 'myUsbDevice'
                    myUsbDevice = device;
                    return 0;
                }
            }
        } else {

            return -3;
        }

        // VID, PID not matched
        return -2;
    }

    /**
     * Computes a right-shifting 16-bit CRC over the first length bytes, starting at 0xFFFF; length
     * must not exceed data.length.
     */
    private static int getCrc(byte[] data, int length) {
        int crcValue = 0xFFFF;
        for (int i = 0; i < length; i++) {
            // Because >> binds tighter than ^, the byte is XORed into the value after it has been
            // shifted right by eight. Eight rounds follow, each shifting right once and XORing
            // 0xA001 when the bit shifted out was 1. For data {0x00} this gives 0x00FF and then
            // 0x4040.
            crcValue = crcValue >> 8 ^ (int) data[i];
            for (int j = 0; j < 8; j++)
            {
                int t=crcValue & 0x01;
                crcValue=crcValue >> 1;
                if(t==1) {
                    crcValue=crcValue^0xA001;
                }
            }
        }
        return crcValue;
    }



    /**
     * Log tag used by findInterface.
     */
    private static final String TAG = "USB_HOST";

    /**
     * Folds calc_crc over the first comm_len bytes starting from 0. ExeCution passes the header
     * plus the payload, so the CRC covers the leading 0xF2 and both length bytes; for a 3-byte
     * payload it runs over 6 bytes.
     */
    public int GetCRC(byte[] comm_buf,int comm_len)
    {
        int crc = 0;
        int i;

        for (i = 0; i < comm_len; i++)
        {
            crc = this.calc_crc(crc, comm_buf[i]);
        }
        return crc;
    }

    /**
     * Only clears the connection field and returns 0; afterwards ExeCution returns -1 until
     * OpenPort runs again.
     */
    public int ClosePort()
    {
        int status=0;
        myDeviceConnection = null;
        return status;
    }

    /**
     * Each step relies on fields set by the one before it (manager, device, interface, endpoints),
     * so the order cannot change. Returns 0 on success, -1 for any enumeration failure,
     * findInterface's own negative code, -3 for endpoint failure and -4 when permission, open or
     * claim fails. Calling it again repeats the enumeration and the claim.
     */
    public int OpenPort()
    {
        int status,ret;
        //初始化接口，获取UsbManager。
        myUsbManager = (UsbManager)getSystemService(Context.USB_SERVICE);

        //枚举设备
        status = enumerateDevice();
        // Collapses enumerateDevice's -1, -2 and -3 into -1, so the caller cannot tell a missing
        // manager from no matching device.
        if(status<0)
            return -1;

        //获取接口
        status = findInterface();
        // Passes the code through unchanged, so -3 from here and -3 from the endpoint step below
        // read the same to the caller.
        if(status<0)
            return status;

        //寻找端点
        ret=assignEndpoint();
        if(ret<0)
            return -3;

        //打开设备
        ret = openDevice();
        if(ret<0)
            return -4;

        return 0;
    }

    /**
     * Sends one command and returns its reply payload. Only element 0 of each int array is used:
     * SendLen[0] gives the payload length and RecvLen[0] receives the reply length. Returns 0 on
     * success, -1 when not connected or the write fails, -2 or -4 when a read fails, -3 when the
     * first packet doesn't start with 0x06, -5 when the reply doesn't start with 0xF2, -6 when the
     * length is inconsistent, and -7 when the final write fails.
     */
    public int ExeCution(int[] SendLen,byte[] SendBuf,int[] RecvLen,byte[] RecvBuf)
    {
        // The frame is 0xF2, length high byte, length low byte, payload, CRC high byte, CRC low
        // byte. With 300 bytes, SendLen[0] can be at most 295, and SendBuf must hold at least
        // SendLen[0] bytes. For SendLen[0]=3 the length bytes are 00 03, the payload sits at 3..5,
        // the CRC at 6 and 7, and 8 bytes are sent.
        byte[] buf1=new byte[300];
        byte[] buf=new byte[300];
        buf1[0]=(byte) 0xF2;
        // Big-endian split of the length, e.g. 300 becomes 0x01 then 0x2C.
        buf1[1]=(byte) (SendLen[0]/256);
        buf1[2]=(byte) (SendLen[0]%256);
        for(int i=0;i<SendLen[0];i++){
            buf1[i+3]=(byte) SendBuf[i];
        }
        // calc_crc does not mask its result, but only the low 16 bits reach the frame through the
        // two & 0xFF masks.
        int crc=GetCRC(buf1,SendLen[0]+3);
        buf1[SendLen[0]+3]= (byte) ((crc>>8)&0xFF);
        buf1[SendLen[0]+4]= (byte) (crc&0xFF);

        //写命令到读写器
        if (myDeviceConnection == null) {
            return -1;
        }
        // bulkTransfer blocks for up to 5 s and returns the byte count or a negative value on
        // failure.
        int result = myDeviceConnection.bulkTransfer(epOut, buf1, SendLen[0]+5, 5*1000);
        if (result < 0) {
            return -1;
        }

        //读取读写器返回数据
        result = myDeviceConnection.bulkTransfer(epIn, buf, epIn.getMaxPacketSize(), 10*1000);
        if (result < 0) {
            return -2;
        }

        if (buf[0] != 0x06) {
            return -3;
        }
        // The reply is read into the same buffer, overwriting the acknowledgement. It is also a
        // single packet, so a reply whose payload needs more than one packet fails the length
        // check below with -6.
        result = myDeviceConnection.bulkTransfer(epIn, buf, epIn.getMaxPacketSize(), 10*1000);
        if (result < 0) {
            return -4;
        }

        if(buf[0] !=(byte)0xF2)
        {
            return -5;
        }
        // Both bytes are masked to stop sign extension, e.g. 0x00, 0x0C gives 12 and 0x01, 0x2C
        // gives 300.
        int dataLen = (buf[1] & 0xFF)*256+(buf[2] & 0xFF);
        // The declared payload must fit in the bytes actually read and in RecvBuf; otherwise -6 is
        // returned before anything is copied.
        if(dataLen + 3 > result || dataLen > RecvBuf.length)
            return -6;
        RecvLen[0] = dataLen;
        for(int i=0;i<RecvLen[0];i++)
        {
            RecvBuf[i]=buf[i+3];
        }

        // Reuses buf1 to send the two bytes 0x06 0x00 after the reply. If this write fails, -7 is
        // returned even though RecvBuf and RecvLen already hold the payload.
        buf1[0]=0x06;
        buf1[1]=0x00;
        result = myDeviceConnection.bulkTransfer(epOut, buf1, 2, 5*1000);
        if(result<0)
            return -7;
        return 0;
    }

    /**
     * Joins the two characters into a code. "02" and "04" map to messages and any other pair comes
     * back as is, e.g. '1','0' gives "10". Handlers pass bytes 3 and 4 of a reply whose first byte
     * isn't 0x50.
     */
    public String  getErrorMessage(char errorCode1, char errorCode2)
    {
        String ret = ""+errorCode1+errorCode2;
        String retMessage="";
        if(ret.equals(""))
        {
            retMessage = "No card in cassette box";
        }
        else if(ret.equals("02"))
        {
            retMessage = "Command execution is impossoble";
        }
        else if(ret .equals(""))
        {
            retMessage = "Not received Initialize command";
        }
        else if(ret.equals(""))
        {
            retMessage = "Box has been removed, not placed on dispenser";
        }
        else if(ret.equals("04"))
        {
            retMessage = "Command data error";
        }
        else
            retMessage=ret;
        return retMessage;
    }

    /**
     * Compares the formatted text against fixed codes in order and returns the first matching
     * message, or the formatted text itself when none matches. Handlers pass byte 5 of a 0x50
     * reply.
     */
    public String  getStatusMessage(byte statusCode)
    {
        String errorCode =String.format("", statusCode);
        String ret = errorCode;
        String retMessage="";
        if(ret.equals("FF"))
        {
            retMessage = "NOTAGERR - No card in operation field or no response";
        }
        else if(ret.equals(""))
        {
            retMessage = "CRCERR - CRC error of the card";
        }
        else if(ret .equals(""))
        {
            retMessage = "AUTHERR - AUTHERR";
        }
        else if(ret.equals(""))
        {
            retMessage = "PARITYERR - Card parity error";
        }
        else if(ret.equals(""))
        {
            retMessage = "CODEERR - Receive NAK";
        }
        else if(ret.equals(""))
        {
            retMessage = "NOTAUTHERR - Sector no certified";
        }
        else if(ret.equals(""))
        {
            retMessage = "BITCOUNTERR - Received bit count error";
        }
        else if(ret.equals(""))
        {
            retMessage = "BYTECOUNTERR - Received byte count error";
        }
        else if(ret.equals(""))
        {
            retMessage = "WRITEERR - Receive NAK after writting";
        }
        else if(ret.equals(""))
        {
            retMessage = "OVFLERR - FIFO overflow";
        }
        else if(ret.equals(""))
        {
            retMessage = "FRAMINGERR - RF interface frame error, start bit invalid";
        }
        else if(ret.equals(""))
        {
            retMessage = "COLLERR - RF data transmit on conflict";
        }
        else if(ret.equals(""))
        {
            retMessage = "ACCESSTIMEOUT - IC respond time out";
        }
        else if(ret.equals(""))
        {
            retMessage = "CODINGERR - Received abnormal data";
        }
        else if(ret.equals("90"))
        {
            retMessage = "RECBUF_OVERFLOW - Receiving buffer area overflow";
        }
        else if(ret.equals("84"))
        {
            retMessage = "VALERR - Data block format error";
        }
        else
            retMessage=errorCode;
        return retMessage;
    }

    /**
     * Maps "00", "01" and "02" to card-position messages and returns any other pair unchanged.
     * Handlers pass bytes 3 and 4 of a reply whose first byte is 0x50.
     */
    public String  getStatusMessageSt(char errorCode1, char errorCode2)
    {
        String ret = ""+errorCode1+errorCode2;
        String retMessage="";
        if(ret.equals("00"))
        {
            retMessage = "No card detected within ICRW";
        }
        else if(ret.equals("01"))
        {
            retMessage = "Card locates at card Gate";
        }
        else if(ret .equals("02"))
        {
            retMessage = "Card locates inside ICRW";
        }
        else
            retMessage=ret;
        return retMessage;
    }

    /**
     * 16进制数字字符集
     */
    private static final String HEXES = "0123456789ABCDEF";

    /**
     * byte转为16进制并加空格
     *
     * @param b
     * @return String
     */
    static String getHex(byte b) {
        // Wraps the byte in an array so both overloads share one formatting path.
        return getHex(new byte[]{b});
    }

    /**
     * byte[]转为16进制并加空格
     *
     * @param bytes
     * @return String
     */
    static String getHex(byte[] bytes) {
        // Each byte becomes two uppercase hex digits, high nibble first, then a space. The masks
        // keep negative bytes in range, so {(byte)0xF2, 0x0A} gives "F2 0A ".
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(HEXES.charAt((b & 0xF0) >> 4)).append(
                    HEXES.charAt((b & 0x0F))).append(" ");
        }
        return sb.toString();
    }

    /**
     * One byte step of a left-shifting CRC with polynomial 0x1021. Round k tests bit 7-k of c
     * against bit 15 of crc; when they differ, crc is shifted and XORed with 0x1021, otherwise it
     * is only shifted. Bits above 15 never move back into bit 15, and only bits 7..0 of c are ever
     * tested, so a sign-extended negative byte gives the same low 16 bits. Example: calc_crc(0,
     * 0x01) stays 0 for seven rounds and becomes 0x1021 in the eighth.
     */
    public int calc_crc(int crc, int c)
    {
        int p = c << 8;
        int i;
        for (  i = 8; i > 0; i--)
        {
            if (0 < ((crc ^ p) & 0x8000))
            {
                crc = (crc << 1) ^ 0x1021;
            }
            else
            {
                crc = crc << 1;
            }
            p = p << 1;
        }
        return crc;
    }
    /**
     * Click Event
     *
     */
    class ClickEvent implements View.OnClickListener
    {
        /**
         * One stateless handler shared by every ClickEvent button. Most command branches follow
         * one pattern: cmdSize[0] sets how many bytes of the command array ExeCution sends,
         * outputsize[0] receives the reply length, and a 300-byte outputBuf receives the payload.
         * With status 0, a first payload byte of 0x50 counts as success; otherwise bytes 3 and 4
         * are shown as an error code. Most branches show nothing when the status is nonzero.
         */
        public void onClick(View v)
        {
            int status, i;
            // Clears the connection and finishes the activity, which leads to onDestroy ending the
            // process.
            if(v==btnExit) {
                ClosePort();
                finish();
            }
            else if(v==btnOpenCom) {
                // Shows the raw OpenPort code on failure, e.g. "Open fail:-4" when permission was
                // not yet granted or the claim failed.
                status=OpenPort();
                if(status==0) {
                    Toast.makeText(Crt.this, "Open is success", Toast.LENGTH_SHORT).show();
                }
                else{
                    Toast.makeText(Crt.this, "Open fail:"+status, Toast.LENGTH_SHORT).show();
                }
            }
            else if(v == btnMifareValidation)
            {
                // ExeCution copies exactly cmdSize[0] bytes from inputbuf, so the array returned
                // by the command class must be at least that long; the same holds for the 12, 6
                // and 5 used by the next three branches.
                int [] cmdSize = new int[]{6, 0};
                byte [] inputbuf=ValidateKeyMifare.protocolCommand();
                int [] outputsize=new int[]{0, 0};
                byte [] outputBuf=new byte[300];

                status=ExeCution(cmdSize, inputbuf, outputsize, outputBuf);
                if (status == 0)
                {
                    // On a 0x50 reply, byte 5 goes to getStatusMessage and bytes 3 and 4 to
                    // getStatusMessageSt, and each result is shown in its own toast.
                    if(outputBuf[0]==0x50)
                    {
                        getHex(outputBuf);
                        String ret=getStatusMessage(outputBuf[5]);
                        Toast.makeText(Crt.this, "Status code:" + ret, Toast.LENGTH_SHORT).show();
                        ret = getStatusMessageSt((char) outputBuf[3], (char) outputBuf[4]);
                        Toast.makeText(Crt.this, "Status code:" + ret, Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        Toast.makeText(Crt.this, "Error code:" + getErrorMessage((char)outputBuf[3], (char)outputBuf[4]), Toast.LENGTH_SHORT).show();
                    }
                }
            }
            else if(v == btnmifareLoadKey)
            {
                // 5 + 7 gives 12 bytes sent for the key load.
                int [] cmdSize = new int[]{5+ 7, 0};
                byte [] inputbuf=LoadKeyMifare.protocolCommand();
                int [] outputsize=new int[]{0, 0};
                byte [] outputBuf=new byte[300];

                status=ExeCution(cmdSize, inputbuf, outputsize, outputBuf);
                if (status == 0)
                {
                    if(outputBuf[0]==0x50)
                    {
                        getHex(outputBuf);
                        String ret=getStatusMessage(outputBuf[5]);
                        Toast.makeText(Crt.this, "Status code:" + ret, Toast.LENGTH_SHORT).show();
                        ret = getStatusMessageSt((char) outputBuf[3], (char) outputBuf[4]);
                        Toast.makeText(Crt.this, "Status code:" + ret, Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        Toast.makeText(Crt.this, "Error code:" + getErrorMessage((char)outputBuf[3], (char)outputBuf[4]), Toast.LENGTH_SHORT).show();
                    }
                }
            }
            else if(v == btnReadMifareActivate)
            {
                int [] cmdSize = new int[]{6, 0};
                byte [] inputbuf=ActivateMifare.activateMifareCommand();
                int [] outputsize=new int[]{0, 0};
                byte [] outputBuf=new byte[300];

                status=ExeCution(cmdSize, inputbuf, outputsize, outputBuf);
                if (status == 0)
                {
                    if(outputBuf[0]==0x50)
                    {
                        getHex(outputBuf);
                        String ret=getStatusMessage(outputBuf[5]);
                        Toast.makeText(Crt.this, "Status code:" + ret, Toast.LENGTH_SHORT).show();
                        ret = getStatusMessageSt((char) outputBuf[3], (char) outputBuf[4]);
                        Toast.makeText(Crt.this, "Status code:" + ret, Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        Toast.makeText(Crt.this, "Error code:" + getErrorMessage((char)outputBuf[3], (char)outputBuf[4]), Toast.LENGTH_SHORT).show();
                    }
                }
            }
            else if(v == btnReadMifare)
            {
                // 5 + 0 gives 5 bytes sent for the sector read.
                int [] cmdSize = new int[]{5+ 0, 0};
                byte [] inputbuf=ReadSectorMifare.protocolCommand();
                int [] outputsize=new int[]{0, 0};
                byte [] outputBuf=new byte[300];

                status=ExeCution(cmdSize, inputbuf, outputsize, outputBuf);
                if (status == 0)
                {
                    if(outputBuf[0]==0x50)
                    {
                        getHex(outputBuf);
                        String ret=getStatusMessage(outputBuf[5]);
                        Toast.makeText(Crt.this, "Status code:" + ret, Toast.LENGTH_SHORT).show();
                        ret = getStatusMessageSt((char) outputBuf[3], (char) outputBuf[4]);
                        Toast.makeText(Crt.this, "Status code:" + ret, Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        Toast.makeText(Crt.this, "Error code:" + getErrorMessage((char)outputBuf[3], (char)outputBuf[4]), Toast.LENGTH_SHORT).show();
                    }
                }
            }
            else if(v==btnResetReader) {
                // The reset command sends 16 bytes; its error branch shows bytes 3 and 4 raw
                // rather than through getErrorMessage.
                int [] cmdSize = new int[]{16, 0};
                byte [] inputbuf=ResetDeviceCommand.resetReader();
                int [] outputsize=new int[]{0, 0};
                byte [] outputBuf=new byte[300];

                status=ExeCution(cmdSize, inputbuf, outputsize, outputBuf);
                if (status == 0)
                {
                    if(outputBuf[0]==0x50)
                    {
                        Toast.makeText(Crt.this, "success", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        Toast.makeText(Crt.this, "Error code:" + (char)outputBuf[3] + "" + (char)outputBuf[4], Toast.LENGTH_SHORT).show();
                    }
                }
            }
            else if(v==btnGetReaderStatus) {
                int [] cmdSize = new int[]{3, 0};
                // Built with this activity and null; only the first 3 bytes of the returned array
                // are framed and sent.
                byte [] inputbuf=new SensorStatusCommand(Crt.this, null).sensorStatusCommand();
                int [] outputsize=new int[]{0, 0};
                byte [] outputBuf=new byte[300];

                status=ExeCution(cmdSize, inputbuf, outputsize, outputBuf);
                if (status == 0)
                {
                    if(outputBuf[0]==0x50)
                    {
                        Toast.makeText(Crt.this, "success", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        Toast.makeText(Crt.this, "Error code:" + getErrorMessage((char)outputBuf[3], (char)outputBuf[4]), Toast.LENGTH_SHORT).show();
                    }
                }
            }
            else if(v==btnMoveCardToOut) {
                int [] cmdSize = new int[]{3, 0};
                byte [] inputbuf=CardEjectToFront.cardEject();
                int [] outputsize=new int[]{0, 0};
                byte [] outputBuf=new byte[300];

                status=ExeCution(cmdSize, inputbuf, outputsize, outputBuf);
                if (status == 0)
                {
                    if(outputBuf[0]==0x50)
                    {
                        Toast.makeText(Crt.this, "success", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        Toast.makeText(Crt.this, "Error code:" + getErrorMessage((char)outputBuf[3], (char)outputBuf[4]), Toast.LENGTH_SHORT).show();
                    }
                }
            }
            else if(v==btnMoveCardToICC) {
                int [] cmdSize = new int[]{3, 0};
                byte [] inputbuf=new CardToIccCommand(Crt.this, null).moveCardToIcc();
                int [] outputsize=new int[]{0, 0};
                byte [] outputBuf=new byte[300];

                status=ExeCution(cmdSize, inputbuf, outputsize, outputBuf);
                if (status == 0)
                {
                    if(outputBuf[0]==0x50)
                    {
                        Toast.makeText(Crt.this, "success", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        Toast.makeText(Crt.this, "Error code:" + getErrorMessage((char)outputBuf[3], (char)outputBuf[4]), Toast.LENGTH_SHORT).show();
                    }
                }
            }
            else if(v==btnMoveCardToBin) {
                // The move-to-bin command sends 4 bytes, one more than the other movement
                // commands.
                int [] cmdSize = new int[]{4, 0};
                byte [] inputbuf=new CardToBinCommand(Crt.this, null).moveCardToBin();
                int [] outputsize=new int[]{0, 0};
                byte [] outputBuf=new byte[300];

                status=ExeCution(cmdSize, inputbuf, outputsize, outputBuf);
                if (status == 0)
                {
                    if(outputBuf[0]==0x50)
                    {
                        Toast.makeText(Crt.this, " success", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        Toast.makeText(Crt.this, "Error code:" + getErrorMessage((char)outputBuf[3], (char)outputBuf[4]), Toast.LENGTH_SHORT).show();
                    }
                }
            }
            else if(v==btnEnableCardIn){
                int [] cmdSize = new int[]{3, 0};
                byte [] inputbuf=PermitCardInCommand.premitCardInCommand();
                int [] outputsize=new int[]{0, 0};
                byte [] outputBuf=new byte[300];

                status=ExeCution(cmdSize, inputbuf, outputsize, outputBuf);
                if (status == 0)
                {
                    if(outputBuf[0]==0x50)
                    {
                        Toast.makeText(Crt.this, " success", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        Toast.makeText(Crt.this, "Error code:" + (char)outputBuf[3] + "" + (char)outputBuf[4], Toast.LENGTH_SHORT).show();
                    }
                }
            }
            else if(v==btnDisableCardIn) {
                int [] cmdSize = new int[]{3, 0};
                byte [] inputbuf=ProhibitCardInCommand.prohibitCardInCommand();
                int [] outputsize=new int[]{0, 0};
                byte [] outputBuf=new byte[300];

                status=ExeCution(cmdSize, inputbuf, outputsize, outputBuf);
                if (status == 0)
                {
                    if(outputBuf[0]==0x50)
                    {
                        Toast.makeText(Crt.this, " success", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        Toast.makeText(Crt.this, "Error code:" + (char)outputBuf[3] + "" + (char)outputBuf[4], Toast.LENGTH_SHORT).show();
                    }
                }
            }

            else if(v==btnCpuCardReset){
                CpuCardType=0;
                byte [] inputbuf=new byte[]{};
                int [] outputsize={ 0,0 };
                byte [] outputBuf=new byte[300];
                // The field is cleared before sending, so a failed or short reply leaves it empty.
                EditReturnATR.setText("");
                int [] cmdSize = new int[]{4, 0};

                status=ExeCution(cmdSize, inputbuf, outputsize, outputBuf);
                if (status == 0)
                {
                    if(outputBuf[0]==0x50)
                    {
                        String tmp="";
                        // Shown only when the payload is longer than 11 bytes, starting at byte 5
                        // so bytes 0 to 4 are left out; a 14-byte payload shows bytes 5 to 13,
                        // nine values.
                        if(outputsize[0]>11) {
                            for (i = 5; i < outputsize[0]; i++) {
                                int num = (int) (outputBuf[i] & 0xff);//必须这样写 否则结果返回会是 EEFFFFFFEE，
                                // 正常是EEFFEE
                                String hexString = Integer.toHexString(num);
                                if (hexString.length() == 1) {
                                    hexString = '0' + hexString;  //补0
                                }
                                tmp += hexString.toUpperCase() + " ";

                            }
                            EditReturnATR.setText(tmp);
                        }
                    }
                    else
                    {
                        Toast.makeText(Crt.this, "Error code:" + (char)outputBuf[3] + (char)outputBuf[4], Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    // Unlike most branches, a transport failure here shows a "Fail" toast.
                    Toast.makeText(Crt.this, "Fail", Toast.LENGTH_SHORT).show();
                }
            }
            else if(v==btnSendApdu) {
                int [] outputsize={ 0,0 };
                byte [] outputBuf=new byte[300];

                // The hex text must be non-empty, of even length and at least 10 characters (5
                // bytes); otherwise the click returns silently. Integer.parseInt below throws
                // NumberFormatException on a pair that isn't hex.
                if(EditApduContext.getText().length()%2!=0|| EditApduContext.getText().length()==0)
                    return ;
                else if(EditApduContext.getText().length()<10)
                    return;

                EditReturnATR.setText("");
                // The length is three prefix bytes plus one byte per two characters, e.g.
                // "00A4040000" gives 5 APDU bytes and 8 bytes sent.
                int [] cmdSize = new int[]{3+ (EditApduContext.getText().length()/2), 0};
                byte [] apdu=new byte[3+ (EditApduContext.getText().length()/2)];
                apdu[0]=0x43;//C
                apdu[1]=0x49;//I
                apdu[2]=0x39;//9
                for(i =0;i<EditApduContext.getText().length()/2;i++)
                {
                    String tmp= EditApduContext.getText().toString();
                    // Each pair of characters becomes one byte, e.g. "A4" gives 0xA4; the & 0xFF
                    // keeps values up to 0xFF within a byte.
                    apdu[i+3]=(byte)(Integer.parseInt(tmp.substring(i * 2, i*2+2), 16)& 0xFF);
                }

                status=ExeCution(cmdSize, apdu, outputsize, outputBuf);
                if (status == 0)
                {
                    // This branch doesn't check for 0x50. A reply of 7 or more bytes is shown as
                    // hex from byte 5, so at least two bytes appear; shorter replies show bytes 3
                    // and 4 as an error code.
                    if(outputsize[0]>=7)
                    {
                        String tmp="";
                        for (i = 5; i < outputsize[0]; i++) {

                            int num = (int) (outputBuf[i] & 0xff);//必须这样写 否则结果返回会是 EEFFFFFFEE，正常是EEFFEE
                            String hexString = Integer.toHexString(num);
                            if (hexString.length() == 1) {
                                hexString = '0' + hexString;  //补0
                            }
                            tmp += hexString.toUpperCase() + " ";
                        }
                        EditReturnATR.setText(tmp);
                    }
                    else
                    {
                        Toast.makeText(Crt.this, "Error code:" + (char)outputBuf[3] + (char)outputBuf[4], Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    Toast.makeText(Crt.this, "Fail", Toast.LENGTH_SHORT).show();
                }
            }
            else if(v==btnPowerOff){
                String tmp="";
                byte [] inputbuf=new byte[]{};
                int [] outputsize={ 0,0 };
                byte [] outputBuf=new byte[300];
                int [] cmdSize = new int[]{3, 0};

                status=ExeCution(cmdSize, inputbuf, outputsize, outputBuf);
                if (status == 0)
                {
                    if(outputBuf[0]==0x50)
                    {
                        // Bytes from 5 onward are appended as characters rather than hex, and only
                        // when the payload is longer than 11 bytes.
                        if(outputsize[0]>11) {
                            for (i=5;i<outputsize[0];i++)
                            {
                                tmp+=  (char)outputBuf[i]  ;
                            }

                            EditReturnATR.setText(tmp);
                        }
                    }
                    else
                    {
                        Toast.makeText(Crt.this, "Error code:" + (char)outputBuf[3] + (char)outputBuf[4], Toast.LENGTH_SHORT).show();
                    }
                }
            }
            else if(v==btnCloseCom){
                // ClosePort returns 0 here, so this shows "Close success" after dropping the
                // connection.
                status=ClosePort();
                ComHd=0;
                if (status==0)
                {
                    Toast.makeText(Crt.this, "Close success", Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(Crt.this, "Close fail", Toast.LENGTH_SHORT).show();
                }
            }
            else if(v==btnEnableReadMagneticCard)
            {
                int [] cmdSize = new int[]{3, 0};
                byte [] inputbuf=new byte[]{};
                int [] outputsize=new int[]{};
                byte [] outputBuf=new byte[300];

                status=ExeCution(cmdSize, inputbuf, outputsize, outputBuf);
                if (status == 0)
                {
                    if(outputBuf[0]==0x50)
                    {
                        Toast.makeText(Crt.this, " success", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        Toast.makeText(Crt.this, "Error code:" + (char)outputBuf[3] + "" + (char)outputBuf[4], Toast.LENGTH_SHORT).show();
                    }
                }
            }
            else if(v==btnEnableAllowOnlyMagneticCard)
            {
                int [] cmdSize = new int[]{3, 0};
                int [] outputsize=new int[]{0, 0};
                byte [] outputBuf=new byte[300];

                // Four bytes are allocated but cmdSize[0] is 3, so only the first three are framed
                // and the zero fourth byte is never sent.
                byte [] inputbuf =new byte[4];
                inputbuf[0]=0x43;
                inputbuf[1]=0x3A;
                inputbuf[2]=0x32;

                status=ExeCution(cmdSize, inputbuf, outputsize, outputBuf);
                if (status == 0)
                {
                    if(outputBuf[0]==0x50)
                    {
                        Toast.makeText(Crt.this, " success", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        Toast.makeText(Crt.this, "Error code:" + (char)outputBuf[3] + "" + (char)outputBuf[4], Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Click Event
     */
    class ClickEventWorkflow implements View.OnClickListener
    {
        /**
         * Reacts only to btnGiveOutCardFromBack, delegating to the CardDispenserCommands instance
         * made in onCreate; any other view is ignored.
         */
        public void onClick(View v)
        {
            if(v==btnGiveOutCardFromBack) {
                command.giveCardToTheFront();
            }
        }
    }
}
