/*
 * Robolectric tests of the speech evaluation screen. Each run sets SpeechEvaluator.answer to the
 * result text the evaluation sees, opens the screen with a sentence, taps speak, idles the looper
 * and returns the drawable that the result image shows. tearDown resets answer to null so that no
 * test inherits another's result.
 */
package com.melvera.redkangaroo.family.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.iflytek.cloud.SpeechEvaluator;
import com.melvera.redkangaroo.family.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SpeechEvaluationActivityTest {

    /**
     * Builds an evaluation result whose chapter and sentence both carry the given total_score; the
     * word scores stay fixed.
     */
    private static String scored(String total) {
        return "<?xml version=\"1.0\" ?><xml_result><read_sentence lan=\"en\"><rec_paper>"
                + "<read_chapter content=\"I like apples\" total_score=\"" + total + "\" word_count=\"3\" except_info=\"0\">"
                + "<sentence content=\"I like apples\" total_score=\"" + total + "\">"
                + "<word content=\"I\" total_score=\"4.9\"/><word content=\"like\" total_score=\"4.1\"/>"
                + "</sentence></read_chapter></rec_paper></read_sentence></xml_result>";
    }

    /**
     * The speak button hides while the evaluation runs and shows again once the looper has
     * delivered the result. The returned value is the resource id that the result drawable was
     * created from.
     */
    private static int evaluate(String answer) {
        // Static, so it has to be set before the activity is built and cleared in tearDown.
        SpeechEvaluator.answer = answer;
        Intent intent = new Intent().putExtra("text", "I like apples").putExtra("audio", "http://media.example/a.mp3");
        SpeechEvaluationActivity activity = Robolectric.buildActivity(SpeechEvaluationActivity.class, intent)
                .setup().get();
        assertEquals("I like apples", activity.<android.widget.TextView>findViewById(R.id.ise_eva_text).getText());
        activity.findViewById(R.id.action_speech).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.action_speech).getVisibility());
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.action_speech).getVisibility());
        ImageView result = activity.findViewById(R.id.ise_result_img);
        return shadowOf(result.getDrawable()).getCreatedFromResId();
    }

    @After
    public void tearDown() {
        SpeechEvaluator.answer = null;
    }

    @Test
    public void readingASentenceShowsItsScore() {
        // A total of 4.5 earns the excellent image.
        assertEquals(R.drawable.speech_excellent, evaluate(scored("4.5")));
    }

    @Test
    public void lowerScoresAndFailuresShowGoodOrEncouragement() {
        // 3.6 shows good and 3.2 falls to encouragement. Text that is not XML and a null answer
        // are treated like a low score.
        assertEquals(R.drawable.speech_good, evaluate(scored("3.6")));
        assertEquals(R.drawable.speech_jiayou, evaluate(scored("3.2")));
        assertEquals(R.drawable.speech_jiayou, evaluate("not xml"));
        assertEquals(R.drawable.speech_jiayou, evaluate(null));
    }

    @Test
    public void withoutTextTheScreenCloses() {
        // Without the "text" extra the screen finishes during setup.
        assertTrue(Robolectric.buildActivity(SpeechEvaluationActivity.class, new Intent()).setup().get().isFinishing());
    }
}
