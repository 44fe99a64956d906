/*
 * Turns received device values into event payload objects. Most OnReceived* constructors take a
 * List<Integer> or int[], pass it to the matching ParseData parser and keep the result, and some
 * replace null text fields with empty strings. Each Common class pairs one payload with a device
 * string by reference, without copying it. ListToArray converts list input before parsing.
 * OnReceivedTCO decodes its values itself instead of calling a parser.
 */
package com.daltavel.pktusb;

import android.graphics.Bitmap;

import java.util.List;

public class EventArguments
{
	public static class OnReceivedAUX
	{
		public ParseData.AUX.Data auxData = null;
		
		/**
		 * A null list throws NullPointerException in ListToArray; when the parser returns null,
		 * auxData stays null.
		 */
		public OnReceivedAUX(List<Integer> raw)
		{
			auxData = ParseData.AUX.ParseRawData(ListToArray(raw));
			if(auxData == null)
			{
				return;
			}
		}		
	}
	
	public static class OnReceivedCommonAUX
	{
		public String Device = null;
		public OnReceivedAUX Data = null; 
		
		public OnReceivedCommonAUX(String _device, OnReceivedAUX _data)
		{
			Device = _device;
			Data = _data;
		}
	}
	
	public static class OnReceivedPOSkey
	{
		public int Key = 0;
		public boolean Pressed = false;
		
		public OnReceivedPOSkey(int[] raw)
		{
			ParseData.POSKEY.KEY key = ParseData.POSKEY.GetPosKey(raw);
			// When GetPosKey returns null, Key stays 0 and Pressed stays false, which looks the
			// same as a parsed key 0 that is released.
			if (key != null)
			{
				Key = key.PosKey;
				Pressed = key.Status;
			}			
		}		
	}
	
	public static class OnReceivedCommonPOSkey
	{
		public String Device = null;
		public OnReceivedPOSkey Data = null;
		
		public OnReceivedCommonPOSkey(String _device, OnReceivedPOSkey _data)
		{
			Device = _device;
			Data = _data;
		}
	}
	
	public static class OnKeyLockChanged
	{
		public int Position = -1;
		
		public OnKeyLockChanged(int[] raw)
		{
			// Needs at least three values; a null or shorter array leaves Position at -1.
			if (raw == null || raw.length <= 2)
				return;
			
			// Reads the second value as an ASCII digit: '3' (0x33) minus '0' (0x30) gives 3. There
			// is no range check, so 'A' gives 17.
			Position = raw[1] - '0';
		}
	}
	
	public static class OnCommonKeyLockChanged
	{
		public String Device = null;
		public OnKeyLockChanged Data = null;
		
		public OnCommonKeyLockChanged(String _device, OnKeyLockChanged _data)
		{
			Device = _device;
			Data = _data;
		}
	}
	
	public static class OnReceivedMSR
	{
		public ParseData.MSR.Data MSRData = null;
		
		public OnReceivedMSR(List<Integer> raw, boolean isJIS2, boolean isJIS3)
		{
			MSRData = ParseData.MSR.ParseRawData(ListToArray(raw),isJIS2,isJIS3);
			if(MSRData == null)
			{
				return;
			}
			
			// Each missing track becomes an empty string, so callers can use Track1 to Track3
			// without null checks.
			if(MSRData.Track1 == null)
			{
				MSRData.Track1 = "";
			}
			
			if(MSRData.Track2 == null)
			{
				MSRData.Track2 = "";
			}
			
			if(MSRData.Track3 == null)
			{
				MSRData.Track3 = "";
			}
		}
	}
	
	public static class OnReceivedCommonMSR
	{
		public String Device = null;
		public OnReceivedMSR Data = null; 
		
		public OnReceivedCommonMSR(String _device, OnReceivedMSR _data)
		{
			Device = _device;
			Data = _data;
		}
	}
	
	public static class OnReceivedOCR
	{
		public ParseData.OCR.Data OCRData = null;
				
		public OnReceivedOCR(List<Integer> raw)
		{
			// Both constructors go through setup, so list input and already-parsed data get the
			// same defaults.
			setup(ParseData.OCR.ParseRawData(ListToArray(raw)));
		}
		
		public OnReceivedOCR(ParseData.OCR.Data d)
		{
			setup(d);
		}
		
		/**
		 * Keeps the given object itself and overwrites its null fields, so the caller's object
		 * changes too; a null argument leaves OCRData null.
		 */
		private void setup(ParseData.OCR.Data d)
		{
			OCRData = d;
			if(OCRData == null)
				return;
			
			if(OCRData.surname == null)
			{
				OCRData.surname = "";
			}
			
			if(OCRData.givenname == null)
			{
				OCRData.givenname = "";
			}
			
			if(OCRData.nationality == null)
			{
				OCRData.nationality = "";
			}
			
			if(OCRData.type == null)
			{
				OCRData.type = "";
			}
			
			if(OCRData.code == null)
			{
				OCRData.code = "";
			}
			
			if(OCRData.passportnr == null)
			{
				OCRData.passportnr = "";
			}
			
			if(OCRData.dateofbirth == null)
			{
				OCRData.dateofbirth = "";
			}
			
			if(OCRData.sex == null)
			{
				OCRData.sex = "";
			}
			
			if(OCRData.dateofexpiry == null)
			{
				OCRData.dateofexpiry = "";
			}
			
			if(OCRData.optionaldata1 == null)
			{
				OCRData.optionaldata1 = "";
			}
			
			if(OCRData.optionaldata2 == null)
			{
				OCRData.optionaldata2 = "";
			}
			
			if(OCRData.mrzline1 == null)
			{
				OCRData.mrzline1 = "";
			}
			
			if(OCRData.mrzline2 == null)
			{
				OCRData.mrzline2 = "";
			}
			
			if(OCRData.mrzline3 == null)
			{
				OCRData.mrzline3 = "";
			}
		}
	}
	
	public static class OnReceivedCommonOCR
	{
		public String Device = null;
		public OnReceivedOCR Data = null;
		
		public OnReceivedCommonOCR(String _device, OnReceivedOCR _data)
		{
			Device = _device;
			Data = _data;
		}
	}
	
	public static class OnReceivedPicture
	{
		public Bitmap Passport = null;
		public Bitmap Face = null;
		public ParseData.OCR.Data OCR = null;
				
		public OnReceivedPicture(int[] raw, OnReceivedOCR ocr)
		{
			// When the parser returns null, Passport, Face and OCR all stay null.
			ParseData.Picture.Data data = ParseData.Picture.ParseRawData(raw, ocr);
			
			Passport = null;
			Face = null;
			
			if(data != null)
			{
				Passport = data.Passport;
				Face = data.Face;
				// OCR is the object held by the parsed result's OnReceivedOCR, not a copy.
				OCR = data.OCR.OCRData;
			}
		}		
	}
	
	public static class OnReceivedCommonPicture
	{
		public String Device = null;
		public OnReceivedPicture Data = null;
		
		public OnReceivedCommonPicture(String _device, OnReceivedPicture _data)
		{
			Device = _device;
			Data = _data;
		}
	}
	
	public static class OnProgressChanged
	{
		public int Step = 0;
		public String StepInfo = "";
		
		public OnProgressChanged(int step, String stepInfo)
	    {
			Step = step;
			StepInfo = stepInfo;
	    }
	}
	
	public static class OnReceivedBarcode
	{
		public ParseData.Barcode.Data barcodeData = null;
		
		public OnReceivedBarcode(List<Integer> raw)
		{
			setup(ParseData.Barcode.ParseRawData(ListToArray(raw)));
		}
		
		public OnReceivedBarcode(ParseData.Barcode.Data d)
		{
			setup(d);
		}
		
		/**
		 * Unlike OCR, no defaults are filled in, so barcodeData is null whenever the parser
		 * returned null.
		 */
		private void setup(ParseData.Barcode.Data d)
		{
			barcodeData = d;
		}
	}
	
	public static class OnReceivedCommonBarcode
	{
		public String Device = null;
		public OnReceivedBarcode Data = null;
		
		public OnReceivedCommonBarcode(String _device, OnReceivedBarcode _data)
		{
			Device = _device;
			Data = _data;
		}
	}
	
	public static class OnScanProgress
	{
		public boolean Scanning = false;
		public String Message = "";
		
		public OnScanProgress(boolean scanning, String message)
		{
			Scanning = scanning;
			Message = message;
		}
	}
	
	public static class OnCommonScanProgress
	{
		public String Device = null;
		public OnScanProgress Data = null;
		
		public OnCommonScanProgress(String _device, OnScanProgress _data)
		{
			Device = _device;
			Data = _data;
		}
	}
	
	public static class OnReceivedTCO
	{
		public String Data = "";
		
		/**
		 * For example, {0x86, 'A', 0x0D, 0x0A, 0x96} yields "A\n\n", because CR and LF each become
		 * a newline. 0x86 and 0x96 are dropped wherever they appear, not only at the ends.
		 */
		public OnReceivedTCO(List<Integer> raw)
		{
			if (raw != null)
			{
				// Each Integer is unboxed here, so a null element throws NullPointerException.
				for(int i : raw)
				{
					// skip TCO header (0x86) and terminator (0x96)
					if(i != 0x86 && i != 0x96)
					{
						if (i == 0x0A || i == 0x0D)
						{
							Data += "\n";
						}
						else
						{
							// Only the low byte is kept, so values 0x80 to 0xFF become chars
							// 0x0080 to 0x00FF, e.g. 0xE4 gives 0x00E4.
							Data += (char) (i & 0xFF);
						}
					}
				}
			}			
		}
		
		public OnReceivedTCO(int[] raw)
		{
			if (raw != null)
			{
				for(int i : raw)
				{
					// skip TCO header (0x86) and terminator (0x96)
					if(i != 0x86 && i != 0x96)
					{
						if (i == 0x0A || i == 0x0D)
						{
							Data += "\n";
						}
						else
						{
							// The mask also drops bits above 0xFF, so 0x141 becomes 'A' (0x41).
							Data += (char) (i & 0xFF);
						}
					}
				}
			}
		}		
	}
	
	/**** Private Functions ****/
	private static int[] ListToArray(List<Integer> list)
	{
		// A null list, or a null element when unboxed, throws NullPointerException.
		int[] array = new int[list.size()];
		for (int i = 0; i < list.size(); i++)
		{
			array[i] = list.get(i); 
		}
		return array;
	}
}
