package com.daltavel.pktusb;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.media.FaceDetector;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Parsers for the frames that USB_Device collects from the PKT4000 and the Honeywell scanners.
 * Every parser takes the whole frame as collected, start and end markers included, with one byte
 * per int (0..255).
 */
public class ParseData
{
	private static final String TAG = "ParseData";

	/**
	 * AUX frames run 0x1E to 0x1F or 0x85 to 0x95; the data is what lies between the markers.
	 */
	public static class AUX
	{
		public static class Data
		{
			public int[] AUX_Data;
			public String AUX_String;
		}

		public static Data ParseRawData(int[] raw)
		{
			if (raw == null || raw.length < 2)
				return null;

			int end = raw.length - 1;
			if (!((raw[0] == 0x1E && raw[end] == 0x1F) || (raw[0] == 0x85 && raw[end] == 0x95)))
				return null;

			Data d = new Data();
			d.AUX_Data = new int[end - 1];
			System.arraycopy(raw, 1, d.AUX_Data, 0, end - 1);
			d.AUX_String = ToText(d.AUX_Data, 0, d.AUX_Data.length);
			return d;
		}
	}

	/**
	 * POS key frames follow the device's 0x8n .. 0x9n framing (key lock 0x84 .. 0x94, AUX 0x85 ..
	 * 0x95): 0x82, the key number, '1' when pressed or '0' when released, 0x92. Anything else gives
	 * PosKey 0, so callers can always read the result.
	 */
	public static class POSKEY
	{
		public int PosKey = 0;
		public boolean Status = false;

		public static class KEY extends POSKEY
		{
		}

		public static KEY GetPosKey(int[] raw)
		{
			KEY key = new KEY();
			if (raw != null && raw.length == 4 && raw[0] == 0x82 && raw[3] == 0x92)
			{
				key.PosKey = raw[1];
				key.Status = raw[2] == '1';
			}
			return key;
		}
	}

	/**
	 * MSR frames (0x0E .. 0x0F, 0x81 .. 0x93 or ARINC 0x02 0xAn .. 0x03 x x) carry the tracks with
	 * their ISO sentinels: track 1 '%' .. '?', track 2 ';' .. '?', track 3 ';' or '+' .. '?', each
	 * followed by its LRC character.
	 */
	public static class MSR
	{
		public static class Data
		{
			public String Track1;
			public String Track2;
			public String Track3;
		}

		/**
		 * @param sentinels keep the start and end sentinels of each track
		 * @param checksum keep the LRC character that follows each end sentinel
		 */
		public static Data ParseRawData(int[] raw, boolean sentinels, boolean checksum)
		{
			String text = FramePayload(raw);
			if (text == null)
				return null;

			Data d = new Data();
			int i = 0;
			while (i < text.length())
			{
				char start = text.charAt(i);
				int stop = text.indexOf('?', i + 1);
				if ((start != '%' && start != ';' && start != '+') || stop < 0)
				{
					i++;
					continue;
				}

				boolean hasLrc = stop + 1 < text.length() && IsLrc(text.charAt(stop + 1));
				String track = sentinels ? text.substring(i, stop + 1) : text.substring(i + 1, stop);
				if (checksum && hasLrc)
					track += text.charAt(stop + 1);

				if (start == '%' && d.Track1 == null)
					d.Track1 = track;
				else if (start == ';' && d.Track2 == null)
					d.Track2 = track;
				else if (d.Track3 == null)
					d.Track3 = track;

				i = stop + (hasLrc ? 2 : 1);
			}
			return d;
		}

		private static boolean IsLrc(char c)
		{
			return c != '%' && c != ';' && c != '+' && c != '\r' && c != '\n';
		}
	}

	/**
	 * OCR frames (0x1C 0x02 .. 0x03 0x1D, or ARINC 0x02 0xCn .. 0x03 x x) carry the machine readable
	 * zone, one line per CR or LF. The zone is read as ICAO 9303 TD1 (3 x 30), TD2 (2 x 36) or TD3
	 * (2 x 44).
	 */
	public static class OCR
	{
		public static class Data
		{
			public String surname;
			public String givenname;
			public String nationality;
			public String type;
			public String code;
			public String passportnr;
			public String dateofbirth;
			public String sex;
			public String dateofexpiry;
			public String optionaldata1;
			public String optionaldata2;
			public String mrzline1;
			public String mrzline2;
			public String mrzline3;
		}

		public static Data ParseRawData(int[] raw)
		{
			return ParseText(FramePayload(raw));
		}

		static Data ParseText(String text)
		{
			if (text == null)
				return null;

			List<String> lines = new ArrayList<String>();
			for (String line : text.split("[\r\n]+"))
			{
				line = line.trim();
				if (line.length() > 0)
					lines.add(line);
			}
			if (lines.isEmpty())
				return null;

			Data d = new Data();
			d.mrzline1 = lines.get(0);
			d.mrzline2 = lines.size() > 1 ? lines.get(1) : "";
			d.mrzline3 = lines.size() > 2 ? lines.get(2) : "";

			String l1 = d.mrzline1, l2 = d.mrzline2, l3 = d.mrzline3;
			if (lines.size() >= 3 && l1.length() == 30 && l2.length() == 30 && l3.length() == 30)
			{
				// TD1: document number on line 1, dates on line 2, names on line 3
				d.type = Field(l1, 0, 2);
				d.code = Field(l1, 2, 5);
				d.passportnr = Field(l1, 5, 14);
				d.optionaldata1 = Field(l1, 15, 30);
				d.dateofbirth = Field(l2, 0, 6);
				d.sex = Field(l2, 7, 8);
				d.dateofexpiry = Field(l2, 8, 14);
				d.nationality = Field(l2, 15, 18);
				d.optionaldata2 = Field(l2, 18, 29);
				Names(d, l3);
			}
			else if (lines.size() >= 2 && l1.length() == l2.length() && (l1.length() == 36 || l1.length() == 44))
			{
				// TD2 and TD3 share the layout up to the optional data
				int length = l1.length();
				d.type = Field(l1, 0, 2);
				d.code = Field(l1, 2, 5);
				Names(d, l1.substring(5));
				d.passportnr = Field(l2, 0, 9);
				d.nationality = Field(l2, 10, 13);
				d.dateofbirth = Field(l2, 13, 19);
				d.sex = Field(l2, 20, 21);
				d.dateofexpiry = Field(l2, 21, 27);
				d.optionaldata1 = Field(l2, 28, length == 44 ? 42 : 35);
			}
			return d;
		}

		private static void Names(Data d, String names)
		{
			int split = names.indexOf("<<");
			d.surname = Field(split < 0 ? names : names.substring(0, split), 0, -1);
			d.givenname = split < 0 ? "" : Field(names.substring(split + 2), 0, -1);
		}

		private static String Field(String line, int from, int to)
		{
			String s = to < 0 ? line.substring(from) : line.substring(from, to);
			return s.replace('<', ' ').trim().replaceAll(" +", " ");
		}
	}

	/**
	 * The document image: the JPEG bytes sent after the capture command. With face detection on, the
	 * first face found is cut out with a margin.
	 */
	public static class Picture
	{
		public static class Data
		{
			public Bitmap Passport;
			public Bitmap Face;
			public EventArguments.OnReceivedOCR OCR;
		}

		public static Data ParseRawData(int[] raw, EventArguments.OnReceivedOCR ocr)
		{
			if (raw == null || raw.length == 0)
				return null;

			byte[] jpeg = new byte[raw.length];
			for (int i = 0; i < raw.length; i++)
				jpeg[i] = (byte) raw[i];

			Bitmap passport = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
			if (passport == null)
				return null;

			Data d = new Data();
			d.Passport = passport;
			d.OCR = ocr != null ? ocr : new EventArguments.OnReceivedOCR((OCR.Data) null);
			if (PKTUSBAPI_Class.settings != null && PKTUSBAPI_Class.settings.FaceDetection)
				d.Face = FindFace(passport);
			return d;
		}

		private static Bitmap FindFace(Bitmap picture)
		{
			try
			{
				// FaceDetector wants RGB_565 and an even width
				int width = picture.getWidth() & ~1;
				Bitmap rgb = Bitmap.createBitmap(picture, 0, 0, width, picture.getHeight()).copy(Bitmap.Config.RGB_565, false);
				FaceDetector.Face[] faces = new FaceDetector.Face[1];
				if (new FaceDetector(width, rgb.getHeight(), 1).findFaces(rgb, faces) < 1)
					return null;

				PointF mid = new PointF();
				faces[0].getMidPoint(mid);
				int half = (int) (faces[0].eyesDistance() * 1.5f);
				int left = Math.max(0, (int) mid.x - half), top = Math.max(0, (int) mid.y - half);
				int right = Math.min(picture.getWidth(), (int) mid.x + half);
				int bottom = Math.min(picture.getHeight(), (int) mid.y + half * 4 / 3);
				return Bitmap.createBitmap(picture, left, top, right - left, bottom - top);
			}
			catch (Exception e)
			{
				Log.e(TAG, "FindFace(): " + e.toString());
				return null;
			}
		}
	}

	/**
	 * Barcode frames as the scanner is programmed (Constants.INTERN.InitScanner*): 0x1E 0x02, one
	 * character for the symbology, the data, 0x0D 0x03 0x1F. ARINC frames (0x02 0xBn .. 0x03 x x)
	 * carry the data alone.
	 */
	public static class Barcode
	{
		public static class Data
		{
			public String barcodetype;
			public String barcode;
		}

		public static Data ParseRawData(int[] raw)
		{
			if (raw == null || raw.length < 3)
				return null;

			Data d = new Data();
			if (raw[0] == 0x1E)
			{
				if (raw.length < 6 || raw[1] != 0x02)
					return null;
				int end = raw.length - 1;
				while (end > 3 && (raw[end - 1] == 0x1F || raw[end - 1] == 0x03 || raw[end - 1] == 0x0D))
					end--;
				d.barcodetype = Symbology((char) raw[2]);
				d.barcode = ToText(raw, 3, end - 3);
				return d;
			}

			String text = FramePayload(raw);
			if (text == null)
				return null;
			d.barcodetype = "ARINC";
			d.barcode = text;
			return d;
		}

		/** The prefix character programmed per Honeywell code id (PREBK2..1E02xx). */
		static String Symbology(char prefix)
		{
			switch (prefix)
			{
				case '1': return "Interleaved 2 of 5";
				case '2': return "IATA 2 of 5";
				case '3': return "Code 39";
				case '4': return "Data Matrix";
				case '5': return "Code 128";
				case '6': return "PDF417";
				case '7': return "QR Code";
				case '8': return "Aztec";
				case 'A': return "EAN-13";
				default: return "Unknown";
			}
		}
	}

	/**
	 * The payload of the Honeywell scanner packets, starting with the AIM identifier ("]" and the
	 * symbology character). A payload that reads as a machine readable zone is OCR, anything else a
	 * barcode.
	 */
	public static class Scanner
	{
		public static class Data
		{
			public ParseData.Barcode.Data Barcode;
			public ParseData.OCR.Data OCR;
		}

		public static Data ParseRawData(int[] raw)
		{
			if (raw == null || raw.length < 3 || raw[0] != ']')
				return null;

			String text = ToText(raw, 2, raw.length - 2);
			Data d = new Data();
			if (text.trim().matches("[A-Z0-9<]{30,44}([\r\n]+[A-Z0-9<]{30,44}){1,2}"))
			{
				d.OCR = ParseData.OCR.ParseText(text);
				return d;
			}

			d.Barcode = new ParseData.Barcode.Data();
			d.Barcode.barcodetype = AimSymbology((char) raw[1]);
			d.Barcode.barcode = text.replaceAll("[\r\n]+$", "");
			return d;
		}

		static String AimSymbology(char id)
		{
			switch (id)
			{
				case 'A': return "Code 39";
				case 'C': return "Code 128";
				case 'E': return "EAN-13";
				case 'I': return "Interleaved 2 of 5";
				case 'L': return "PDF417";
				case 'Q': return "QR Code";
				case 'R': return "IATA 2 of 5";
				case 'd': return "Data Matrix";
				case 'z': return "Aztec";
				default: return "Unknown";
			}
		}
	}

	/**** Private Functions ****/

	/**
	 * The text between a frame's markers: 0x0E .. 0x0F, 0x81 .. 0x93, 0x1C 0x02 .. 0x03 0x1D, or
	 * ARINC 0x02 type .. 0x03 (two trailing bytes may follow). Null for anything else.
	 */
	private static String FramePayload(int[] raw)
	{
		if (raw == null || raw.length < 2)
			return null;

		int from, to;
		if (raw[0] == 0x0E || raw[0] == 0x81)
		{
			from = 1;
			to = LastIndex(raw, raw[0] == 0x0E ? 0x0F : 0x93);
		}
		else if (raw[0] == 0x1C)
		{
			from = raw[1] == 0x02 ? 2 : 1;
			to = LastIndex(raw, 0x1D);
			if (to > from && raw[to - 1] == 0x03)
				to--;
		}
		else if (raw[0] == 0x02)
		{
			from = 2;
			to = LastIndex(raw, 0x03);
		}
		else
		{
			return null;
		}

		if (to < from)
			return null;
		return ToText(raw, from, to - from);
	}

	private static int LastIndex(int[] raw, int value)
	{
		for (int i = raw.length - 1; i > 0; i--)
		{
			if (raw[i] == value)
				return i;
		}
		return -1;
	}

	private static String ToText(int[] raw, int from, int length)
	{
		StringBuilder text = new StringBuilder();
		for (int i = from; i < from + length; i++)
			text.append((char) (raw[i] & 0xFF));
		return text.toString();
	}
}
