/*
 * Keeps a check-in terminal's workflow steps, hosts and per-visitor captured content in a local
 * SQLite database through an SQLiteOpenHelper subclass. It uses three tables: workflow,
 * workflow_host and workflow_pictures. Their schemas come from the createTable methods of
 * DBWorkflowResourceData, DBHostEntity and DBWorkflowPicture, and workflow and picture rows are
 * mapped back through those classes' cursorToObject methods. Workflow reads return rows in idx
 * order and keep only rows whose engine_type is in a fixed set. Picture rows are looked up by
 * visitor id plus engine type and/or engine hash, and a visitor's non-empty rows can be turned
 * into a JSON array of engine_hash/content pairs for submission.
 */
package com.dalnovex.visitme.android.checkinterminal.services.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.apphelper.Base64Helper;
import com.dalnovex.visitme.android.checkinterminal.models.VisitorWorkflowEngineTypeEnum;
import com.dalnovex.visitme.android.checkinterminal.visit.config.VisitorQuestionMultipleConfiguration;
import com.dalnovex.visitme.android.checkinterminal.visit.config.VisitorQuestionYesNoConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DatabaseHandler extends SQLiteOpenHelper{

    /**
     * Raising this makes the platform call onUpgrade on devices holding an older schema. Each step
     * there is guarded by oldVersion < n, so a new schema step must be added to onUpgrade as well
     * as reflected in onCreate.
     */
    private static final int DATABASE_VERSION = 4;
    private static final String DATABASE_NAME = "dalnovex_workflow_data";
    private Context context;

    /**
     * Passing null as the cursor factory gives the platform's default cursors. The database file
     * is only opened on the first getReadableDatabase or getWritableDatabase call, not here.
     */
    public DatabaseHandler(Context context) {
        //3rd argument to be passed is CursorFactory instance
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Dropping first means onCreate always ends with fresh, empty tables, even if tables with
        // these names already exist in the file.
        db.execSQL("DROP TABLE IF EXISTS workflow_host");
        db.execSQL("DROP TABLE IF EXISTS workflow");
        db.execSQL("DROP TABLE IF EXISTS workflow_pictures");

        String CREATE_HOST_TABLE = DBHostEntity.createTable();
        String CREATE_TABLE = DBWorkflowResourceData.createTable();
        String CREATE_PICTURE_TABLE = DBWorkflowPicture.createTable();

        db.execSQL(CREATE_HOST_TABLE);
        db.execSQL(CREATE_TABLE);
        db.execSQL(CREATE_PICTURE_TABLE);
    }

    // Upgrading database,
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // The guards run cumulatively. A device at version 1 runs all three blocks: it creates
        // workflow, creates workflow_pictures, then rebuilds workflow_host. A device at version 3
        // runs only the last block.
        if(oldVersion < 2) {
            String CREATE_TABLE = DBWorkflowResourceData.createTable();
            db.execSQL(CREATE_TABLE);
        }
        if(oldVersion < 3) {
            String CREATE_PICTURE_TABLE = DBWorkflowPicture.createTable();
            db.execSQL(CREATE_PICTURE_TABLE);
        }

        // Host table is recreated
        if(oldVersion < 4) {
            String CREATE_HOST_TABLE = DBHostEntity.createTable();
            // Existing host rows are discarded here rather than migrated, so hosts must be
            // reloaded after this upgrade. Workflow and picture rows are kept.
            db.execSQL("DROP TABLE IF EXISTS workflow_host");
            db.execSQL(CREATE_HOST_TABLE);
        }
    }

    /**
     * Clears the host and picture tables but leaves the workflow table untouched. Each callee
     * opens and closes the database on its own.
     */
    public void deleteWorkflowDataVisitVisitorHosts(){
        this.deleteAllHosts();
        this.deleteAllPicture();
    }

    // Adding new workflow data
    public void addWorkflow(DBWorkflowResourceData model) {
        // Copies every column except id from the model. The result of insert (the new row id, or
        // -1 on failure) is ignored, so a failed insert is not reported and the model's id stays
        // as it was.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("entity_id", model.getEntityId()); // Workflow Data id
        values.put("front_desk_entity_id", model.getFrontDeskEntityId());
        values.put("workflow_type", model.getWorkflowType());
        values.put("workflow_type_sub", model.getWorkflowTypeSub());
        values.put("engine_type", model.getEngineType());
        values.put("title", model.getTitle());

        values.put("idx", model.getIdx());
        values.put("configuration", model.getConfiguration());

        values.put("hash", model.getHash());
        values.put("tenant_id", model.getTenantId());
        // Inserting Row
        db.insert("workflow", null, values);
        db.close(); // Closing database connection
    }

    // Getting single workflow data
    public DBWorkflowResourceData getWorkflow(int id) {
        SQLiteDatabase db = this.getReadableDatabase();

        return null;
    }

    // Getting All workflow data
    public List<DBWorkflowResourceData > getAllWorkflowData() {
        // Rows come back in idx order, and any row whose engine_type is not one of the listed
        // cases is dropped silently. Example: rows idx 1 visitor_data, idx 2 some_other_step, idx
        // 3 take_picture give a two-element list. Here engine_type is not trimmed, so a value with
        // stray spaces is dropped, while the overload below keeps it. A null engine_type throws
        // NullPointerException at the switch.
        List<DBWorkflowResourceData > contactList = new ArrayList<DBWorkflowResourceData >();
        // Select All Query
        String selectQuery = "SELECT  * FROM workflow ORDER BY idx";

        SQLiteDatabase db = this.getWritableDatabase();
        // The moveToFirst/moveToNext pair yields an empty list, never null, when the table is
        // empty.
        Cursor cursor = db.rawQuery(selectQuery, null);
        // Looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                DBWorkflowResourceData  model = DBWorkflowResourceData.cursorToObject(cursor);
                // Only known engine types are kept
                switch (model.getEngineType()){
                    case "host_lookup":
                        contactList.add(model);
                        break;
                    case "visitor_data":
                        contactList.add(model);
                        break;
                    case "take_picture":
                        contactList.add(model);
                        break;
                    case "sign_document":
                        contactList.add(model);
                        break;
                    case "general_info":
                        contactList.add(model);
                        break;
                    case "force_escort":
                        contactList.add(model);
                        break;
                    case "youtube_video":
                        contactList.add(model);
                        break;
                    case "question_yes_no":
                        contactList.add(model);
                        break;
                    case "question_multiple":
                        contactList.add(model);
                        break;
                    case "driver_license_us":
                        contactList.add(model);
                        break;
                    case "check_in_check_out":
                    case "quick_code_available":
                        contactList.add(model);
                        break;

                }
            } while (cursor.moveToNext());
        }

        cursor.close();
        // return workflow data list
        return contactList;
    }

    /**
     * Same filtering as the no-argument version, but restricted to one workflow_type_sub that is
     * bound as a parameter. It also trims engine_type before matching. String.valueOf turns a null
     * argument into the text "null", so null matches rows holding that text, not SQL NULL rows.
     */
    public List<DBWorkflowResourceData > getAllWorkflowData(String workflowTypeSub) {
        List<DBWorkflowResourceData > contactList = new ArrayList<DBWorkflowResourceData >();
        // Select All Query
        String selectQuery = "SELECT  * FROM workflow WHERE workflow_type_sub = ? ORDER BY idx";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(workflowTypeSub)});
        // Looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                DBWorkflowResourceData  model = DBWorkflowResourceData.cursorToObject(cursor);
                // Only known engine types are kept
                switch (model.getEngineType().trim()){
                    case "host_lookup":
                        contactList.add(model);
                        break;
                    case "visitor_data":
                        contactList.add(model);
                        break;
                    case "take_picture":
                        contactList.add(model);
                        break;
                    case "sign_document":
                        contactList.add(model);
                        break;
                    case "general_info":
                        contactList.add(model);
                        break;
                    case "force_escort":
                        contactList.add(model);
                        break;
                    case "youtube_video":
                        contactList.add(model);
                        break;
                    case "question_yes_no":
                        contactList.add(model);
                        break;
                    case "question_multiple":
                        contactList.add(model);
                        break;
                    case "driver_license_us":
                        contactList.add(model);
                        break;
                    case "check_in_check_out":
                    case "quick_code_available":
                        contactList.add(model);
                        break;

                }
            } while (cursor.moveToNext());
        }

        cursor.close();
        // return workflow data list
        return contactList;
    }

    // Updating single workflow data
    public int updateWorkflow(DBWorkflowResourceData model) {
        // Matches the row by model.getId() and rewrites all other columns, entity_id included.
        // Returns the number of rows changed, which is 0 when no row has that id.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("entity_id", model.getEntityId()); // Workflow Data id
        values.put("front_desk_entity_id", model.getFrontDeskEntityId());
        values.put("workflow_type", model.getWorkflowType());
        values.put("workflow_type_sub", model.getWorkflowTypeSub());
        values.put("engine_type", model.getEngineType());
        values.put("title", model.getTitle());

        values.put("idx", model.getIdx());
        values.put("configuration", model.getConfiguration());

        values.put("hash", model.getHash());
        values.put("tenant_id", model.getTenantId());

        // updating row
        return db.update("workflow", values, "id = ?",new String[]{String.valueOf(model.getId())});
    }

    // Deleting single workflow data.
    public void deleteWorkflowData(DBWorkflowResourceData model) {
        // Deleting an id that has no row is not an error; nothing is removed.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("workflow", "id = ?",
                new String[] { String.valueOf(model.getId()) });
        db.close();
    }

    // Deleting all workflow data.
    public void deleteAllWorkflowData() {
        // Removes only workflow rows. The table itself remains, and hosts and pictures are
        // untouched.
        SQLiteDatabase db = this.getWritableDatabase();

        // Delete All Rows
        db.execSQL("delete from workflow");
        db.close();
    }

    // Getting workflow data Count
    public int getWorkflowDataCount() {
        // Counts by fetching every row and reading the cursor's count. Unlike getAllWorkflowData,
        // rows of any engine type are counted, so this can be larger than that list's size.
        String countQuery = "SELECT  * FROM workflow";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count =  cursor.getCount();
        cursor.close();
        return count;
    }


    // Hosts
    // Adding new host
    public void addHost(DBHostEntity model) {
        // getRoomDirection is stored in the host_company_name column, and getAllHosts reads column
        // 6 back into setRoomDirection, so the value round-trips under that column name.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("entityId", model.getEntityId());
        values.put("host_first_name", model.getFirstName());
        values.put("host_last_name", model.getLastName());
        values.put("host_picture", model.getPicture());
        values.put("front_desk_entity_id", model.getFrontDeskEntityId());
        values.put("host_company_name", model.getRoomDirection());

        // Inserting Row
        db.insert("workflow_host", null, values);
        db.close(); // Closing database connection
    }

    // Updating single host
    public int updateHost(DBHostEntity model) {
        // Matches by model.getId() and returns the number of rows changed, which is 0 when the id
        // is absent.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("entityId", model.getEntityId());
        values.put("host_first_name", model.getFirstName());
        values.put("host_last_name", model.getLastName());
        values.put("host_picture", model.getPicture());
        values.put("host_last_name", model.getLastName());
        values.put("front_desk_entity_id", model.getFrontDeskEntityId());
        values.put("host_company_name", model.getRoomDirection());

        // updating row
        return db.update("workflow_host", values, "id = ?",
                new String[]{String.valueOf(model.getId())});
    }

    // Getting All Host
    public List<DBHostEntity> getAllHosts() {
        // Columns are read by position (0 id, 1 entityId, 2 first name, 3 last name, 4 picture, 5
        // front desk id, 6 host_company_name), so the column order in DBHostEntity.createTable
        // must match these indices. id and entityId are read as strings and parsed, so a NULL in
        // either throws NumberFormatException.
        List<DBHostEntity> List = new ArrayList<DBHostEntity>();
        // Select All Query
        String selectQuery = "SELECT  * FROM workflow_host";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // Looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                DBHostEntity model = new DBHostEntity();
                model.setId(Integer.parseInt(cursor.getString(0)));
                model.setEntityId(Integer.parseInt(cursor.getString(1)));
                model.setFirstName(cursor.getString(2));
                model.setLastName(cursor.getString(3));
                model.setPicture(cursor.getString(4));
                model.setFrontDeskEntityId(cursor.getInt(5));
                model.setRoomDirection(cursor.getString(6));

                // Adding host to list
                List.add(model);
            } while (cursor.moveToNext());
        }

        cursor.close();
        // return host list
        return List;
    }

    // Getting first Host
    public DBHostEntity getHost() {
        // Builds the same full list as getAllHosts and returns its first element. With no ORDER
        // BY, that is whichever row SQLite yields first. Returns null when the table is empty.
        List<DBHostEntity> List = new ArrayList<DBHostEntity>();
        // Select All Query
        String selectQuery = "SELECT  * FROM workflow_host";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // Looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                DBHostEntity model = new DBHostEntity();
                model.setId(Integer.parseInt(cursor.getString(0)));
                model.setEntityId(Integer.parseInt(cursor.getString(1)));
                model.setFirstName(cursor.getString(2));
                model.setLastName(cursor.getString(3));
                model.setPicture(cursor.getString(4));
                model.setFrontDeskEntityId(cursor.getInt(5));
                model.setRoomDirection(cursor.getString(6));

                // Adding host to list
                List.add(model);
            } while (cursor.moveToNext());
        }

        cursor.close();
        // return first host
        if (List.size() > 0) {
            DBHostEntity firstItem = List.get(0);
            return firstItem;
        }

        return null;
    }

    // Deleting all host
    public void deleteAllHosts() {
        // Empties workflow_host but keeps the table. onUpgrade and
        // deleteWorkflowDataVisitVisitorHosts both depend on hosts being reloaded afterwards.
        SQLiteDatabase db = this.getWritableDatabase();

        // Delete All Rows
        db.execSQL("delete from workflow_host");
        db.close();
    }

    //// Picture Start

    // Adding new picture
    public void addPicture(DBWorkflowPicture workflowPicture) {
        // Column mapping is delegated to DBWorkflowPicture.getContentValues, which updatePicture
        // also uses, so inserts and updates write the same columns.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = DBWorkflowPicture.getContentValues(workflowPicture);
        // Inserting Row
        db.insert("workflow_pictures", null, values);
        db.close(); // Closing database connection
    }

    // Updating single picture
    public int updatePicture(DBWorkflowPicture workflowPicture) {
        // Matches by picture id and returns the count of changed rows. The database is left open,
        // which lets updatePicturesVisitorId call this while its own cursor on the same connection
        // is still being read.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = DBWorkflowPicture.getContentValues(workflowPicture);
        // updating row
        return db.update("workflow_pictures", values, "id = ?",new String[]{String.valueOf(workflowPicture.getId())});
    }

    /**
     * Returns every picture row for every visitor and engine type, unfiltered and unordered.
     */
    public List<DBWorkflowPicture> getAllPictures(){
        List<DBWorkflowPicture> resultList = new ArrayList<DBWorkflowPicture>();
        String selectQuery = "SELECT  * FROM workflow_pictures";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // Looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                DBWorkflowPicture model = DBWorkflowPicture.cursorToObject(cursor);
                resultList.add(model);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return resultList;
    }

    /**
     * Selects the visitor's rows and skips those with null or empty content. For each remaining
     * row it adds an object with engine_hash and content. Example: visitor 7 with rows (hashA,
     * "x") and (hashB, "") gives [{"engine_hash":"hashA","content":"x"}].
     */
    public JSONArray getAllPicturesToSubmitPerVisitor(int visitorId) {

        JSONArray jsonArray = new JSONArray();

        List<DBWorkflowPicture> resultList = new ArrayList<DBWorkflowPicture>();
        String selectQuery = "SELECT  * FROM workflow_pictures WHERE visitor_id = " + visitorId;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // Looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                DBWorkflowPicture model = DBWorkflowPicture.cursorToObject(cursor);
                if(!TextUtils.isEmpty(model.getContent())){
                    JSONObject jsonObject = new JSONObject();
                    String pictureContent = model.getContent();
                    // Yes/No and multiple choice answers are converted before submitting
                    if(model.getEngineType().equals(VisitorWorkflowEngineTypeEnum.question_yes_no.toString())) {
                        pictureContent = VisitorQuestionYesNoConfiguration.getValue(pictureContent);
                    }
                    if(model.getEngineType().equals(VisitorWorkflowEngineTypeEnum.question_multiple.toString())) {
                        pictureContent = VisitorQuestionMultipleConfiguration.getValue(pictureContent);
                    }

                    // A failed put is logged and the loop continues. The object is still appended
                    // to the array, so it may lack one or both keys.
                    try {
                        jsonObject.put("engine_hash", model.getEngineHash());
                        jsonObject.put("content", pictureContent);
                    }
                    catch (Exception ex){
                        ApplicationSingelton.getInstance().logException(ex);
                    }
                    jsonArray.put(jsonObject);
                    resultList.add(model);
                }
            } while (cursor.moveToNext());
        }

        cursor.close();
        return jsonArray;
    }

    // Getting Picture By Hash
    public DBWorkflowPicture getPictureByHash(int visitorId, String engineHash) {
        List<DBWorkflowPicture> resultList = new ArrayList<DBWorkflowPicture>();
        String selectQuery = "SELECT  * FROM workflow_pictures WHERE visitor_id = " + visitorId + " AND engine_hash = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(engineHash)});
        // Looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                DBWorkflowPicture model = DBWorkflowPicture.cursorToObject(cursor);
                resultList.add(model);
            } while (cursor.moveToNext());
        }

        cursor.close();
        if(resultList.size() > 0){
            return resultList.get(0);
        }

        return null;
    }

    // Getting Picture info
    public DBWorkflowPicture getPicture(int visitorId, String engineType){
        // Passing an empty hash sends the three-argument overload down its engine_type-only
        // branch.
        return  getPicture(visitorId, engineType, "");
    }

    // Getting Picture
    public DBWorkflowPicture getPicture(int visitorId, String engineType, String engineHash) {
        List<DBWorkflowPicture> resultList = new ArrayList<DBWorkflowPicture>();

        String selectQuery = "";
        String[] selectionArgs;
        if(TextUtils.isEmpty(engineHash)){
            selectQuery = "SELECT  * FROM workflow_pictures WHERE visitor_id = " + visitorId + " AND engine_type = ?";
            selectionArgs = new String[]{String.valueOf(engineType)};
        }
        else{
            selectQuery = "SELECT  * FROM workflow_pictures WHERE visitor_id = " + visitorId + " AND engine_type = ? AND engine_hash = ?";
            selectionArgs = new String[]{String.valueOf(engineType), engineHash};
        }

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, selectionArgs);
        // Looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                DBWorkflowPicture model = DBWorkflowPicture.cursorToObject(cursor);
                resultList.add(model);
            } while (cursor.moveToNext());
        }

        cursor.close();
        if(resultList.size() > 0){
            return resultList.get(0);
        }

        return null;
    }

    /**
     * Looks up by engine type only, so the first row of that type for the visitor is used. Returns
     * the shared no-picture bitmap when there is no row or the row's content is empty, so callers
     * never receive null from this branch.
     */
    public Bitmap getPictureBitmap(int visitorId, String engineType, Context context){
        DBWorkflowPicture workflowPicture = getPicture(visitorId, engineType);
        if(workflowPicture != null && !TextUtils.isEmpty(workflowPicture.getContent())){
            return Base64Helper.base64ToBitmap(workflowPicture.getContent(), context);
        }

        return ApplicationSingelton.getInstance().getNoPictureBitmap(context);
    }


    // Deleting Visitor Picture
    public void deletePicture(int visitorId, String engineHash) {
        // Removes every row for this visitor whose engine_hash matches, whatever its engine type.
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("delete from workflow_pictures WHERE visitor_id = " + visitorId + " AND engine_hash = ?",
                new Object[]{String.valueOf(engineHash)});
        db.close();
    }

    // Deleting all pictures
    public void deleteAllPicture() {
        // Empties workflow_pictures for all visitors but keeps the table.
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("delete from workflow_pictures");
        db.close();
    }

    // Return List Visitor Ids of Pictures
    public List<Integer> getPictureAllVisitorIds() {
        // GROUP BY makes each distinct visitor_id appear once, however many pictures that visitor
        // has. Example: rows for visitors 4, 4 and 9 give [4, 9].
        List<Integer> resultList = new ArrayList<Integer>();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT  visitor_id FROM workflow_pictures GROUP BY visitor_id", null);
        // Looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                resultList.add(cursor.getInt(0));
            } while (cursor.moveToNext());
        }
        return resultList;
    }
    // Update all Picture with given new visitor Id
    public void updatePicturesVisitorId(int oldVisitorId, int newVisitorId){
        // Moves all of one visitor's rows to another visitor id, one row at a time. Each row is
        // loaded, its visitor id is changed, and it is written back by row id through
        // updatePicture. Example: with old 3 and new 12, rows 5 and 8 are rewritten, after which
        // getAllPicturesToSubmitPerVisitor(12) returns them.
        String selectQuery = "SELECT  * FROM workflow_pictures WHERE visitor_id = " + oldVisitorId;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // Looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                DBWorkflowPicture model = DBWorkflowPicture.cursorToObject(cursor);
                model.setVisitorId(newVisitorId);
                // updatePicture must not close the database here, because the cursor driving this
                // loop is still open on the same connection.
                int result = updatePicture(model);
                if(result > 0){
                    Log.i("", "");
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
    }
    //// Picture End



}
