/*
 * Checks under Robolectric that a ProcessButton subclass keeps its state through a save and
 * restore via a Parcel, as Android does when a screen is recreated.
 */
package com.dd.processbutton;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProcessButtonTest {

    /** A button as an app makes one: it draws nothing more while in progress. */
    static class SendButton extends ProcessButton {
        SendButton() {
            super(RuntimeEnvironment.getApplication());
            // The string given here is the one both buttons are later expected to show.
            c("Failed");
        }

        @Override
        public void a(Canvas canvas) {
        }
    }

    @Test
    public void progressAndItsTextSurviveARestartOfTheScreen() {
        SendButton button = new SendButton();
        button.d(-1);
        assertEquals("Failed", button.getText().toString());

        Parcel parcel = Parcel.obtain();
        button.onSaveInstanceState().writeToParcel(parcel, 0);
        // Rewinds the parcel so the CREATOR reads from the start; without this, reading would
        // begin after the written data.
        parcel.setDataPosition(0);
        Parcelable state = ProcessButton.SavedState.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        SendButton restored = new SendButton();
        restored.onRestoreInstanceState(state);
        assertEquals(-1, restored.h());
        assertEquals("Failed", restored.getText().toString());
    }
}
