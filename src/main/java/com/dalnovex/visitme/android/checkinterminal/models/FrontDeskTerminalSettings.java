/*
 * FrontDeskTerminalSettings holds a terminal's options: feature flags, extra fields, visitor
 * types, logo and background images, colors, font and sub-location ids. The JSON constructor
 * parses nested arrays into EntityField and VisitorType objects and applies its own defaults for
 * missing keys. Several getters instead supply fallbacks at read time: a single default visitor
 * type, a main color, a true pre-checked-in status and a font file mapping.
 */
package com.dalnovex.visitme.android.checkinterminal.models;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FrontDeskTerminalSettings {
    private Boolean terminalQuickCode = false;

    private Boolean terminalCheckOutVisitor = false;

    /**
     * Neither constructor sets this field, so it stays null until setVisitorPreCheckedInStatus is
     * called.
     */
    private Boolean visitorPreCheckedInStatus = null;

    private List<EntityField> additionalTerminalFields;

    private List<VisitorType> visitorTypes;
    private Integer logoAttachmentId = 0;
    private String logoFileName = "";
    private Integer backgroundImageAttachmentId = 0;
    private String backgroundImageFileName = "";
    private Integer backgroundImageHomeAttachmentId = 0;
    private String backgroundImageHomeFileName = "";
    private List<Integer> subLocations;
    private String mainColor = "#007aff";
    private String backgroundColor = "#2E2E2E";
    private String fontColor = "#ffffff";
    private String font = "default";

    public FrontDeskTerminalSettings() {
    }

    /**
     * Keys are read in order, and a JSONException stops the rest. For example, a visitorTypes
     * element that is not a JSON object leaves visitorTypes and subLocations null and every image
     * field, color and font at its initializer, while earlier values remain. terminalQuickCode and
     * visitorPreCheckedInStatus are never read here.
     */
    public FrontDeskTerminalSettings(JSONObject jsonObject) {
        try {
            if (jsonObject.has("terminalCheckOutVisitor")) {
                setTerminalCheckOutVisitor(jsonObject.getBoolean("terminalCheckOutVisitor"));
            } else {
                setTerminalCheckOutVisitor(false);
            }

            // The list is assigned whether or not the key exists, so additionalTerminalFields is
            // non-null after this step, though possibly empty. EntityField.fromJson returns null
            // for an entry it cannot read, and that null is added as is.
            List<EntityField> fields = new ArrayList<>();
            if (jsonObject.has("additionalTerminalFields")) {
                JSONArray array = jsonObject.getJSONArray("additionalTerminalFields");
                for (int i = 0; i < array.length(); i++) {
                    fields.add(EntityField.fromJson(array.getJSONObject(i)));
                }
                setAdditionalTerminalFields(fields);
            } else {
                setAdditionalTerminalFields(fields);
            }
            // An empty list stored here is later replaced by getVisitorTypes with a single default
            // type.
            List<VisitorType> visitorTypes = new ArrayList<>();
            if (jsonObject.has("visitorTypes")) {
                JSONArray array = jsonObject.getJSONArray("visitorTypes");
                for (int i = 0; i < array.length(); i++) {
                    visitorTypes.add(VisitorType.fromJson(array.getJSONObject(i)));
                }
                setVisitorTypes(visitorTypes);
            } else {
                setVisitorTypes(visitorTypes);
            }

            if (jsonObject.has("logoAttachmentId")) {
                setLogoAttachmentId(jsonObject.getInt("logoAttachmentId"));
            }
            if (jsonObject.has("logoFileName")) {
                setLogoFileName(jsonObject.getString("logoFileName"));
            }
            if (jsonObject.has("backgroundImageAttachmentId")) {
                setBackgroundImageAttachmentId(jsonObject.getInt("backgroundImageAttachmentId"));
            }
            if (jsonObject.has("backgroundImageFileName")) {
                setBackgroundImageFileName(jsonObject.getString("backgroundImageFileName"));
            }
            if (jsonObject.has("backgroundImageHomeAttachmentId")) {
                setBackgroundImageHomeAttachmentId(jsonObject.getInt("backgroundImageHomeAttachmentId"));
            }
            if (jsonObject.has("backgroundImageHomeFileName")) {
                setBackgroundImageHomeFileName(jsonObject.getString("backgroundImageHomeFileName"));
            }
            if (jsonObject.has("mainColor")) {
                setMainColor(jsonObject.getString("mainColor"));
            }
            // Missing color keys fall back to values that differ from the field initializers. A
            // JSON object without colors gives background "#ffffff" and font color "#000000",
            // while the no-arg constructor keeps "#2E2E2E" and "#ffffff".
            if (jsonObject.has("backgroundColor")) {
                setBackgroundColor(jsonObject.getString("backgroundColor"));
            } else {
                setBackgroundColor("#ffffff");
            }
            if (jsonObject.has("fontColor")) {
                setFontColor(jsonObject.getString("fontColor"));
            } else {
                setFontColor("#000000");
            }
            // When "font" is missing, the stored value matches none of getFont's cases, so getFont
            // returns null.
            if (jsonObject.has("font")) {
                setFont(jsonObject.getString("font"));
            } else {
                setFont("efault");
            }
            // Without this key subLocations stays null, not empty. Each element must be an object
            // with an integer "entityId", and only that id is kept, so
            // [{"entityId":4},{"entityId":9}] becomes [4, 9].
            if (jsonObject.has("subLocations")) {
                JSONArray subsarray = jsonObject.getJSONArray("subLocations");
                List<Integer> subsArrayList = new ArrayList<>();
                for (int i = 0; i < subsarray.length(); i++) {
                    subsArrayList.add(subsarray.getJSONObject(i).getInt("entityId"));
                }
                setSubLocations(subsArrayList);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public Boolean getTerminalQuickCode() {
        return terminalQuickCode;
    }

    public void setTerminalQuickCode(Boolean terminalQuickCode) {
        this.terminalQuickCode = terminalQuickCode;
    }

    public Boolean getTerminalCheckOutVisitor() {
        return terminalCheckOutVisitor;
    }

    public void setTerminalCheckOutVisitor(Boolean terminalCheckOutVisitor) {
        this.terminalCheckOutVisitor = terminalCheckOutVisitor;
    }

    /**
     * A null value, which is how both constructors leave it, reads as true.
     */
    public Boolean getVisitorPreCheckedInStatus() {
        if (this.visitorPreCheckedInStatus == null) return true;
        return visitorPreCheckedInStatus;
    }

    public void setVisitorPreCheckedInStatus(Boolean visitorPreCheckedInStatus) {
        this.visitorPreCheckedInStatus = visitorPreCheckedInStatus;
    }

    public List<EntityField> getAdditionalTerminalFields() {
        return additionalTerminalFields;
    }

    public void setAdditionalTerminalFields(List<EntityField> additionalTerminalFields) {
        this.additionalTerminalFields = additionalTerminalFields;
    }

    /**
     * A null or empty list is replaced by a one-element list holding a "Visitor" type flagged as
     * default, and that list is stored back. The result is never empty, and later calls return
     * that same list. A non-empty list passed to setVisitorTypes is returned as is.
     */
    public List<VisitorType> getVisitorTypes() {
        if (this.visitorTypes == null || this.visitorTypes.size() == 0) {
            this.visitorTypes = new ArrayList<>();
            VisitorType visitorType = new VisitorType();
            visitorType.setDefaultType(true);
            visitorType.setVisitorType("Visitor");
            this.visitorTypes.add(visitorType);
        }
        return visitorTypes;
    }

    /**
     * Returns the first type flagged as default, or the first entry if none is flagged.
     * getVisitorTypes guarantees at least one entry, so get(0) has an element to return.
     */
    public VisitorType getDefaultVisitorType() {
        List<VisitorType> visitorTypes = getVisitorTypes();
        VisitorType defaultVisitorType = null;

        for (int i = 0; i < visitorTypes.size(); i++) {
            VisitorType visitorType = visitorTypes.get(i);
            if (visitorType.isDefaultType()) {
                defaultVisitorType = visitorType;
                break;
            }
        }
        if (defaultVisitorType == null)
            return visitorTypes.get(0);
        else
            return defaultVisitorType;
    }

    public void setVisitorTypes(List<VisitorType> visitorTypes) {
        this.visitorTypes = visitorTypes;
    }

    public List<Integer> getSubLocations() {
        return subLocations;
    }

    public void setSubLocations(List<Integer> subLocations) {
        this.subLocations = subLocations;
    }


    public Integer getLogoAttachmentId() {
        return logoAttachmentId;
    }

    public void setLogoAttachmentId(Integer logoAttachmentId) {
        this.logoAttachmentId = logoAttachmentId;
    }

    public String getLogoFileName() {
        return logoFileName;
    }

    public void setLogoFileName(String logoFileName) {
        this.logoFileName = logoFileName;
    }

    public Integer getBackgroundImageAttachmentId() {
        return backgroundImageAttachmentId;
    }

    public void setBackgroundImageAttachmentId(Integer backgroundImageAttachmentId) {
        this.backgroundImageAttachmentId = backgroundImageAttachmentId;
    }

    public String getBackgroundImageFileName() {
        return backgroundImageFileName;
    }

    public void setBackgroundImageFileName(String backgroundImageFileName) {
        this.backgroundImageFileName = backgroundImageFileName;
    }

    public Integer getBackgroundImageHomeAttachmentId() {
        return backgroundImageHomeAttachmentId;
    }

    public void setBackgroundImageHomeAttachmentId(Integer backgroundImageHomeAttachmentId) {
        this.backgroundImageHomeAttachmentId = backgroundImageHomeAttachmentId;
    }

    public String getBackgroundImageHomeFileName() {
        return backgroundImageHomeFileName;
    }

    public void setBackgroundImageHomeFileName(String backgroundImageHomeFileName) {
        this.backgroundImageHomeFileName = backgroundImageHomeFileName;
    }

    /**
     * The initial "#007aff" is returned as is. Only a null or empty value set later, such as a
     * JSON "mainColor" of "", yields "#35baf6".
     */
    public String getMainColor() {
        return !TextUtils.isEmpty(mainColor) ? mainColor : "#35baf6";
    }

    public void setMainColor(String mainColor) {
        this.mainColor = mainColor;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getFontColor() {
        return fontColor;
    }

    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }

    // Maps the font setting to its font file name; null for the default font.
    public String getFont() {
        String font = this.font;
        // Null or empty is treated as "default", which reaches the default case below.
        if (TextUtils.isEmpty(font)) {
            font = "default";
        }
        switch (font) {
            case "bentonsans_bold_font":
                return "BentonSans-Bold.ttf";
            case "futura_bold_font":
                return "Futura Bold font.ttf";
            case "futuracom_bold_font":
                return "FuturaCom-Bold.ttf";
            default:
                return null;
        }
    }

    public void setFont(String font) {
        this.font = font;
    }
}
