/*
 * Maps a stored visitor picture between three forms: JSON through fromJson, a SQLite row through
 * cursorToObject, and ContentValues for writes. Column names come from the KEY_ constants that
 * createTable also uses. Both readers log a failure and return null, so callers must check for
 * null.
 */
package com.dalnovex.visitme.android.checkinterminal.services.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;

import org.json.JSONException;
import org.json.JSONObject;

public class DBWorkflowPicture {

	int id;
	private Integer visitorId;
	/**
	 * The text fields start as "", so a fresh object holds no null strings until a setter stores
	 * one.
	 */
	private String engineType = "";
	private String engineHash = "";
	private String content = "";

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Integer getVisitorId() {
		return visitorId;
	}

	public void setVisitorId(Integer visitorId) {
		this.visitorId = visitorId;
	}

	public String getEngineType() {
		return engineType;
	}

	public void setEngineType(String engineType) {
		this.engineType = engineType;
	}

	public String getEngineHash() {
		return engineHash;
	}

	public void setEngineHash(String engineHash) {
		this.engineHash = engineHash;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	protected static final String TABLE_NAME = "workflow_pictures";
	protected static final String KEY_ID = "id";
	protected static final String KEY_VISITOR_ID = "visitor_id";
	protected static final String KEY_ENGINE_TYPE = "engine_type";
	protected static final String KEY_ENGINE_HASH = "engine_hash";
	protected static final String KEY_CONTENT = "content";

    /**
     * The id is left out so SQLite assigns the primary key on insert, and a null visitorId is
     * stored as NULL.
     */
    public static ContentValues getContentValues(DBWorkflowPicture v) {

        ContentValues values = new ContentValues();
        values.put(KEY_VISITOR_ID, v.getVisitorId());
        values.put(KEY_ENGINE_TYPE, v.getEngineType());
        values.put(KEY_ENGINE_HASH, v.getEngineHash());
        values.put(KEY_CONTENT, v.getContent());

        return values;

    }

    /**
     * Missing keys fall back to 0 or "". A present id or visitorId that is not numeric makes
     * getInt throw, which is logged and returns null. For example, {} yields id 0, visitorId 0 and
     * empty strings, while {"visitorId":"abc"} yields null.
     */
    public static DBWorkflowPicture fromJson(JSONObject obj) {

        DBWorkflowPicture data = new DBWorkflowPicture();
        try {

            data.id = obj.has("id") ? obj.getInt("id") : 0;
            data.visitorId = obj.has("visitorId") ? obj.getInt("visitorId") : 0;
			data.engineType = obj.has("engineType") ? obj.getString("engineType") : "";
			data.engineHash = obj.has("engineHash") ? obj.getString("engineHash") : "";
			data.content = obj.has("content") ? obj.getString("content") : "";
			return data;

        } catch (JSONException e) {
			ApplicationSingelton.getInstance().logException(e);
            return null;
        }
    }

    /**
     * The cursor must already be on a row, and indexes 0 to 4 follow the createTable column order,
     * so a query with another projection shifts every field. The id is read as text and parsed,
     * and a null id throws NumberFormatException, which is caught and returns null.
     */
    public static DBWorkflowPicture cursorToObject(Cursor cursor) {
        DBWorkflowPicture data = new DBWorkflowPicture();
        try {

            data.setId(Integer.parseInt(cursor.getString(0)));
            data.setVisitorId(cursor.getInt(1));
			data.setEngineType(cursor.getString(2));
			data.setEngineHash(cursor.getString(3));
			data.setContent(cursor.getString(4));
            return data;
        } catch (Exception e) {
			ApplicationSingelton.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Column order here is what cursorToObject's indexes rely on.
     */
    public static String createTable() {
        return "CREATE TABLE "+TABLE_NAME + "(" + KEY_ID
                + " INTEGER PRIMARY KEY," + KEY_VISITOR_ID
                + " INTEGER," + KEY_ENGINE_TYPE
                + " TEXT," + KEY_ENGINE_HASH
                + " TEXT," + KEY_CONTENT + " TEXT)";
    }
}
