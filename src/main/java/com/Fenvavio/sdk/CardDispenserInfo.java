/*
 * Holds the session settings, which here are only a TimeoutSetting with default values, along with
 * the enums used for ports, error codes and progress messages. Each enum constant carries an
 * integer id. ErrorCode and Msg map a received id back to a constant with a linear scan, and an
 * unknown id is logged and mapped to ERROR_INTERNAL_ERROR or MESSAGE_ERROR, so neither lookup
 * returns null.
 */
package com.Fenvavio.sdk;

import android.util.Log;

import com.brother.ptouch.sdk.TimeoutSetting;

public class CardDispenserInfo {
	
    /** Device ports that the printer supports */
    public static enum Port {

        /** USB */
        USB(0x01),

        /** Bluetooth */
        BLUETOOTH(0x02),

        /** Wi-Fi */
        NET(0x04),

        /** File */
        FILE(0xFF);

        /**
         * Numeric id from the constructor; USB, Bluetooth and Wi-Fi use distinct single bits, and
         * FILE uses 0xFF.
         */
        int mId;

        // private constructor that is called only from here
        private Port(int id) {
            mId = id;
        }
        
        int getId() {
        	return mId;
        }
    }
    
    /** Error codes */
    public enum ErrorCode {
    	/**
    	 * Ids run upward from 0x01 but skip 0x2B, so valueFromID(0x2B) falls through to
    	 * ERROR_INTERNAL_ERROR.
    	 */
    	ERROR_NONE(0x01),
    	ERROR_NOT_SAME_MODEL(0x02),
    	ERROR_BROTHER_PRINTER_NOT_FOUND(0x03),
    	ERROR_PAPER_EMPTY(0x04),
    	ERROR_BATTERY_EMPTY(0x05),
    	ERROR_COMMUNICATION_ERROR(0x06),
    	ERROR_OVERHEAT(0x07),
    	ERROR_PAPER_JAM(0x08),
    	ERROR_HIGH_VOLTAGE_ADAPTER(0x09),
    	ERROR_CHANGE_CASSETTE(0x0A),
    	ERROR_FEED_OR_CASSETTE_EMPTY(0x0B),
    	ERROR_SYSTEM_ERROR(0x0C),
    	ERROR_NO_CASSETTE(0x0D),
    	ERROR_WRONG_CASSETTE_DIRECT(0x0E),
    	ERROR_CREATE_SOCKET_FAILED(0x0F),
    	ERROR_CONNECT_SOCKET_FAILED(0x10),
    	ERROR_GET_OUTPUT_STREAM_FAILED(0x11),
    	ERROR_GET_INPUT_STREAM_FAILED(0x12),
    	ERROR_CLOSE_SOCKET_FAILED(0x13),
    	ERROR_OUT_OF_MEMORY(0x14),
    	ERROR_SET_OVER_MARGIN(0x15),
    	ERROR_NO_SD_CARD(0x16),
    	ERROR_FILE_NOT_SUPPORTED(0x17),
    	ERROR_EVALUATION_TIMEUP(0x18),
    	ERROR_WRONG_CUSTOM_INFO(0x19),
    	ERROR_NO_ADDRESS(0x1A),
    	ERROR_NOT_MATCH_ADDRESS(0x1B),
    	ERROR_FILE_NOT_FOUND(0x1C),
    	ERROR_TEMPLATE_FILE_NOT_MATCH_MODEL(0x1D),
    	ERROR_TEMPLATE_NOT_TRANS_MODEL(0x1E),
    	ERROR_COVER_OPEN(0x1F),
    	ERROR_WRONG_LABEL(0x20),
    	ERROR_PORT_NOT_SUPPORTED(0x21),
    	ERROR_WRONG_TEMPLATE_KEY(0x22),
    	ERROR_BUSY(0x23),
    	ERROR_TEMPLATE_NOT_PRINT_MODEL(0x24),
    	ERROR_CANCEL(0x25),
    	ERROR_PRINTER_SETTING_NOT_SUPPORTED(0x26),
    	ERROR_INVALID_PARAMETER(0x27),
    	ERROR_INTERNAL_ERROR(0x28),
    	ERROR_TEMPLATE_NOT_CONTROL_MODEL(0x29),
    	ERROR_TEMPLATE_NOT_EXIST(0x2A),
    	ERROR_BUFFER_FULL(0x2C),
    	ERROR_TUBE_EMPTY(0x2D),
    	ERROR_TUBE_RIBBON_EMPTY(0x2E),
    	ERROR_UPDATE_FRIM_NOT_SUPPORTED(0x2F),
    	ERROR_OS_VERSION_NOT_SUPPORTED(0x30),
    	ERROR_RESOLUTION_MODE(0x31),
    	ERROR_POWER_CABLE_UNPLUGGING(0x32),
    	ERROR_BATTERY_TROUBLE(0x33),
    	ERROR_UNSUPPORTED_MEDIA(0x34),
    	ERROR_TUBE_CUTTER(0x35),
    	ERROR_UNSUPPORTED_TWO_COLOR(0x36),
    	ERROR_UNSUPPORTED_MONO_COLOR(0x37);


        /**
         * Each constant has its own id, so the first match in valueFromID is the only possible
         * match.
         */
        int mId;

        private ErrorCode(int id) {
        	mId = id;
        }

		/**
		 * Checks values() in declaration order, so for example 0x25 returns ERROR_CANCEL. An
		 * unknown id is logged and returns ERROR_INTERNAL_ERROR rather than null, which also means
		 * that code cannot be told apart from a real internal error.
		 */
		public static ErrorCode valueFromID(int id) 
		{
			for (ErrorCode errCode : ErrorCode.values()) 
			{
				if (errCode.getId() == id) 
				{
					return errCode;
				}
			}
			Log.d("Brother Print SDK", "no such ErrorCode object for the id: " + id);
			return ErrorCode.ERROR_INTERNAL_ERROR;
		}
		
        int getId() {
        	return mId;
        }
    }
    
    public enum Msg {
    	/**
    	 * Ids run in sequence from 0x01 to 0x26, and MESSAGE_ERROR at 0xFF doubles as the lookup
    	 * fallback.
    	 */
    	MESSAGE_START_COMMUNICATION(0x01),
    	MESSAGE_START_CONNECT(0x02),
    	MESSAGE_END_CONNECTED(0x03),
    	MESSAGE_START_GET_OUTPUT_STREAM(0x04),
    	MESSAGE_END_GET_OUTPUT_STREAM(0x05),
    	MESSAGE_START_GET_INPUT_STREAM(0x06),
    	MESSAGE_END_GET_INPUT_STREAM(0x07),
    	MESSAGE_START_SEND_STATUS_REQUEST(0x08),
    	MESSAGE_END_SEND_STATUS_REQUEST(0x09),
    	MESSAGE_START_READ_PRINTER_STATUS(0x0A),
    	MESSAGE_END_READ_PRINTER_STATUS(0x0B),
    	MESSAGE_START_CREATE_DATA(0x0C),
    	MESSAGE_END_CREATE_DATA(0x0D),
    	MESSAGE_START_SEND_DATA(0x0E),
    	MESSAGE_END_SEND_DATA(0x0F),
    	MESSAGE_START_SEND_TEMPLATE(0x10),
    	MESSAGE_END_SEND_TEMPLATE(0x11),
    	MESSAGE_START_SOCKET_CLOSE(0x12),
    	MESSAGE_END_SOCKET_CLOSE(0x13),
    	MESSAGE_END_COMMUNICATION(0x14),
    	MESSAGE_PRINT_COMPLETE(0x15),
    	MESSAGE_PRINT_ERROR(0x16),
    	MESSAGE_PAPER_EMPTY(0x17),
    	MESSAGE_START_COOLING(0x18),
    	MESSAGE_END_COOLING(0x19),
    	MESSAGE_PREPARATION(0x1A),
    	MESSAGE_WAIT_PEEL(0x1B),
    	MESSAGE_START_UPDATE_BLUETOOTH_SETTING(0x1C),
    	MESSAGE_END_UPDATE_BLUETOOTH_SETTING(0x1D),
    	MESSAGE_START_GET_BLUETOOTH_SETTING(0x1E),
    	MESSAGE_END_GET_BLUETOOTH_SETTING(0x1F),
    	MESSAGE_START_GET_TEMPLATE_LIST(0x20),
    	MESSAGE_END_GET_TEMPLATE_LIST(0x21),
    	MESSAGE_START_REMOVE_TEMPLATE_LIST(0x22),
    	MESSAGE_END_REMOVE_TEMPLATE_LIST(0x23),
    	MESSAGE_CANCEL(0x24),
    	MESSAGE_START_TRANSFER_FIRM(0x25),
    	MESSAGE_END_TRANSFER_FIRM(0x26),
    	MESSAGE_ERROR(0xFF);

        int mId;
		private static final String Tag_str = "Brother Print SDK"; 

        private Msg(int id) {
        	mId = id;
        }
        
		
		/**
		 * Works the same way as the ErrorCode lookup: 0x24 gives MESSAGE_CANCEL, while 0x27 is
		 * logged and gives MESSAGE_ERROR.
		 */
		public static Msg valueFromID(int id) 
		{
			for (Msg msg : Msg.values()) 
			{
				if (msg.getId() == id) 
				{
					return msg;
				}
			}
			Log.d(Tag_str, "no such Msg object for the id: " + id);
			return Msg.MESSAGE_ERROR;
		}

        int getId() {
        	return mId;
        }
    }
    
    /** Timeout settings for each operation */
    public TimeoutSetting timeout;
    
    /**
     * Instantiates a new CardDispenserInfo object.
     * The timeout values are set with default value.
     */
    public CardDispenserInfo() {
    	// Every new info starts with default timeouts; CardDispenser passes them to its connection
    	// and reads processTimeoutSec for its watchdog.
    	timeout = new TimeoutSetting();
    }

}
