package com.dalnovex.visitme.android.checkinterminal.apphelper;

import android.text.Html;
import android.text.TextUtils;

public class StringHelper {

    /**
     * Null or empty input gives null. Spaces and hyphens act as separators, and every later part
     * is capitalised: "foo bar-baz" gives "fooBarBaz".
     */
    public static String toCamelCase(final String init) {
        if (TextUtils.isEmpty(init)) {
            return null;
        }

        String ret = init.trim().replaceAll(" ", "_").replaceAll("-", "_");

        final StringBuilder result = new StringBuilder();
        String[] split = ret.split("_");

        // A one-character input comes back unchanged.
        if (ret.length() == 1){
            return split[0];
        }else{
            if (ret.charAt(0) == '_'){
                result.append(Character.toString(split[0].charAt(0)).toUpperCase()).append(split[0].substring(1));
            }else {
                result.append(split[0]);
            }
        }

        for (int i = 1; i < split.length; i++) {
            result.append(Character.toString(split[i].charAt(0)).toUpperCase()).append(split[i].substring(1));
        }

        return result.toString();
    }

    public static String toCamelCaseFirstUpperCase(final String init) {
        if (TextUtils.isEmpty(init)) {
            return null;
        }

        String ret = init.trim().replaceAll(" ", "_").replaceAll("-", "_");

        // The first character is upper-cased before camel-casing: "foo bar" gives "FooBar".
        return toCamelCase(ret.substring(0, 1).toUpperCase() + ret.substring(1));
    }

    public static String htmlToSting(final String theString) {
        String theNewString = theString;

        // Any <br>, <br/> or <BR /> becomes the system line separator first. fromHtml then strips
        // the remaining tags and decodes entities.
        theNewString = theNewString.replaceAll("(?i)<br */?>", System.lineSeparator());

        theNewString = Html.fromHtml(theNewString).toString();

        return theNewString;
    }
}
