/*
 * Gathers the fixed values used to talk to USB devices: vendor and product IDs, interface and
 * endpoint indexes, USB control-request fields, frame delimiters, device command sequences,
 * scanner setup strings, action names, log-level bit masks and public option codes. The nested
 * INTERN and INTENTS classes and their unmarked members have package access, so only code in this
 * package reads them. The public fields on the outer class are the option values callers pass in.
 * There is no state beyond static fields, and each int array is one shared instance.
 */
package com.daltavel.pktusb;

public class Constants
{
	/**
	 * Fields without final can be reassigned, and array elements can be overwritten, from anywhere
	 * in the package; every later reader sees such a change.
	 */
	static class INTERN
	{
		//VIDs and PIDs
		static int VID_PKT = 0x053A;
		/**
		 * Vendor and product IDs are 16-bit values, as USB device descriptors define them.
		 */
		static int VID_SCN = 0x0C2E;
		
		static int PID_VOYAGER_COM = 0x0CAA;
		static int PID_VOYAGER_HID = 0x0CA7;
		static int PID_N5600_COM = 0x096A;
		static int PID_N5600_HID = 0x0967;
		static int PID_PKT4000 = 0x0B09;
				
		//Endpoint
		static final int EP_DALTAVEL = 0;
		
		//Interface
		static final int IF_DALTAVEL = 1; 
		/**
		 * Endpoint numbers repeat across interfaces (0 for IN and 1 for OUT under both interface 0
		 * and interface 2), so an endpoint value means nothing without its interface.
		 */
		static final int IF_DALTAVEL_HANDSCANNER = 0;
		static final int EP_DALTAVEL_HANDSCANNER_IN = 0;
		static final int EP_DALTAVEL_HANDSCANNER_OUT = 1;
		
		static final int IF_DALTAVEL_AIRLINE = 2; 
		static final int EP_DALTAVEL_AIRLINE_IN = 0;
		static final int EP_DALTAVEL_AIRLINE_OUT = 1;
		
		/**
		 * Evaluates to 0x21: direction bit 0 (host to device), type 0x20 (class) and recipient 1
		 * (interface), in the bmRequestType layout of USB control transfers. This is the same
		 * value as LIBUSB_ENDPOINT_OUT | LIBUSB_REQUEST_TYPE_CLASS | LIBUSB_RECIPIENT_INTERFACE
		 * below.
		 */
		static int CRT_OUT = 0x00 | 0x20 /*Type_Class*/ | 1 /*Interface*/;

		/**
		 * 1 << 5 is 0x20, the class request type held in bits 5 and 6 of bmRequestType.
		 */
		static int LIBUSB_REQUEST_TYPE_CLASS = (0x01 << 5);
		static int LIBUSB_RECIPIENT_INTERFACE = 0x01;
		static int LIBUSB_ENDPOINT_OUT = 0x00;
		/**
		 * Report type 0x02 (output) and request 0x09 (SET_REPORT) follow the USB HID class
		 * definition.
		 */
		static int HID_REPORT_TYPE_OUTPUT = 0x02;
		static int SET_REPORT = 0x09;
		
		//DataType
		static final int DT_MSR = 0x0A;
		static final int DT_BCR = 0x0B;
		static final int DT_OCR = 0x0C;
		
		//Protocol
		static final int SOT = 0x01;
		/**
		 * SOT, STX, ETX and EOT take the ASCII control values 0x01 to 0x04; ETX (0x03) is declared
		 * after EOT.
		 */
		static final int STX = 0x02;
		static final int EOT = 0x04;
		static final int ETX = 0x03;
		/**
		 * Each end marker is its start marker plus one: SOD1 0x0E pairs with EOD1 0x0F, SOD2 0x1C
		 * with EOD2 0x1D, SOD3 0x1E with EOD3 0x1F, and SOD4 0x1A with EOD4 0x1B.
		 */
		static final int SOD1 = 0x0E;
		static final int SOD2 = 0x1C;
		static final int SOD3 = 0x1E;
		static final int SOD4 = 0x1A;
		static final int EOD1 = 0x0F;
		static final int EOD2 = 0x1D;
		static final int EOD3 = 0x1F;
		static final int EOD4 = 0x1B;
		
		//TCO Protocol
		static final int[] RTS_DTR_ON = { SOT, 'R', '1', '1', EOT };
		/**
		 * These frames open with SOT and close with EOT around characters widened to int; the ON
		 * and OFF forms differ only in their two digit characters.
		 */
		static final int[] RTS_DTR_OFF = { SOT, 'R', '0', '0', EOT };
		/**
		 * Eleven elements: SOT, then nine characters given as hex codes, then EOT.
		 */
		static final int[] VERS = { SOT, 'I', 0x31/*'1'*/, 0x2E/*'.'*/, 0x30/*'0'*/, 0x2E/*'.'*/, 0x31/*'1'*/, 0x2E/*'.'*/, 0x30/*'0'*/, 0x30/*'0'*/, EOT };
		
		/**
		 * EventArguments.OnReceivedTCO drops these same two values, but it writes them there as
		 * literals, so changing them here does not change that filter.
		 */
		static int HeaderTCO = 0x86;
		static int TerminatorTCO = 0x96;
		
		//Commands RFID
		static int[] READ_TAG = { 0x16, 'M', 0x0d, 'R', 'E', 'V', '_', 'C', 'C', '?', '.' };
		
		//Commands Hand Scanner
		static int[] ENABLE_SCANNING = { 0x16, 'M', '\r', '!', 'E', '!' };
		/**
		 * ENABLE and DISABLE differ only in the fifth element, 'E' versus 'D'.
		 */
		static int[] DISABLE_SCANNING = { 0x16, 'M', '\r', '!', 'D', '!' };
		/**
		 * The two mode commands share the prefix up to 'P','A','P' and differ only in their last
		 * three characters.
		 */
		static int[] MANUAL_TRIGGER_MODE = { 0x16, 'M', '\r', 'P', 'A', 'P', 'H', 'H', 'F', '.' };
		static int[] PRESENTATION_MODE = { 0x16, 'M', '\r', 'P', 'A', 'P', 'T', 'P', 'R', '.' };
		/**
		 * 0x0d is the same value as the '\r' in the commands above; the two trigger commands are
		 * just three elements each.
		 */
		static int[] ACTIVATE_TRIGGER = { 0x16, 'T', 0x0d };
		static int[] DEACTIVATE_TRIGGER = { 0x16, 'U', 0x0d };
		/**
		 * The illumination pair differ only in the digit before the final '.'.
		 */
		static int[] ILLUMINATION_ON = { 0x16, 'M', '\r', 'S', 'C', 'N', 'L', 'E', 'D', '1','.' };
		static int[] ILLUMINATION_OFF = { 0x16, 'M', '\r', 'S', 'C', 'N', 'L', 'E', 'D', '0','.' };
		
		//Commands Airline
		static int[] LED_OFF = { 0x02, 'P', 'I', '2', 0x03 };
		/**
		 * The LED commands are framed by 0x02 and 0x03, the values of STX and ETX, and differ only
		 * in the digit after 'P','I'. Inside INTERN the name LED_OFF means the array, while
		 * Constants.LED_OFF is the outer int 0.
		 */
		static int[] LED_ON = { 0x02, 'P', 'I', '1', 0x03 };
		static int[] LED_AUTO= { 0x02, 'P', 'I', '0', 0x03 };
		
		/**
		 * Each light command carries one byte after 'P','L'. Its high nibble is shared by a group
		 * of four: 0x1_ for Power, 0x2_ for Scanner, 0x3_ for MSR and 0x4_ for RFID. Its low
		 * nibble runs 3, 2, 1, 0 for Green, Red, Orange and Off, so RFIDRed is 0x42.
		 */
		static int[] PowerGreen = { 0x02, 'P', 'L', 0x13, 0x03 };
		static int[] PowerRed = { 0x02, 'P', 'L', 0x12, 0x03 };
		static int[] PowerOrange = { 0x02, 'P', 'L', 0x11, 0x03 };
		static int[] PowerOff = { 0x02, 'P', 'L', 0x10, 0x03 };
		
		static int[] ScannerGreen = { 0x02, 'P', 'L', 0x23, 0x03 };
		static int[] ScannerRed = { 0x02, 'P', 'L', 0x22, 0x03 };
		static int[] ScannerOrange = { 0x02, 'P', 'L', 0x21, 0x03 };
		static int[] ScannerOff = { 0x02, 'P', 'L', 0x20, 0x03 };
		
		static int[] MSRGreen = { 0x02, 'P', 'L', 0x33, 0x03 };
		static int[] MSRRed = { 0x02, 'P', 'L', 0x32, 0x03 };
		static int[] MSROrange = { 0x02, 'P', 'L', 0x31, 0x03 };
		static int[] MSROff = { 0x02, 'P', 'L', 0x30, 0x03 };
		
		static int[] RFIDGreen = { 0x02, 'P', 'L', 0x43, 0x03 };
		static int[] RFIDRed = { 0x02, 'P', 'L', 0x42, 0x03 };
		static int[] RFIDOrange = { 0x02, 'P', 'L', 0x41, 0x03 };
		static int[] RFIDOff = { 0x02, 'P', 'L', 0x40, 0x03 };

		//Scanner initialisation and image capture commands
		static String InitScannerHand = "DEFALT;PAPHHF;ALLENA0;I25ENA1;R25ENA1;A25ENA1;C39ENA1;IDMENA1;128ENA1;QRCENA1;AZTENA1;PDFENA1;E13ENA1;OCRENA1,ATS2;OCRSEC2;OCRBSY1;DECTMN1500,TMX2500,FND1,PAS1,LAR0,LSC3;EXPSPD3,TAR135,EMX40,GMX4,MTD0;DLYGRD0,RRD5000;TRGPCK0;TRGPMS0;SCNAIM0;SCNLED0;IMGROT2;IMGNVX1;DECMIR1;GRDINV2;BEPINV2;ROTATN2;PRECA2;SUFCA2;PREBK2651E0231;SUFBK2650D031F;PREBK2661E0232;SUFBK2660D031F;PREBK2621E0233;SUFBK2620D031F;PREBK2771E0234;SUFBK2770D031F;PREBK26A1E0235;SUFBK26A0D031F;PREBK2721E0236;SUFBK2720D031F;PREBK2731E0237;SUFBK2730D031F;PREBK27A1E0238;SUFBK27A0D031F;PREBK2641E0241;SUFBK2640D031F;PREBK24F1C02;SUFBK24F031D;PRFENA1;PRFCOD4FFFFF;PRFPTO1500;MNUENA0;METDES0.";
		/**
		 * Semicolon-separated settings ending in '.'. The text matches InitScannerHand, but the
		 * two are separate fields, so editing one leaves the other unchanged.
		 */
		static String InitScannerPKT = "DEFALT;PAPHHF;ALLENA0;I25ENA1;R25ENA1;A25ENA1;C39ENA1;IDMENA1;128ENA1;QRCENA1;AZTENA1;PDFENA1;E13ENA1;OCRENA1,ATS2;OCRSEC2;OCRBSY1;DECTMN1500,TMX2500,FND1,PAS1,LAR0,LSC3;EXPSPD3,TAR135,EMX40,GMX4,MTD0;DLYGRD0,RRD5000;TRGPCK0;TRGPMS0;SCNAIM0;SCNLED0;IMGROT2;IMGNVX1;DECMIR1;GRDINV2;BEPINV2;ROTATN2;PRECA2;SUFCA2;PREBK2651E0231;SUFBK2650D031F;PREBK2661E0232;SUFBK2660D031F;PREBK2621E0233;SUFBK2620D031F;PREBK2771E0234;SUFBK2770D031F;PREBK26A1E0235;SUFBK26A0D031F;PREBK2721E0236;SUFBK2720D031F;PREBK2731E0237;SUFBK2730D031F;PREBK27A1E0238;SUFBK27A0D031F;PREBK2641E0241;SUFBK2640D031F;PREBK24F1C02;SUFBK24F031D;PRFENA1;PRFCOD4FFFFF;PRFPTO1500;MNUENA0;METDES0.";
	/**
	 * Two semicolon-separated entries; unlike the init strings, it has no closing '.'.
	 */
	static String strCaptureImage = "IMGSNP1P0L100J168W90%32D1B;IMGSHP2ir0P100J26U55K";		
	}
	
	/**
	 * Action names share one dotted prefix, and a sender and a receiver match only on the exact
	 * text.
	 */
	static class INTENTS
	{
		static String DEVICE_FOUND = "com.daltavel.pktusbapi.DEVICE_FOUND";
		static String WRITE_TO_DEVICE = "com.daltavel.pktusbapi.WRITE_TO_DEVICE";
		static String RECEIVE_FROM_DEVICE = "com.daltavel.pktusbapi.RECEIVE_FROM_DEVICE";
		static String START_SEARCHING_DEVICE = "com.daltavel.pktusbapi.START_SEARCHING_DEVICE";
	}
	
	//Potential Logging Levels
	static final short LOG_ALWAYS = 0x0001;
	/**
	 * Each base level is one distinct bit from 0x0001 through 0x0080, so levels combine with | and
	 * are tested with &.
	 */
	static final short LOG_ERROR = 0x0002;
	static final short LOG_WARNING = 0x0004;
	static final short LOG_INFO = 0x0008;
	static final short LOG_DATA = 0x0010;
	static final short LOG_DEBUG = 0x0020;
	static final short LOG_LEVEL_BIT7 = 0x0040;
	static final short LOG_LEVEL_BIT8 = 0x0080;
	
	//Combined Logging Levels
	public static final short LOG_LEVEL_ERROR = (short)(LOG_ERROR|LOG_ALWAYS);
	/**
	 * Each mask adds one bit to the one before: ERROR is 0x0003, ERROR_WARNING 0x0007, INFO
	 * 0x000F, DATA 0x001F and ALL 0x003F, so ALL leaves out LOG_LEVEL_BIT7 and LOG_LEVEL_BIT8. The
	 * (short) casts are needed because | on shorts yields an int.
	 */
	public static final short LOG_LEVEL_ERROR_WARNING = (short)(LOG_WARNING|LOG_LEVEL_ERROR);
	public static final short LOG_LEVEL_ERROR_WARNING_INFO = (short)(LOG_INFO|LOG_LEVEL_ERROR_WARNING);
	public static final short LOG_LEVEL_ERROR_WARNING_INFO_DATA = (short)(LOG_DATA|LOG_LEVEL_ERROR_WARNING_INFO);
	public static final short LOG_LEVEL_ALL = (short)(LOG_DEBUG|LOG_LEVEL_ERROR_WARNING_INFO_DATA);
	
	public static final int BACKLIGHT_LEVEL0 = 0;
	public static final int BACKLIGHT_LEVEL1 = 1;
	public static final int BACKLIGHT_LEVEL2 = 2;
	public static final int BACKLIGHT_LEVEL3 = 3;
	public static final int BACKLIGHT_LEVEL4 = 4;
	public static final int BACKLIGHT_LEVEL5 = 5;
	
	/**
	 * Timeout values are codes from 1 to 7, not durations: BACKLIGHT_TIMEOUT_5MIN is 2, and
	 * BACKLIGHT_TIMEOUT_NO is 7.
	 */
	public static final int BACKLIGHT_TIMEOUT_1MIN = 1;
	public static final int BACKLIGHT_TIMEOUT_5MIN = 2;
	public static final int BACKLIGHT_TIMEOUT_10MIN = 3;
	public static final int BACKLIGHT_TIMEOUT_30MIN = 4;
	public static final int BACKLIGHT_TIMEOUT_1H = 5;
	public static final int BACKLIGHT_TIMEOUT_4H = 6;
	public static final int BACKLIGHT_TIMEOUT_NO = 7;
	
	public static final int LED_OFF = 0;
	/**
	 * LED_FLASH_OFF shares the value 0 with LED_OFF, so a 0 alone cannot tell which name was
	 * meant.
	 */
	public static final int LED_FLASH_OFF = 0;
	public static final int LED_FLASH_400ms = 1;
	public static final int LED_FLASH_600ms = 2;
	public static final int LED_FLASH_800ms = 3;
	
	public static final int LED_GREEN = 1;
	public static final int LED_RED = 2;
	public static final int LED_ORANGE = 3;
	
	public static final int TONE_ACCEPTANCE = 0;
	public static final int TONE_ATTENTION = 1;
	public static final int TONE_CALL = 2;
	public static final int TONE_ERROR = 3;
	
	/**
	 * Codes run without gaps from 100 to 110, eleven values, so the check 100 <= t <= 110 covers
	 * every type.
	 */
	public static final int BARCODE_TYPE_Interleaved_2_of_5 = 100;
	public static final int BARCODE_TYPE_Straight_2_of_5_Industrial = 101;
	public static final int BARCODE_TYPE_2_of_5_IATA = 102;
	public static final int BARCODE_TYPE_Code_39 = 103;
	public static final int BARCODE_TYPE_Data_Matrix = 104;
	public static final int BARCODE_TYPE_Code_128 = 105;
	public static final int BARCODE_TYPE_QR_Code = 106;
	public static final int BARCODE_TYPE_Aztec_Code = 107;
	public static final int BARCODE_TYPE_PDF417 = 108;
	public static final int BARCODE_TYPE_EAN_JAN_13 = 109;
	public static final int BARCODE_TYPE_OCR = 110;
	
	public static final int RFID_GROUP_NOT_EXIST = 0;
	public static final int RFID_GROUP_LOCKED = 1;
	public static final int RFID_GROUP_READ = 2;
}
