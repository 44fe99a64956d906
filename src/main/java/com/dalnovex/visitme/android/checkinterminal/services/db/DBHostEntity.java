/*
 * Holds one host record for the workflow_host table and converts it to JSON. createTable builds
 * the SQLite schema from the KEY_ constants, and toJSONObject writes most of the same keys, so
 * renaming a constant changes both the table and the JSON. The local id field is never written to
 * JSON.
 */
package com.dalnovex.visitme.android.checkinterminal.services.db;

import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;

import org.json.JSONObject;

public class DBHostEntity {

	int id;
	int entityId;
	String firstName;
	String lastName;
	String picture;
	/**
	 * Stays 0 when the no-argument constructor is used and no setter is called.
	 */
	int frontDeskEntityId = 0;
	String roomDirection;

	public DBHostEntity() {
	}

	/**
	 * This constructor leaves id and entityId at 0, so they must be set separately.
	 */
	public DBHostEntity(String firstName, String lastName, String picture, int frontDeskEntityId, String roomDirection) {
		this.firstName = firstName;
		this.lastName = lastName;
		this.picture = picture;
		this.frontDeskEntityId = frontDeskEntityId;
		this.roomDirection =  roomDirection;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getEntityId() {
		return entityId;
	}

	public void setEntityId(int entityId) {
		this.entityId = entityId;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public int getFrontDeskEntityId() {
		return frontDeskEntityId;
	}

	public void setFrontDeskEntityId(int frontDeskEntityId) {
		this.frontDeskEntityId = frontDeskEntityId;
	}

	public String getRoomDirection() {
		return roomDirection;
	}

	public void setRoomDirection(String roomDirection) {
		this.roomDirection = roomDirection;
	}

	protected static final String TABLE_NAME = "workflow_host";
	protected static final String KEY_ID = "id";
	protected static final String KEY_ENTITY_ID = "entityId";
	protected static final String KEY_FIRST_NAME = "host_first_name";
	protected static final String KEY_LAST_NAME = "host_last_name";
	protected static final String KEY_PICTURE = "host_picture";
	protected static final String KEY_FRONT_DESK_ENTITY_ID = "front_desk_entity_id";
	/**
	 * roomDirection is stored and serialized under the host_company_name key.
	 */
	protected static final String KEY_ROOM_DIRECTION = "host_company_name";

	/**
	 * org.json's put removes a key when its value is null, so null names, picture or room
	 * direction are left out. On any exception the error is logged and an empty object is returned
	 * instead of null.
	 */
	public JSONObject toJSONObject() {
		try {

			JSONObject obj = new JSONObject();
			// This literal has the same value as KEY_ENTITY_ID.
			obj.put("entityId", getEntityId());
			obj.put(KEY_FIRST_NAME,getFirstName());
			obj.put(KEY_LAST_NAME,getLastName());
			obj.put(KEY_PICTURE,getPicture());
			obj.put(KEY_FRONT_DESK_ENTITY_ID,getFrontDeskEntityId());
			obj.put(KEY_ROOM_DIRECTION,getRoomDirection());
			return obj;
		} catch (Exception ex) {
			ex.printStackTrace();
			ApplicationSingelton.getInstance().logException(ex);
			return new JSONObject();
		}


	}
    /**
     * In SQLite an INTEGER PRIMARY KEY column aliases the rowid, so rows inserted without an id
     * get one assigned.
     */
    public static String createTable() {
        return "CREATE TABLE "+TABLE_NAME + "(" + KEY_ID
                + " INTEGER PRIMARY KEY," + KEY_ENTITY_ID
                + " INTEGER," + KEY_FIRST_NAME
                + " TEXT," + KEY_LAST_NAME
                + " TEXT," + KEY_PICTURE
                + " TEXT," + KEY_FRONT_DESK_ENTITY_ID
                + " INTEGER," + KEY_ROOM_DIRECTION+ " TEXT)";
    }
}
