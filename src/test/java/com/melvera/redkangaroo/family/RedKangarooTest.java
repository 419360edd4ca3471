/*
 * Checks that RedKangaroo restores the current user from the User provider row named by the
 * key_default_user_id preference, that a row whose token is marked invalid is not restored, and
 * that initDataDir recreates the data folders. storeUser writes both the row and the preference,
 * and each test needs them before it calls getInstance.
 */
package com.melvera.redkangaroo.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.preference.PreferenceManager;

import com.melvera.redkangaroo.family.db.FamilyContract.User;
import com.melvera.redkangaroo.family.util.AppUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RedKangarooTest {

    private void storeUser(String userId, int tokenValid) {
        ContentValues user = new ContentValues();
        user.put(User.COLUMN_USER_ID, userId);
        user.put(User.COLUMN_NAME, "mum");
        // Every stored user gets the same token, which the first test expects back.
        user.put(User.COLUMN_TOKEN, "t1");
        user.put(User.COLUMN_TOKEN_VALID, tokenValid);
        RuntimeEnvironment.getApplication().getContentResolver().insert(User.CONTENT_URI, user);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("key_default_user_id", userId).commit();
    }

    @Test
    public void restoresTheSavedUserFromTheProviderUntilLogout() {
        storeUser("u7", 1);
        RedKangaroo app = RedKangaroo.getInstance();
        assertEquals("u7", app.getCurrentUser().userId);
        assertEquals("t1", app.getCurrentUser().token);

        // The provider row stored above is not reloaded after this: getCurrentUser now gives null.
        app.setCurrentUser(null);
        assertNull(app.getCurrentUser());
    }

    @Test
    public void aUserWhoseTokenWasRefusedIsNotRestored() {
        // A 0 in COLUMN_TOKEN_VALID is the only difference from the restored case.
        storeUser("u8", 0);
        assertNull(RedKangaroo.getInstance().getCurrentUser());
    }

    @Test
    public void initDataDirMakesTheFoldersTheSplashDeleted() {
        storeUser("u7", 1);
        RedKangaroo app = RedKangaroo.getInstance();
        // Deleting the base folder first means the assertions see only what initDataDir made.
        AppUtils.deleteDir(AppUtils.getBaseDir(app));
        app.initDataDir();
        assertTrue(new File(AppUtils.getBaseDir(app), "u7").isDirectory());
        assertTrue(AppUtils.getDirectory(app, 3).isDirectory());
        assertTrue(AppUtils.getDirectory(app, 8).isDirectory());
    }
}
