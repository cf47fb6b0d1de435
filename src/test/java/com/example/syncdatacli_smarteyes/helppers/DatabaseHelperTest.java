/*
 * Checks two DatabaseHelper behaviours on the app's own database. hasObject finds a row by table
 * and Created value. onUpgrade from 18 to 19 empties tbl_info and tbl_images but keeps the
 * tbl_kbytconfig row.
 */
package com.example.syncdatacli_smarteyes.helppers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Test
    public void hasObjectFindsRowsAndUpgradeKeepsOnlyConfig() {
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        // Created uses the yyyy-MM-dd HHmmss layout, the same one hasObject is queried with below.
        db.execSQL("INSERT INTO tbl_info(Device, Created, isSync) VALUES ('AA:BB', '2026-12-18 101500', '0')");
        db.execSQL("INSERT INTO tbl_images(Device, Created, Url, isSync) VALUES ('AA:BB', '2026-12-18 101600', '/AABB/20261218/101600_face.jpg', '0')");
        db.execSQL("INSERT INTO tbl_kbytconfig(tell, location, Mac) VALUES ('0900', 'Gate 1', 'AA:BB')");

        assertTrue(helper.hasObject("tbl_info", "2026-12-18 101500"));
        assertTrue(helper.hasObject("tbl_images", "2026-12-18 101600"));
        // That Created value exists only in tbl_images, so hasObject looks in the named table
        // alone.
        assertFalse(helper.hasObject("tbl_info", "2026-12-18 101600"));

        db = helper.getWritableDatabase();
        // Called directly on the open database, with the old and new version numbers given by
        // hand.
        helper.onUpgrade(db, 18, 19);
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "tbl_info"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "tbl_images"));
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "tbl_kbytconfig"));
        helper.close();
    }
}
