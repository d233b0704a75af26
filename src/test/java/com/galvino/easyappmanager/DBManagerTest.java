/*
 * Exercises DBManager against a database opened afresh for each test. setUp opens it and inserts
 * three rows, two of type System and one of type User, and tearDown closes it. Reads come back as
 * Cursors, and the names helper walks them to collect the NAME column in row order. Type lists are
 * passed as parenthesised, quoted strings, and search takes a numeric category code.
 */
package com.galvino.easyappmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** DBManager's calls on a database of its own. */
@RunWith(RobolectricTestRunner.class)
public class DBManagerTest {
    private DBManager db;

    @Before
    public void setUp() {
        db = new DBManager(RuntimeEnvironment.getApplication()).open();
        // Each insert must report success, so a failed insert stops every test before it starts.
        assertTrue(db.insert("Maps", "com.example.maps", "System", "1.0", "01 Jan 2024", 1));
        assertTrue(db.insert("Camera", "com.example.camera", "System", "2.0", "02 Jan 2024", 1));
        assertTrue(db.insert("Mail", "com.example.mail", "User", "3.0", "03 Jan 2024", 0));
    }

    @After
    public void tearDown() {
        db.close();
    }

    /**
     * The helper moves to the first row itself, so the cursor's starting position does not matter.
     * An empty cursor counts as after-last at once and yields an empty list.
     */
    private static List<String> names(Cursor cursor) {
        List<String> names = new ArrayList<>();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            names.add(cursor.getString(cursor.getColumnIndexOrThrow(DBHelper.NAME)));
        }
        return names;
    }

    @Test
    public void storesFetchesAndCountsByTypeList() {
        assertEquals(3, db.itemCount());
        // The rows are expected in name order, not insert order: Camera, Mail, Maps.
        assertEquals(Arrays.asList("Camera", "Mail", "Maps"), names(db.fetchAll()));
        // The result is read without moving, so fetch is expected to return a cursor already on
        // its first row.
        Cursor user = db.fetch("('User')");
        assertEquals("com.example.mail", user.getString(user.getColumnIndexOrThrow(DBHelper.PNAME)));
        assertEquals(0, user.getInt(user.getColumnIndexOrThrow(DBHelper.OPEN)));
        assertEquals(Arrays.asList("Camera", "Maps"), names(db.fetch("('System')")));
        // The count adds across every listed type: 2 System rows plus 1 User row gives 3.
        assertEquals(3, db.count("('System','User')"));
        assertEquals(2, db.count("('System')"));
        assertEquals(0, db.count("('Other')"));
    }

    @Test
    public void searchMatchesSubstringWithinCategoryCode() {
        // The codes act as filters, with 1 for System, 2 for User and 0 for both. "ap" hits only
        // Maps among System rows. "ma" hits Mail and Maps regardless of case, but not Camera.
        assertEquals(Arrays.asList("Maps"), names(db.search("ap", 1)));
        assertEquals(Arrays.asList("Mail"), names(db.search("ma", 2)));
        assertEquals(Arrays.asList("Mail", "Maps"), names(db.search("ma", 0)));
        assertEquals(0, db.search("zz", 0).getCount());
    }

    @Test
    public void updateAndDeleteActOnOneId() {
        // Id 2 is Camera, the second row inserted, and one changed row comes back. Renamed to
        // Photos, it now sorts last.
        assertEquals(1, db.update(2, "Photos", "com.example.photos"));
        assertEquals(Arrays.asList("Mail", "Maps", "Photos"), names(db.fetchAll()));
        // Id 1 is Maps, the first row inserted.
        db.delete(1);
        assertEquals(Arrays.asList("Mail", "Photos"), names(db.fetchAll()));
    }

    @Test
    public void deleteAllEmptiesTableAndRestartsIdsAtOne() {
        db.deleteAll();
        assertEquals(0, db.itemCount());
        db.insert("Clock", "com.example.clock", "System", "1.0", "04 Jan 2024", 1);
        Cursor cursor = db.fetchAll();
        // The first row after deleteAll gets id 1, so deleteAll must reset the id sequence as well
        // as remove the rows.
        assertEquals(1, cursor.getLong(cursor.getColumnIndexOrThrow(DBHelper._ID)));
    }
}
