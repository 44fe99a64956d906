/*
 * Static helpers around card dispensers. A factory picks the dispenser class for a type, and a
 * CRC-16 checksum matches the one in CardDispenser350N. Other helpers convert a hex card value to
 * ASCII, decimal, binary or octal text, and print bytes as hex. An optional JavaScript card
 * processor from the settings can rewrite a card number. The methods share no state and work only
 * on their arguments.
 */
package com.dalnovex.visitme.android.checkinterminal.services.carddispenser;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;

import java.io.StringWriter;
import java.io.Writer;
import java.math.BigInteger;

import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.commons.lang3.StringUtils;

public class CardDispenserFactory {

    public static final int VendorID = 9176;
    public static final int ProductID = 1425;

    /**
     * Returns null for a null type and for any type without a case below.
     */
    public static CardDispenser getCardDispenser(CardDispenserType type, Context context, CardDispenserSettings settings) {

        CardDispenser dispenser = null;

        if (type == null) {
            return null;
        }

        switch (type) {
            case CardDispenser310N:
                dispenser = new CardDispenser310N(context, settings);
                break;
            case CardDispenser350N:
                dispenser = new CardDispenser350N(context, settings);
                break;
            default:
                break;
        }

        return dispenser;
    }

    /**
     * calc_crc over the first len bytes, starting from 0. The value can carry bits above 16, so
     * callers must keep only the low 16.
     */
    public static int GetCRC(byte[] stream, int len) {
        int i;
        int crc;

        crc = 0;

        for (i = 0; i < len; i++) {
            crc = calc_crc(crc, stream[i]);

        }
        return crc;
    }

    /**
     * cardValue must be hex. "ascii" needs an even length or substring throws, and non-hex digits
     * make parseInt or BigInteger throw NumberFormatException. Unknown formats return the input
     * unchanged.
     */
    public static String convertValueTo(String cardValue, String readFormat) {

        if (TextUtils.isEmpty(readFormat))
            readFormat = CardDispenserSettings.defaultReadFormat;

        switch (readFormat) {
            case "ascii":
                StringBuilder output = new StringBuilder();
                // Each pair of hex digits becomes one char: "4142" gives "AB".
                for (int i = 0; i < cardValue.length(); i += 2) {
                    String str = cardValue.substring(i, i + 2);
                    output.append((char) Integer.parseInt(str, 16));
                }
                return output.toString();
            case "dec":
                // BigInteger drops leading zeros: "00FF" gives "255" here, "11111111" as binary
                // and "377" as octal.
                return hexToDecimal(cardValue);
            case "bin":
                return hexToBinary(cardValue);
            case "oct":
                return hexToOctal(cardValue);

            default:
                break;
        }

        return cardValue;
    }

    public static String hexToBinary(String hex) {
        BigInteger myBig = new BigInteger(hex, 16);
        return myBig.toString(2);
    }

    public static String hexToOctal(String hex) {
        BigInteger myBig = new BigInteger(hex, 16);
        return myBig.toString(8);
    }

    public static String hexToDecimal(String hex) {
        BigInteger myBig = new BigInteger(hex, 16);
        return myBig.toString(10);
    }

    /**
     * Zero maps straight to "00 ", the same text the array form gives; 0x3A gives "3A ".
     */
    public static String getHex(byte var) {
        return (var != 0) ? CardDispenserFactory.getHex(new byte[]{var}) : "00 ";
    }

    private static final String HEXES = "0123456789ABCDEF";

    /**
     * Each byte becomes two upper-case hex digits and a space, trailing space included: {0x01,
     * (byte) 0xAB} gives "01 AB ". The masks keep negative bytes in range.
     */
    public static String getHex(byte[] raw) {
        if (raw == null) {
            return "";
        }

        final StringBuilder hex = new StringBuilder(2 * raw.length);

        for (final byte b : raw) {
            hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F))).append(" ");
        }
        return hex.toString();
    }

    /**
     * Returns code unchanged when the processor is off or when code or script is blank. Otherwise
     * the script becomes the body of a function fun1(cardNumber) run in the Rhino engine, and its
     * return value is turned into text with String.valueOf. Script errors or a missing function
     * are logged and give "".
     */
    public static String parseDynamicJavascript(String code, CardDispenserSettings settings) {

        String result = "";

        try {
            if (settings.isCardProcessorActive()) {
                String script = settings.getCardProcessor();

                if (StringUtils.isNotBlank(code) && StringUtils.isNotBlank(script)) {
                    ScriptEngine js = new ScriptEngineManager().getEngineByName("rhino");
                    ScriptContext scriptCtx = js.getContext();
                    Writer writer = new StringWriter();
                    // Output printed by the script goes to this StringWriter, which nothing reads
                    // afterwards.
                    scriptCtx.setWriter(writer);

                    String funTxt = " var fun1 = function(cardNumber) {\n"+script+"};";
                    Log.d("", funTxt);
                    js.eval(funTxt);
                    Invocable inv = (Invocable) js;
                    result = String.valueOf(inv.invokeFunction("fun1", code));
                    Log.d("", result);
                } else {
                    return code;
                }
            } else {
                return code;
            }
        } catch (ScriptException e) {
            ApplicationSingelton.getInstance().logException(e);
        } catch (NoSuchMethodException e) {
            ApplicationSingelton.getInstance().logException(e);
        }

        return result;
    }

    /**
     * One CRC-16 step, polynomial 0x1021, MSB first, with no 16-bit mask. calc_crc(0, 0x01)
     * returns 0x1021, because the single set bit reaches bit 15 only in the eighth round.
     */
    public static int calc_crc(int crc, int data_) {
        int i;
        int data;

        data = (int)data_;
        data <<= 8;
        for(i=8 ; i>0 ; i--)
        {
            if( ((data ^ crc) & 0x8000) > 0 ) {
                crc=( (crc << 1)^0x1021 );
            } else {
                crc<<=1;
            }
            data <<= 1;
        }
        return crc;
    }
}
