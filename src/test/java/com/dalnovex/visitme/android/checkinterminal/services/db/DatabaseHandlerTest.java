package com.dalnovex.visitme.android.checkinterminal.services.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

    @Test
    public void anUpdateFromTheSecondVersionAddsThePicturesTable() {
        Context context = RuntimeEnvironment.getApplication();
        // a kiosk whose app stored version 2: hosts and workflow steps, no pictures yet
        File file = context.getDatabasePath("dalnovex_workflow_data");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL(DBHostEntity.createTable());
        old.execSQL(DBWorkflowResourceData.createTable());
        old.setVersion(2);
        old.close();

        DatabaseHandler db = new DatabaseHandler(context);
        assertEquals(0, db.getAllPictures().size());
    }
}
