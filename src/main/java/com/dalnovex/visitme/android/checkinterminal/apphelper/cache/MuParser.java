/*
 * Parses line-based identity-document text into a shared static map of three-letter element IDs to
 * values, then serves name fields from that map. The constructor runs decodeIt at once, so a new
 * instance replaces whatever any earlier instance parsed, and the getters on every instance read
 * that same map. decodeIt splits the input into lines, cuts the header line down to its trailing
 * field, and keeps a line only when its first three characters are a listed ID. The name getters
 * return an empty string when their ID is absent.
 */
package com.dalnovex.visitme.android.checkinterminal.apphelper.cache;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class MuParser {
    /**
     * Static, so all instances share one map. Each parse clears it first, so a key absent from a
     * later parse is not kept.
     */
    static HashMap<String, String> myData = new HashMap<>();

    private final String Customer_Given_Name = "DCT";
    private final String Name_Suffix = "DCU";
    private final String Street_Address_1 = "DAG";
    private final String City = "DAI";
    private final String Jurisdction_Code = "DAJ";
    private final String Postal_Code = "DAK";
    private final String Country_Identification = "DCG";
    private final String Customer_Id_Number = "DAQ";
    private final String Class = "DCA";
    private final String Restrictions = "DCB";
    private final String Endorsements = "DCD";
    private final String Document_Discriminator = "DCF";
    private final String Vehicle_Code = "DCH";
    private final String Expiration_Date = "DBA";
    private final String Date_Of_Birth = "DBB";
    private final String Sex = "DBC";
    private final String Issue_Date = "DBD";
    private final String Height = "DAU";
    private final String Weight = "DCE";
    private final String Eye_Color = "DAY";
    private final String Control_Number = "ZWA";
    private final String WA_SPECIFIC_ENDORSMENT = "ZWB";
    private final String Transaction_Types = "ZWC";
    private final String Under_18_Until = "ZWD";
    private final String Under_21_Until = "ZWE";
    private final String Revision_Date = "ZWF";
    private final String Customer_Family_Name = "DCS";
    private final String Customer_First_Name = "DAC";
    private final String Customer_Middle_Name = "DAD";
    private final String Street_Address_2 = "DAH";
    private final String Street_Address_1_optional = "DAL";
    private final String Street_Address_2_optional = "DAM";

    private String dataString;

    /**
     * Accepted IDs for decodeIt: a line whose first three characters are not in this list is
     * dropped. It holds every ID constant declared above.
     */
    private ArrayList<String> allKeys = new ArrayList<String>()
    {{
        add(Customer_Family_Name);
        add(Customer_Given_Name);
        add(Name_Suffix);
        add(Street_Address_1);
        add(City);
        add(Jurisdction_Code);
        add(Postal_Code);
        add(Country_Identification);
        add(Customer_Id_Number);
        add(Class);
        add(Restrictions);
        add(Endorsements);
        add(Document_Discriminator);
        add(Vehicle_Code);
        add(Expiration_Date);
        add(Date_Of_Birth);
        add(Sex);
        add(Issue_Date);
        add(Height);
        add(Weight);
        add(Eye_Color);
        add(Control_Number);
        add(WA_SPECIFIC_ENDORSMENT);
        add(Transaction_Types);
        add(Under_18_Until);
        add(Under_21_Until);
        add(Revision_Date);
        add(Customer_First_Name);
        add(Customer_Middle_Name);
        add(Street_Address_2);
        add(Street_Address_1_optional);
        add(Street_Address_2_optional);
    }};

    public MuParser(String s) {
        dataString = s;
        decodeIt(dataString);

    }

    public void decodeIt(String s) {

        myData.clear();

        // Accepts both LF and CRLF line ends; a lone CR is not a separator, so text joined only by
        // CRs stays one line.
        String[] lines = s.split("\\r?\\n");

        for(int i=0; i<lines.length; i++) {

            String line = lines[i];

            // the header line carries the first field after the last "DL"
            if (line.contains("ANSI")) {
                // For the line "ANSI 6DL00DLDCSX" this gives "DL00DLDCSX", the split yields "",
                // "00" and "DCSX", and the line becomes "DCSX", which then stores X under DCS.
                line = line.substring(line.indexOf("DL"));
                String[] spl = line.split("DL");
                if (spl.length > 1) {
                    line = spl[spl.length - 1];
                }
            }

            // A line needs at least one character after its ID; a bare three-character ID line is
            // skipped, so that ID stays absent.
            if(line.length() > 3){
                String id = line.substring(0, 3);
                String value = line.substring(3);
                if (allKeys.contains(id)) {
                    // "None" in any letter case is not stored, so that ID stays absent.
                    if(!value.equalsIgnoreCase("None")) {
                        // allKeys.get(allKeys.indexOf(id)) equals id, so the value is stored under
                        // the ID as read; a later line with the same ID overwrites the earlier
                        // value.
                        myData.put(allKeys.get(allKeys.indexOf(id)), (value));
                    }
                }
            }

            Log.e("RESULT ", "<<>>"+lines[i]);
        }

    }

    /**
     * Returns the DCS value untrimmed, the same field that getLastName returns trimmed.
     */
    public String getGivenName() {
        if (myData.containsKey(Customer_Family_Name)) {
            try {
                return (myData.get(Customer_Family_Name));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return "";
    }

    public String getFirstName() {
        if (myData.containsKey(Customer_First_Name)) {
            // Stored values come from substring and are never null, so trim is safe here;
            // surrounding spaces are removed, inner ones kept.
            return myData.get(Customer_First_Name).trim();
        }

        return "";
    }

    public String getLastName() {
        if (myData.containsKey(Customer_Family_Name)) {
            return myData.get(Customer_Family_Name).trim();
        }

        return "";
    }

    public String getMiddleName() {
        if (myData.containsKey(Customer_Middle_Name)) {
            return myData.get(Customer_Middle_Name).trim();
        }

        return "";
    }

}
