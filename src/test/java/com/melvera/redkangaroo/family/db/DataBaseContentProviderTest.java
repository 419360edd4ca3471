/*
 * Robolectric tests that go through the app's ContentResolver to the provider behind
 * FamilyContract's URIs, plus one check on the database helper's upgrade. Tests write rows, read
 * them back with the same URIs, and confirm that an unknown path is neither stored nor queried.
 */
package com.melvera.redkangaroo.family.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.melvera.redkangaroo.family.db.FamilyContract.SearchHistory;
import com.melvera.redkangaroo.family.db.FamilyContract.User;

@RunWith(RobolectricTestRunner.class)
public class DataBaseContentProviderTest {

    /**
     * Each test gets a fresh Robolectric application, so the provider's database starts empty.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void storesAndReadsBackSearchHistoryAndUser() {
        ContentValues history = new ContentValues();
        history.put(SearchHistory.COLUMN_TYPE, 2);
        history.put(SearchHistory.COLUMN_KEYWORD, "panda");
        history.put(SearchHistory.COLUMN_ADD_TIME, 1000L);
        Uri inserted = resolver.insert(SearchHistory.CONTENT_URI, history);
        assertNotNull(inserted);

        // The selection and sort order use the raw column names sh_type and sh_add_time. The LIMIT
        // is added to the sort-order string because query has no limit argument.
        Cursor cursor = resolver.query(SearchHistory.CONTENT_URI, SearchHistory.PROJECTION,
                "sh_type=?", new String[] { "2" }, "sh_add_time DESC LIMIT 20");
        assertTrue(cursor.moveToNext());
        // Index 2 of SearchHistory.PROJECTION is the keyword column, as this assertion requires.
        assertEquals("panda", cursor.getString(2));
        cursor.close();

        ContentValues user = new ContentValues();
        user.put(User.COLUMN_USER_ID, "u7");
        user.put(User.COLUMN_NAME, "mum");
        user.put(User.COLUMN_TOKEN, "t1");
        assertNotNull(resolver.insert(User.CONTENT_URI, user));
        Cursor users = resolver.query(User.CONTENT_URI, new String[] { User.COLUMN_NAME },
                User.COLUMN_USER_ID + "=?", new String[] { "u7" }, null);
        assertTrue(users.moveToNext());
        assertEquals("mum", users.getString(0));
        users.close();
    }

    @Test
    public void upgradingAVersion2DatabaseKeepsTheUniqueEmailIndex() {
        // Setting the stored version to 2 and closing makes the next getWritableDatabase call run
        // onUpgrade. SQLiteOpenHelper does this whenever the stored version is lower than the
        // helper's own.
        RedKangarooDbHelper helper = RedKangarooDbHelper.getInstance(RuntimeEnvironment.getApplication());
        helper.getWritableDatabase().setVersion(2);
        helper.close();
        Cursor index = helper.getWritableDatabase().rawQuery("SELECT name FROM sqlite_master WHERE name=?",
                new String[] { "idx_user_email" });
        // The upgrade must leave the unique email index in place, exactly one entry under that
        // name.
        assertEquals(1, index.getCount());
        index.close();
    }

    @Test
    public void unknownPathIsNeitherStoredNorQueried() {
        // The authority is valid but the path is not, so every operation must report that nothing
        // happened.
        Uri unknown = Uri.parse("content://" + FamilyContract.AUTHORITY + "/nothing");
        ContentValues values = new ContentValues();
        values.put(SearchHistory.COLUMN_KEYWORD, "x");
        assertNull(resolver.insert(unknown, values));
        assertNull(resolver.query(unknown, null, null, null, null));
        // Deleting from an unknown path removes 0 rows and does not throw.
        assertEquals(0, resolver.delete(unknown, null, null));
    }
}
