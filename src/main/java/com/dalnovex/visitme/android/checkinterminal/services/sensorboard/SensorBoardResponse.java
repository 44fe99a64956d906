/*
 * Holds a sensor board reply in two ways. addResponseData strips markers from incoming text into
 * the content field, just as the QR reader response does. analyseCommandData splits the command
 * buffer into head, command word, result flag, payload length and payload. findCommandResponse
 * runs that parser only once the buffer holds a read-result header, and the getters expose the
 * parsed fields.
 */
package com.dalnovex.visitme.android.checkinterminal.services.sensorboard;

import android.text.TextUtils;
import android.util.Log;

public class SensorBoardResponse
{
	private final String QR_COMMAND_HEAD = "55AA";
	private final String QR_COMMAND_WORD_READING_RESULT = "30";
	private final String QR_COMMAND_WORD_READING_SETTINGS = "21";
	private final String QR_COMMAND_WORD_LIGHT = "24";
	private final String QR_COMMAND_WORD_BUZZER = "25";
	private final String QR_CODE_PREFIX = "SADEVIOS";
	private final String QR_CODE_SUFFIX = "SADEVIOE";
	private String command = "";
	private String commandHead = "";
	private String commandWord = "";
	private boolean successful = false;
	private int wordLength = 0;
	private String qrCodeContent = "";
	private int command_header_length = 12;
	private boolean endReached = false;

	public SensorBoardResponse()
	{
		command = new String();
	}

	/**
	 * Each non-empty chunk replaces the content and sets endReached directly, without filling the
	 * command buffer.
	 */
	public void addResponseData(String str)
	{
		
		if(!TextUtils.isEmpty(str))
		{
			qrCodeContent = str.replaceAll("\r", "");
			if(qrCodeContent.contains("SADEVIOS"))
			{
				qrCodeContent = qrCodeContent.substring(qrCodeContent.indexOf("SADEVIOS"));
			}	
			
			qrCodeContent  = qrCodeContent.replace("SADEVIOS", "");
			qrCodeContent  = qrCodeContent.replace("SADEVIOE", "");
			endReached = true;	
		}
	}
	

	private void findCommandResponse()
	{
		String readResult = QR_COMMAND_HEAD + QR_COMMAND_WORD_READING_RESULT;
		// Parses only when the buffer holds 55AA30, the head followed by the read-result word.
		if (command.toString().contains(readResult))
		{
			Log.i("123", command.toString());
			analyseCommandData();
		}
	}

	private void removeCommands(int count, String resultCommand)
	{
		// resultCommand must occur in the buffer. The count characters from its first position are
		// cut out, and replace also removes every other identical run. Nothing changes when fewer
		// than count characters follow that position.
		int startPos = command.toString().indexOf(resultCommand);
		int length = command.toString().length();
		int endPos = startPos + count;
		if (length >= endPos)
		{
			String ncommand = command.toString().substring(startPos, endPos);
			command = command.toString().replace(ncommand, "");
		}
	}

	private void analyseCommandData()
	{
		// Aligns the buffer to the first 55 so leading characters do not shift the fixed field
		// offsets; with no 55 at all the buffer is cleared.
		if (!command.toString().startsWith("55"))
		{
			int startIndex = command.toString().indexOf("55");
			if (startIndex >= 0)
				command = command.toString().substring(startIndex);
			else
				command = "";
		}

		String readResult = QR_COMMAND_HEAD + QR_COMMAND_WORD_READING_RESULT;
		// A read-result frame later in the buffer takes precedence over whatever 55 frame comes
		// before it.
		if (command.toString().contains(readResult) && !command.toString().startsWith(readResult))
		{
			command = command.substring(command.indexOf(readResult));
		}

		if (command.toString().length() >= 4)
			commandHead = command.toString().substring(0, 4);
		if (command.toString().length() >= 6)
			commandWord = command.toString().substring(4, 6);
		if (command.toString().length() >= 8)
		{
			// Result flag 00 means success; any other value clears successful.
			String resultFlag = command.toString().substring(6, 8);
			if (resultFlag.equals("00"))
				successful = true;
			else
				successful = false;
		}
		if (command.toString().length() >= command_header_length)
		{
			// The length is two hex bytes, low byte first: 0A00 is swapped to 000A and parsed as
			// 10. Non-hex text makes parseInt throw NumberFormatException.
			String tlen = command.toString().substring(8, command_header_length);
			String tlen2 = tlen.substring(2, 4);
			String tlen1 = tlen.substring(0, 2);
			int t1 = Integer.parseInt((tlen2 + tlen1).trim(), 16);
			wordLength = t1;
		}
		// The payload is wordLength bytes of two hex characters each, starting after the
		// 12-character header; with wordLength 10 it spans characters 12 to 31.
		if (command.length() >= command_header_length + wordLength * 2)
		{
			qrCodeContent = command.toString().substring(command_header_length, command_header_length + wordLength * 2);
		}
		// The end is reached only when exactly two characters follow the payload, for example a
		// 34-character buffer for wordLength 10. Any other length leaves the flag as it was.
		if (command.length() == command_header_length + wordLength * 2 + 2)
		{
			endReached = true;
		}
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
