/*
 * Static helpers that convert between text, bytes and hexadecimal text, and share only the HEXES
 * digit table. Strings are encoded as UTF-8 bytes, and bytes are written as upper-case hex pairs
 * separated by spaces. Two hex characters are packed into one byte, and ints become lower-case hex
 * padded to two digits. hexToAscii decodes a hex string two characters at a time and drops each
 * pair the private filter rejects.
 */
package com.dalnovex.visitme.android.checkinterminal.apphelper;

import android.text.TextUtils;

import java.nio.charset.StandardCharsets;

public class DalnovexSmartConverter {
    private final static String HEXES = "0123456789ABCDEF";

    public static byte[] stringToByteArray(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public static String byteArrayToString(byte[] bytes){
        // Decodes with the platform default charset, not the UTF-8 that stringToByteArray encodes
        // with.
        return new String(bytes);
    }

    public static byte hexStringToByte(String hexString){
        // The first digit is shifted into the high nibble and the second is ORed below it: "7F"
        // gives 7<<4|15 = 127, and "FF" gives 255, which the byte cast wraps to -1. Characters
        // after the second are ignored.
        byte b = (byte) ((Character.digit(hexString.charAt(0), 16) << 4)
                | Character.digit(hexString.charAt(1), 16));

        return b;
    }

    public static String byteToHexString(byte b){
        // A zero byte gives an empty string, not "00 ". Any other byte gives one spaced pair, so
        // 0x0A gives "0A ".
        if(b == 0x0){
            return "";
        }else{
            return byteArrayToHexString(new byte[]{b});
        }
    }

    public static String byteArrayToHexString(byte[] raw) {
        if (raw != null) {
            final StringBuilder hex = new StringBuilder(2 * raw.length);
            for (final byte b : raw) {
                // The masks act on the int-promoted byte, so negative bytes still index 0..15:
                // (byte)0xC3 gives "C3 ". Every pair gets a trailing space, so {0x1A, 0x2B} gives
                // "1A 2B ".
                hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F))).append(" ");
            }
            return hex.toString();
        }else{
            return "";
        }
    }

    public static String interStringToHex(int i){
        String intHex = Integer.toHexString(i);

        // Pads only up to two digits and keeps lower case. 5 gives "05", 255 gives "ff" and 4096
        // gives "1000"; -1 gives the eight-digit "ffffffff".
        if (intHex.length() == 1){
            intHex = "0" + intHex;
        }

        return intHex;
    }

    public static int hexStringToDec(String hexString) {
        return Integer.parseInt(hexString.toLowerCase(), 16);
    }

    public static String hexToAscii(String hexStr) {
        StringBuilder output = new StringBuilder("");

        // Reads two characters per step, so the input must have even length; an odd final
        // character makes substring throw.
        for (int i = 0; i < hexStr.length(); i += 2) {
            String str = hexToAsciiSkipNonLetters(hexStr.substring(i, i + 2));

            if (!TextUtils.isEmpty(str)){
                output.append((char) Integer.parseInt(str, 16));
            }
        }

        return output.toString();
    }

    // Keeps only hex codes of ASCII digits and letters; anything else becomes "".
    private static String hexToAsciiSkipNonLetters(String str) {
        str = str.toUpperCase();

        if (str.equals("30")|| str.equals("31") ||str.equals("32") ||str.equals("33") ||str.equals("34") ||str.equals("35")
                ||str.equals("36") ||str.equals("37") ||str.equals("38") ||str.equals("39") ||str.equals("41") ||str.equals("42")
                ||str.equals("43") ||str.equals("44") ||str.equals("45") ||str.equals("46") ||str.equals("47") ||str.equals("48")
                ||str.equals("49") ||str.equals("4A") ||str.equals("4B") ||str.equals("4C") ||str.equals("4D") ||str.equals("4E")
                ||str.equals("4F") ||str.equals("50") ||str.equals("51") ||str.equals("52") ||str.equals("53") ||str.equals("54")
                ||str.equals("55") ||str.equals("56") ||str.equals("57") ||str.equals("58") ||str.equals("59") ||str.equals("5A")
                ||str.equals("61") ||str.equals("62") ||str.equals("63") ||str.equals("64") ||str.equals("65") ||str.equals("66")
                ||str.equals("67") ||str.equals("68") ||str.equals("69") ||str.equals("6A") ||str.equals("6B") ||str.equals("6C")
                ||str.equals("6D") ||str.equals("6E") ||str.equals("6F") ||str.equals("70") ||str.equals("71") ||str.equals("72")
                ||str.equals("73") ||str.equals("74") ||str.equals("75") ||str.equals("76") ||str.equals("77") ||str.equals("78")
                ||str.equals("79") ||str.equals("7A")){
            return str;
        }else{
            return "";
        }
    }
}
