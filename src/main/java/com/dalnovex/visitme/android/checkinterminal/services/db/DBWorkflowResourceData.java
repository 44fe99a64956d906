/*
 * Represents one workflow record of the workflow table, built from server JSON or a SQLite cursor,
 * and parses its stored configuration string into typed configuration objects. fromJson and
 * cursorToObject are the two ways in, and both log failures and return null. Every typed getter
 * reads the same configuration field, and nothing here checks workflowType first, so the caller
 * decides which getter applies. createTable fixes the column order that cursorToObject's indexes
 * depend on.
 */
package com.dalnovex.visitme.android.checkinterminal.services.db;

import android.database.Cursor;
import android.text.TextUtils;

import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.visit.config.VisitorDriverLicneseUsConfiguration;
import com.dalnovex.visitme.android.checkinterminal.visit.config.VisitorGeneralInfoConfiguration;
import com.dalnovex.visitme.android.checkinterminal.visit.config.VisitorHostLookup;
import com.dalnovex.visitme.android.checkinterminal.visit.config.VisitorQuestionMultipleConfiguration;
import com.dalnovex.visitme.android.checkinterminal.visit.config.VisitorQuestionYesNoConfiguration;
import com.dalnovex.visitme.android.checkinterminal.visit.config.VisitorSignDocumentConfiguration;
import com.dalnovex.visitme.android.checkinterminal.visit.config.VisitorTakePictureConfiguration;
import com.dalnovex.visitme.android.checkinterminal.visit.config.VisitorYoutubeVideoConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

public class DBWorkflowResourceData 
{
	/**
	 * fromJson copies this from entityId, while cursorToObject reads it from column 0.
	 */
	int id;
	/**
	 * The boxed fields are null on a new object, but fromJson and cursorToObject always fill them.
	 */
	private Integer entityId;
	private Integer frontDeskEntityId;
	/**
	 * The text fields start as "", except tenantId, which starts null until fromJson or a setter
	 * assigns it.
	 */
	private String workflowType = "";
	private String workflowTypeSub = "";
	private String engineType = "";
	private String title = "";
	private Integer idx;
	/**
	 * Raw configuration text, handed unchanged to the typed configuration constructors below.
	 */
	private String configuration = "";
	private String hash = "";
	private String tenantId;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Integer getEntityId() {
		return entityId;
	}

	public void setEntityId(Integer entityId) {
		this.entityId = entityId;
	}

	public Integer getFrontDeskEntityId() {
		return frontDeskEntityId;
	}

	public void setFrontDeskEntityId(Integer frontDeskEntityId) {
		this.frontDeskEntityId = frontDeskEntityId;
	}

	public String getWorkflowType() {
		return workflowType;
	}

	public void setWorkflowType(String workflowType) {
		this.workflowType = workflowType;
	}

	public String getWorkflowTypeSub() {
		return workflowTypeSub;
	}

	public void setWorkflowTypeSub(String workflowTypeSub) {
		this.workflowTypeSub = workflowTypeSub;
	}

	public String getEngineType() {
		return engineType;
	}

	public void setEngineType(String engineType) {
		this.engineType = engineType;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Integer getIdx() {
		return idx;
	}

	public void setIdx(Integer idx) {
		this.idx = idx;
	}

	public String getConfiguration() {
		return configuration;
	}

	public void setConfiguration(String configuration) {
		this.configuration = configuration;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	protected static final String TABLE_NAME = "workflow";

	protected static final String KEY_ID = "id";
	protected static final String KEY_ENTITY_ID = "entity_id";
	protected static final String KEY_FRONT_DESK_ENTITY_ID = "front_desk_entity_id";
	protected static final String KEY_WORKFLOW_TYPE = "workflow_type";
	protected static final String KEY_WORKFLOW_TYPE_SUB = "workflow_type_sub";
	protected static final String KEY_ENGINE_TYPE = "engine_type";
	/**
	 * Despite its name, this constant names the plain title column.
	 */
	protected static final String KEY_ENGINE_TITLE = "title";
	protected static final String KEY_IDX = "idx";
	protected static final String KEY_CONFIGURATION = "configuration";
	protected static final String KEY_HASH = "hash";
	protected static final String KEY_TENANT_ID = "tenant_id";


    /**
     * Every field falls back to 0 or "" when its key is absent, so the result is never half-null.
     * getInt on a non-numeric value throws JSONException, which is logged and turns into a null
     * return.
     */
    public static DBWorkflowResourceData fromJson(JSONObject obj) {

        DBWorkflowResourceData data = new DBWorkflowResourceData();
        try {

            // The local id is taken from entityId, so both fields hold the same number. For
            // example, {"entityId":42} gives id 42 and entityId 42, and without the key both are
            // 0.
            data.id = obj.has("entityId") ? obj.getInt("entityId") : 0;
            data.entityId = obj.has("entityId") ? obj.getInt("entityId") : 0;
            data.frontDeskEntityId = obj.has("frontDeskEntityId") ? obj.getInt("frontDeskEntityId") : 0;
            data.workflowType = obj.has("workflowType") ?  obj.getString("workflowType") : "";
            data.workflowTypeSub = obj.has("workflowTypeSub") ? obj.getString("workflowTypeSub") : "";
            data.engineType = obj.has("engineType") ? obj.getString("engineType") : "";
            data.title = obj.has("title") ? obj.getString("title") : "";
            data.idx = obj.has("idx") ? obj.getInt("idx") : 0;
            // A configuration value that is nested JSON rather than a string is still returned as
            // its JSON text by getString, so it can be parsed later.
            data.configuration = obj.has("configuration") ? obj.getString("configuration") : "";
            data.hash = obj.has("hash") ? obj.getString("hash") : "";
            data.tenantId = obj.has("tenantId") ? obj.getString("tenantId") : "";


            return data;

        } catch (JSONException ex) {
			ApplicationSingelton.getInstance().logException(ex);
            return null;
        }
    }

    /**
     * The cursor must be on a row, and indexes 0 to 10 mirror the createTable column order. A
     * query with a different projection would silently put values into the wrong fields. The id is
     * parsed from text, so a non-numeric or null id is caught, logged and returns null.
     */
    public static DBWorkflowResourceData cursorToObject(Cursor cursor) {
        DBWorkflowResourceData data = new DBWorkflowResourceData();
        try {

            data.setId(Integer.parseInt(cursor.getString(0)));
            data.setEntityId(cursor.getInt(1));
            data.setFrontDeskEntityId(cursor.getInt(2));
            data.setWorkflowType(cursor.getString(3));
            data.setWorkflowTypeSub(cursor.getString(4));
            data.setEngineType(cursor.getString(5));
            data.setTitle(cursor.getString(6));
            data.setIdx(cursor.getInt(7));
            data.setConfiguration(cursor.getString(8));
            data.setHash(cursor.getString(9));
            data.setTenantId(cursor.getString(10));

            return data;
        } catch (Exception ex) {
			ApplicationSingelton.getInstance().logException(ex);
            return null;
        }
    }
		
    /**
     * TextUtils.isEmpty covers both null and "", and in either case a default-constructed
     * configuration is returned. Otherwise the stored text is parsed by the configuration's string
     * constructor.
     */
    public VisitorTakePictureConfiguration getTakePictureConfiguration()
    {
    	VisitorTakePictureConfiguration vc = new VisitorTakePictureConfiguration();
    	if(!TextUtils.isEmpty((this.configuration)))
    	{
    		 vc = new VisitorTakePictureConfiguration(this.configuration);
    	}
    	return vc;
    }

	/**
	 * The same fallback applies: an empty configuration gives a default lookup object, not null.
	 */
	public VisitorHostLookup getTakeHostLookupConfiguration()
	{
		VisitorHostLookup vc = new VisitorHostLookup();
		if(!TextUtils.isEmpty((this.configuration)))
		{
			vc = new VisitorHostLookup(this.configuration);
		}
		return vc;
	}

    /**
     * General-info settings are parsed from the shared configuration text only when it is
     * non-empty.
     */
    public VisitorGeneralInfoConfiguration getGeneralInfoConfiguration()
    {
    	VisitorGeneralInfoConfiguration vc = new VisitorGeneralInfoConfiguration();
    	if(!TextUtils.isEmpty((this.configuration)))
    	{
    		 vc = new VisitorGeneralInfoConfiguration(this.configuration);
    	}
    	return vc;
    }
    
    
    /**
     * It reads the same field as the other getters, so it suits only records that hold
     * sign-document settings.
     */
    public VisitorSignDocumentConfiguration getSignDocumentConfiguration()
    {
    	VisitorSignDocumentConfiguration vc = new VisitorSignDocumentConfiguration();
    	if(!TextUtils.isEmpty((this.configuration)))
    	{
    		 vc = new VisitorSignDocumentConfiguration(this.configuration);
    	}
    	return vc;
    }
    
    /**
     * An empty configuration yields a default video configuration object.
     */
    public VisitorYoutubeVideoConfiguration getYoutubeVideoConfiguration()
    {
    	VisitorYoutubeVideoConfiguration vc = new VisitorYoutubeVideoConfiguration();
    	if(!TextUtils.isEmpty((this.configuration)))
    	{
    		 vc = new VisitorYoutubeVideoConfiguration(this.configuration);
    	}
    	return vc;
    }

	/**
	 * The stored text is parsed as yes/no question settings, or a default object is returned when
	 * it is empty.
	 */
	public VisitorQuestionYesNoConfiguration getQuestionYesNoConfiguration()
	{
		VisitorQuestionYesNoConfiguration vc = new VisitorQuestionYesNoConfiguration();
		if(!TextUtils.isEmpty((this.configuration)))
		{
			vc = new VisitorQuestionYesNoConfiguration(this.configuration);
		}
		return vc;
	}

	/**
	 * The multiple-choice configuration follows the same empty-means-default rule.
	 */
	public VisitorQuestionMultipleConfiguration getQuestionMultipleConfiguration()
	{
		VisitorQuestionMultipleConfiguration vc = new VisitorQuestionMultipleConfiguration();
		if(!TextUtils.isEmpty((this.configuration)))
		{
			vc = new VisitorQuestionMultipleConfiguration(this.configuration);
		}
		return vc;
	}

	/**
	 * The type name is used as it stands, and an empty configuration gives its default instance.
	 */
	public VisitorDriverLicneseUsConfiguration getVisitorDriverLicneseUsConfiguration()
	{
		VisitorDriverLicneseUsConfiguration vc = new VisitorDriverLicneseUsConfiguration();
		if(!TextUtils.isEmpty((this.configuration)))
		{
			vc = new VisitorDriverLicneseUsConfiguration(this.configuration);
		}
		return vc;
	}


    /**
     * The id column is an INTEGER PRIMARY KEY, and the eleven columns appear in the order
     * cursorToObject reads them. Adding a column anywhere but the end would shift its indexes.
     */
    public static String createTable() {
        return "CREATE TABLE "+TABLE_NAME + "(" + KEY_ID
                + " INTEGER PRIMARY KEY," + KEY_ENTITY_ID
                + " INTEGER," + KEY_FRONT_DESK_ENTITY_ID
                + " INTEGER," + KEY_WORKFLOW_TYPE
                + " TEXT," + KEY_WORKFLOW_TYPE_SUB
                + " TEXT," + KEY_ENGINE_TYPE
                + " TEXT," + KEY_ENGINE_TITLE
                + " TEXT," + KEY_IDX
                + " INTEGER," + KEY_CONFIGURATION
                + " TEXT," + KEY_HASH +" TEXT," + KEY_TENANT_ID +" TEXT)";
    }
	
		
}
