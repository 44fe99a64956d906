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
        String[] split = ret.split("_", -1);

        // An empty or one-character input comes back as its only part.
        if (ret.length() <= 1){
            return split[0];
        }else{
            if (ret.charAt(0) == '_'){
                result.append(capitalize(split[0]));
            }else {
                result.append(split[0]);
            }
        }

        for (int i = 1; i < split.length; i++) {
            result.append(capitalize(split[i]));
        }

        return result.toString();
    }

    private static String capitalize(final String part) {
        if (part.isEmpty()) {
            return part;
        }
        return Character.toString(part.charAt(0)).toUpperCase() + part.substring(1);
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

        // Any <br>, <br/> or <BR /> is normalised to <br> first. fromHtml then turns it into a line
        // break, strips the remaining tags and decodes entities; breaks become the system line separator.
        theNewString = theNewString.replaceAll("(?i)<br */?>", "<br>");

        theNewString = Html.fromHtml(theNewString).toString();

        theNewString = theNewString.replace("\n", System.lineSeparator());

        return theNewString;
    }
}
