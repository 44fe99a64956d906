/*
 * Holds the text of one QR read. addResponseData strips carriage returns, drops anything before
 * the start marker and removes both markers, then flags the read as ended, and the getters expose
 * that text. cleanUpQrCode applies the same stripping to a given string without touching the
 * object's state.
 */
package com.dalnovex.visitme.android.checkinterminal.services.qr;

import android.text.TextUtils;

public class QrReaderResponse
{
	private final String QR_COMMAND_HEAD = "55AA";
	private final String QR_COMMAND_WORD_READING_RESULT = "30";
	private final String QR_COMMAND_WORD_READING_SETTINGS = "21";
	private final String QR_COMMAND_WORD_LIGHT = "24";
	private final String QR_COMMAND_WORD_BUZZER = "25";
	public static final String QR_CODE_PREFIX = "SADEVIOS";
	public static final String QR_CODE_SUFFIX = "SADEVIOE";
	private String command = "";
	private String commandHead = "";
	private String commandWord = "";
	private boolean successful = false;
	private int wordLength = 0;
	private String qrCodeContent = "";
	private int command_header_length = 12;
	private boolean endReached = false;

	public QrReaderResponse()
	{
		command = new String();
	}

	/**
	 * Each non-empty chunk replaces the previous content instead of appending to it. Null or empty
	 * input changes nothing, so endReached keeps its earlier value. Example:
	 * "xxSADEVIOSabc12SADEVIOE" followed by a carriage return becomes "abc12".
	 */
	public void addResponseData(String str)
	{
		
		if(!TextUtils.isEmpty(str))
		{
			qrCodeContent = str.replaceAll("\r", "");
			if(qrCodeContent.contains("SADEVIOS"))
			{
				// Cutting at the first start marker discards whatever came before it; text after
				// the end marker is kept.
				qrCodeContent = qrCodeContent.substring(qrCodeContent.indexOf("SADEVIOS"));
			}	
			
			qrCodeContent  = qrCodeContent.replace("SADEVIOS", "");
			qrCodeContent  = qrCodeContent.replace("SADEVIOE", "");
			endReached = true;	
		}
	}
	
	/**
	 * Returns the stripped text and leaves the fields unchanged; without a start marker only
	 * carriage returns and end markers are removed.
	 */
	public String cleanUpQrCode(String qrCodeContent)
	{
		
		String cleanedContent = qrCodeContent;
		
		if(qrCodeContent.contains("SADEVIOS"))
		{
			cleanedContent = qrCodeContent.substring(qrCodeContent.indexOf("SADEVIOS"));
		}	
		
		cleanedContent  = cleanedContent.replaceAll("\r", "");
		cleanedContent  = cleanedContent.replace("SADEVIOS", "");
		cleanedContent  = cleanedContent.replace("SADEVIOE", "");
		
		return cleanedContent;
	}

	public String getCommandHead()
	{
		return commandHead;
	}

	public String getCommandWord()
	{
		return commandWord;
	}

	public boolean isSuccessful()
	{
		return successful;
	}

	public int getWordLength()
	{
		return wordLength;
	}

	/**
	 * Returns the same cleaned text as getQrCodeContent.
	 */
	public String getQrCodeContentHex()
	{
		return qrCodeContent;
	}

	public String getQrCodeContent()
	{
		return qrCodeContent;
	}

	public boolean isEndReached()
	{
		return endReached;
	}
}
