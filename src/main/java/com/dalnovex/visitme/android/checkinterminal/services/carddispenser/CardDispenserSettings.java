/*
 * Holds the card reader and dispenser configuration, and converts it to and from a flat JSON
 * object whose keys are the same in both directions, so toJSONObject output can be passed back to
 * the String constructor. Each of the three constructors first assigns the same built-in defaults,
 * and then overrides them from nothing, from JSON, or from explicit arguments. The static methods
 * build the key/label lists shown in selection spinners, and their keys are the values the
 * matching fields store.
 */
package com.dalnovex.visitme.android.checkinterminal.services.carddispenser;

import android.text.TextUtils;

import com.dalnovex.visitme.android.checkinterminal.apphelper.MifareClassic;
import com.dalnovex.visitme.android.checkinterminal.models.SpinnerElement;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CardDispenserSettings {

    private boolean active = false;
    private Integer cardCount = 0;
    /**
     * No unit is visible here. The default 5 is repeated in every constructor and as the fallback
     * for a missing "access_system_wait_time" key.
     */
    private Integer accessSystemWaitTime = 5;
    private String cardReaderType;
    private String sector;
    private String readFormat;
    private boolean cardProcessorActive = false;
    private String cardProcessor = "";
    private String serialNumber = "";
    private String webSocketIp = "";
    private String authType = "";


    /**
     * These are the values that cardReaderType holds and that are written under the JSON key
     * "card_type". getCardReaderTypes offers exactly these four.
     */
    public static final String CARD_READER_TYPE_card_dispenser_mifare_1k = "mifare_1k";
    public static final String CARD_READER_TYPE_rf_ideas_keystroke = "rf_ideas_keystroke";
    public static final String CARD_READER_TYPE_web_socket = "web_socket";
    public static final String CARD_READER_TYPE_web_socket_external = "web_socket_external";


    /**
     * These defaults are static and not final, so reassigning one at runtime changes what later
     * constructors assign and what getReadFormat falls back to.
     */
    public static String defaultCardReaderType = CARD_READER_TYPE_card_dispenser_mifare_1k;
    public static String defaultReadFormat = "hex";//hex,ascii,oct
    public static String defaultAuthType = "email_password";

    /**
     * The field initializers already hold these values, and the constructor sets them again.
     */
    public CardDispenserSettings() {
        active = false;
        cardCount = 0;
        accessSystemWaitTime = 5;
        cardReaderType = defaultCardReaderType;
        sector = "0";
        readFormat = defaultReadFormat;
        cardProcessorActive = false;
        cardProcessor = "";
        serialNumber = "";
        webSocketIp = "";
        authType = "";
    }

    /**
     * Each known key is read when present and replaced by a default when absent, so a JSON like
     * {"active":true} yields active=true with every other field at its default. The JSON input is
     * not checked against the allowed reader types or read formats.
     */
    public CardDispenserSettings(String settingsJSON) {
        active = false;
        cardCount = 0;
        accessSystemWaitTime = 5;
        cardReaderType = defaultCardReaderType;
        sector = "0";
        readFormat = defaultReadFormat;
        cardProcessorActive = false;
        cardProcessor = "";
        serialNumber = "";
        webSocketIp = "";
        authType = "";
        // A null or empty string keeps the defaults. Here authType stays "", whereas non-empty
        // JSON without "auth_type" gets defaultAuthType. The two paths differ on purpose of this
        // check and callers may see either.
        if (TextUtils.isEmpty(settingsJSON)) {
            this.active = false;
            this.cardCount = 0;
            this.accessSystemWaitTime = 5;
            this.cardReaderType = defaultCardReaderType;
            this.sector = "0";
            this.readFormat = defaultReadFormat;
            this.cardProcessorActive = false;
            this.cardProcessor = "";
            this.serialNumber = "";
            this.webSocketIp = "";
            this.authType = "";
        } else {
            // A parse error, or a value of the wrong type, throws at that key. The fields set
            // before it keep their parsed values, the later ones keep the defaults, and the
            // exception is only printed, so the object is still built.
            try {
                JSONObject data = new JSONObject(settingsJSON);
                if (data.has("active")) {
                    this.setActive(data.getBoolean("active"));
                } else {
                    this.setActive(false);
                }
                if (data.has("card_count")) {
                    this.setCardCount(data.getInt("card_count"));
                } else {
                    this.setCardCount(0);
                }
                if (data.has("access_system_wait_time")) {
                    this.setAccessSystemWaitTime(data.getInt("access_system_wait_time"));
                } else {
                    this.setAccessSystemWaitTime(5);
                }
                if (data.has("card_type")) {
                    this.setCardReaderType(data.getString("card_type"));
                } else {
                    this.setCardReaderType(defaultCardReaderType);
                }
                if (data.has("sector")) {
                    this.setSector(data.getString("sector"));
                } else {
                    this.setSector("0");
                }
                if (data.has("read_format")) {
                    this.setReadFormat(data.getString("read_format"));
                } else {
                    this.setReadFormat(defaultReadFormat);
                }
                if (data.has("card_processor_active")) {
                    this.setCardProcessorActive(data.getBoolean("card_processor_active"));
                } else {
                    this.setCardProcessorActive(false);
                }
                if (data.has("card_processor")) {
                    this.setCardProcessor(data.getString("card_processor"));
                } else {
                    this.setCardProcessor("");
                }
                if (data.has("serial_number")) {
                    this.setSerialNumber(data.getString("serial_number"));
                } else {
                    this.setSerialNumber("");
                }
                if (data.has("websocket_ip")) {
                    this.setWebSocketIp(data.getString("websocket_ip"));
                } else {
                    this.setWebSocketIp("");
                }
                if (data.has("auth_type")) {
                    this.setAuthType(data.getString("auth_type"));
                } else {
                    this.setAuthType(defaultAuthType);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The defaults are assigned and then overwritten by every argument, so the arguments always
     * win, including null Integer or String values.
     */
    public CardDispenserSettings(boolean active, Integer cardCount, Integer accessSystemWaitTime, String cardReaderType, String sector, String readFormat, boolean cardProcessorActive, String cardProcessor, String serialNumber, String webSocketIp, String authType) {
        this.active = false;
        this.cardCount = 0;
        this.accessSystemWaitTime = 5;
        this.cardReaderType = defaultCardReaderType;
        this.sector = "0";
        this.readFormat = defaultReadFormat;
        this.cardProcessorActive = false;
        this.cardProcessor = "";
        this.serialNumber = "";
        this.webSocketIp = "";
        this.authType = "";
        this.active = active;
        this.cardCount = cardCount;
        this.accessSystemWaitTime = accessSystemWaitTime;
        this.cardReaderType = cardReaderType;
        this.sector = sector;
        this.readFormat = readFormat;
        this.cardProcessorActive = cardProcessorActive;
        this.cardProcessor = cardProcessor;
        this.serialNumber = serialNumber;
        this.webSocketIp = webSocketIp;
        this.authType = authType;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Integer getCardCount() {
        return cardCount;
    }

    public void setCardCount(Integer cardCount) {
        this.cardCount = cardCount;
    }

    public Integer getAccessSystemWaitTime() {
        return accessSystemWaitTime;
    }

    public void setAccessSystemWaitTime(Integer accessSystemWaitTime) {
        this.accessSystemWaitTime = accessSystemWaitTime;
    }

    public String getCardReaderType() {
        return cardReaderType;
    }

    public void setCardReaderType(String cardReaderType) {
        this.cardReaderType = cardReaderType;
    }

    public String getSector() {
        return sector;
    }

    public void setSector(String sector) {
        this.sector = sector;
    }

    /**
     * When readFormat is null or "", this falls back to the current defaultReadFormat. The field
     * itself is unchanged, and toJSONObject still writes the raw value.
     */
    public String getReadFormat() {
        if (!TextUtils.isEmpty(this.readFormat)) {
            return this.readFormat;
        }
        return defaultReadFormat;
    }

    public void setReadFormat(String readFormat) {
        this.readFormat = readFormat;
    }

    public boolean isCardProcessorActive() {
        return cardProcessorActive;
    }

    public void setCardProcessorActive(boolean cardProcessorActive) {
        this.cardProcessorActive = cardProcessorActive;
    }

    public String getCardProcessor() {
        return cardProcessor;
    }

    public void setCardProcessor(String cardProcessor) {
        this.cardProcessor = cardProcessor;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getWebSocketIp() {
        return webSocketIp;
    }

    public void setWebSocketIp(String webSocketIp) {
        this.webSocketIp = webSocketIp;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    /**
     * The keys here mirror the ones read by the JSON constructor. A put only throws JSONException
     * for a null key or a non-finite number, neither of which can occur here, so the catch exists
     * only to satisfy the checked exception.
     */
    public JSONObject toJSONObject() {
        JSONObject data = new JSONObject();
        try {
            data.put("active", this.active);
            data.put("card_count", this.cardCount);
            data.put("access_system_wait_time", this.accessSystemWaitTime);
            data.put("card_type", this.cardReaderType);
            data.put("sector", this.sector);
            data.put("read_format", this.readFormat);
            data.put("card_processor_active", this.cardProcessorActive);
            data.put("card_processor", this.cardProcessor);
            data.put("serial_number", this.serialNumber);
            data.put("websocket_ip", this.webSocketIp);
            data.put("auth_type", this.authType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }


    /**
     * The first argument of each SpinnerElement is the stored value, and the second is the label
     * shown to the user.
     */
    public static ArrayList<SpinnerElement> getAuthenticationTypes() {
        ArrayList<SpinnerElement> result = new ArrayList<>();

        result.add(new SpinnerElement("email_password", "Email and password"));
        result.add(new SpinnerElement("tmp_password", "Tmp password"));

        return result;
    }

    public static ArrayList<SpinnerElement> getCardReaderTypes() {
        ArrayList<SpinnerElement> result = new ArrayList<>();
        // The first entry uses defaultCardReaderType rather than the mifare constant, so its key
        // follows any runtime change to that static field.
        result.add(new SpinnerElement(defaultCardReaderType, "Mifare 1k - dispenser"));
        result.add(new SpinnerElement(CardDispenserSettings.CARD_READER_TYPE_rf_ideas_keystroke, "Dalnovex K reader"));
        result.add(new SpinnerElement(CardDispenserSettings.CARD_READER_TYPE_web_socket, "WebSocket Internal Reader"));
        result.add(new SpinnerElement(CardDispenserSettings.CARD_READER_TYPE_web_socket_external, "WebSocket External Reader"));
        return result;
    }

    /**
     * These keys are the values readFormat accepts, and "hex" matches defaultReadFormat.
     */
    public static ArrayList<SpinnerElement> getReadFormats() {
        ArrayList<SpinnerElement> result = new ArrayList<>();
        result.add(new SpinnerElement("hex", "HEX"));
        result.add(new SpinnerElement("ascii", "ASCII"));
        result.add(new SpinnerElement("oct", "OCTAL"));
        return result;
    }

    /**
     * readerType is not used: every call returns the 1K sector list, and the freshly created list
     * is discarded in favour of it.
     */
    public static ArrayList<SpinnerElement> getMifareSectorList(String readerType) {
        ArrayList<SpinnerElement> result = new ArrayList<>();
        result = MifareClassic.getMifare1KSectorList();
        return result;
    }

}
