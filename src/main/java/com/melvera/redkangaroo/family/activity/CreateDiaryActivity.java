/*
 * Creates a new diary entry or edits an existing one in the FamilyContract.Diary provider, with
 * optional speech dictation appended to the content field. The "key_id" extra picks the mode: -1
 * or a missing extra starts a blank entry stamped with the current time, and any other value loads
 * that row and saves back to it. The recording flag is set by the start button and cleared by the
 * stop button or onEndOfSpeech. While it is set, it blocks cancelling and saving a new entry.
 * parseResult turns recognizer results into text that is appended to the content.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.db.FamilyContract;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.melvera.redkangaroo.family.util.AppUtils;
import com.melvera.redkangaroo.family.util.DateFormatter;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CreateDiaryActivity extends BaseActivity implements View.OnClickListener, InitListener,
    RecognizerListener {
  /**
   * Shown in the sync-time field for an entry that has never been synced.
   */
  private String unsyncedText;
  /**
   * -1 means a new entry; any other value is the _id of the row being edited.
   */
  private int diaryId = -1;

  private SharedPreferences preferences;
  private SpeechRecognizer speechRecognizer;

  private Animation shakeAnimation;
  
  /**
   * True from the start button until the stop button or the end-of-speech callback.
   */
  private boolean recording = false;

  private EditText titleInput;
  private Chronometer recordChronometer;
  private ViewFlipper viewFlipper;
  private EditText contentInput;
  private ImageButton startRecordButton;
  private ImageButton stopRecordButton;
  private TextView createTimeView;
  private TextView syncTimeView;
  private Button cancelButton;
  private Button saveButton;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.create_diary);
    // The activity reports RESULT_CANCELED unless the save path replaces it with RESULT_OK.
    setResult(RESULT_CANCELED);

    unsyncedText = getResources().getString(R.string.unsynced);
    preferences = PreferenceManager.getDefaultSharedPreferences(this);

    shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);

    titleInput = (EditText) findViewById(R.id.dairy_title);
    recordChronometer = (Chronometer) findViewById(R.id.dairy_chronometer);
    viewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);
    contentInput = (EditText) findViewById(R.id.dairy_content);
    startRecordButton = (ImageButton) findViewById(R.id.start_record);
    stopRecordButton = (ImageButton) findViewById(R.id.stop_record);
    createTimeView = (TextView) findViewById(R.id.create_time);
    syncTimeView = (TextView) findViewById(R.id.sync_time);
    cancelButton = (Button) findViewById(R.id.action_cancel);
    saveButton = (Button) findViewById(R.id.action_save);

    startRecordButton.setOnClickListener(this);
    stopRecordButton.setOnClickListener(this);
    cancelButton.setOnClickListener(this);
    saveButton.setOnClickListener(this);

    // The recognizer reports to onInit and, once listening, to the RecognizerListener methods
    // here; its parameters are set before any session can start.
    speechRecognizer = SpeechRecognizer.createRecognizer(this, this);
    initSpeechParams();

    Intent intent = getIntent();
    if (intent != null) {
      diaryId = intent.getIntExtra("key_id", -1);
    }

    if (diaryId == -1) {
      long longCurrentTime = AppUtils.currentTime();
      createTimeView.setText(DateFormatter.formatTime(longCurrentTime));
      syncTimeView.setText(unsyncedText);
    } else {
      ContentResolver resolver = getContentResolver();
      Cursor cursor = resolver.query(FamilyContract.Diary.CONTENT_URI, FamilyContract.Diary.PROJECTION, "_id = ?",
          new String[] { String.valueOf(diaryId) }, null);
      if (cursor != null) {
        // Columns are read by position in FamilyContract.Diary.PROJECTION (1 and 2 for title and
        // content, 5 and 4 for the two times). A stored update time of 0 shows the unsynced text.
        if (cursor.moveToNext()) {
          String title = cursor.getString(1);
          String content = cursor.getString(2);
          long createTime = cursor.getLong(5);
          long updateTime = cursor.getLong(4);
          titleInput.setText(title);
          contentInput.setText(content);
          createTimeView.setText(DateFormatter.formatTime(createTime));
          if (updateTime == 0) {
            syncTimeView.setText(unsyncedText);
          } else {
            syncTimeView.setText(DateFormatter.formatTime(updateTime));
          }
        }

        cursor.close();
      }
    }

    UserInfo3 currentUser = RedKangaroo.getInstance().getCurrentUser();
    if (currentUser != null) {
      new UserActionTask(currentUser.userId, "添加工作日志").start();
    } else {
      new UserActionTask(null, "添加工作日志").start();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    SpeechUtility.getUtility().checkServiceInstalled();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // cancel ends any session still listening before destroy releases the recognizer.
    speechRecognizer.cancel();
    speechRecognizer.destroy();
  }

  @Override
  public void onClick(View clickedView) {
    switch (clickedView.getId()) {
      case R.id.action_cancel:
        if (recording) {
          Toast.makeText(this, R.string.recording_can_not_be_canceled, Toast.LENGTH_SHORT).show();
        } else {
          finish();
        }
        break;

      case R.id.action_save:
        // The soft keyboard is hidden first, whether or not validation then passes.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View focusView = getCurrentFocus();
        if (imm != null && focusView != null) {
          IBinder token = focusView.getWindowToken();
          if (token != null) {
            imm.hideSoftInputFromWindow(token, 0);
          }
        }

        String title = titleInput.getText().toString().trim();
        // Title is checked before content; an empty field shakes and returns with nothing saved
        // and the screen still open.
        if (title == null || title.length() == 0) {
          titleInput.startAnimation(shakeAnimation);
          Toast.makeText(this, R.string.title_not_null, Toast.LENGTH_SHORT).show();
          return;
        }

        String content = contentInput.getText().toString().trim();
        if (content == null || content.length() == 0) {
          contentInput.startAnimation(shakeAnimation);
          Toast.makeText(this, R.string.content_not_null, Toast.LENGTH_SHORT).show();
          return;
        }

        if (diaryId == -1) {
          // When recording, a new entry is not saved and the screen stays open.
          if (recording) {
            Toast.makeText(this, R.string.recording_stop_recording_first, Toast.LENGTH_SHORT).show();
            return;
          } else {
            ContentResolver resolver = getContentResolver();
            ContentValues values = new ContentValues();
            values.put("d_title", title);
            values.put("d_content", content);
            values.put("d_create_time", AppUtils.currentTime());
            // A new row starts with server id "-1", sync status 0 and sync time 0; the zero sync
            // time makes the editor show it as unsynced when it is reopened.
            values.put("d_server_id", "-1");
            values.put("d_sync_status", 0);
            values.put("d_sync_time", 0);
            // With no logged-in user the teacher id is stored as null.
            UserInfo3 user = RedKangaroo.getInstance().getCurrentUser();
            values.put("d_teacher_id", user != null ? user.userId : null);
            resolver.insert(FamilyContract.Diary.CONTENT_URI, values);

            Toast.makeText(this, R.string.save_success, Toast.LENGTH_SHORT).show();
          }

        } else {
          ContentResolver resolver = getContentResolver();
          ContentValues values = new ContentValues();
          values.put("d_title", title);
          values.put("d_content", content);
          // Editing resets sync status to 0 but leaves the stored sync and create times as they
          // were.
          values.put("d_sync_status", 0);
          int rowCount = resolver.update(FamilyContract.Diary.CONTENT_URI, values, "_id=?",
              new String[] { String.valueOf(diaryId) });
          // Only counts of 1 and 0 show a toast; in every case the activity then returns RESULT_OK
          // and closes.
          if (rowCount == 1) {
            Toast.makeText(this, R.string.update_success, Toast.LENGTH_SHORT).show();
          } else if (rowCount == 0) {
            Toast.makeText(this, R.string.update_failed, Toast.LENGTH_SHORT).show();
          }
        }

        setResult(RESULT_OK);
        finish();
        break;

      case R.id.start_record:
        // Child 1 of the flipper is the recording view; the chronometer restarts from zero at each
        // start.
        viewFlipper.setDisplayedChild(1);
        recording = true;
        int rt = speechRecognizer.startListening(this);
        recordChronometer.setBase(SystemClock.elapsedRealtime());
        recordChronometer.start();
        // A non-zero code from startListening is shown appended to the error text, while the
        // recording view and the flag stay set.
        if (rt != 0) {
          Toast.makeText(
              this,
              getResources().getString(R.string.error)
                  + rt, Toast.LENGTH_SHORT).show();
        }
        break;

      case R.id.stop_record:
        viewFlipper.setDisplayedChild(0);
        recording = false;
        speechRecognizer.stopListening();
        recordChronometer.stop();
        break;
    }
  }

  @Override
  public void onInit(int arg0) {
  }

  @Override
  public void onBeginOfSpeech() {
    Toast.makeText(this, R.string.start_listening, Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onError(SpeechError arg0) {
  }

  @Override
  public void onEndOfSpeech() {
    Toast.makeText(this, R.string.stop_listening, Toast.LENGTH_SHORT).show();
    viewFlipper.setDisplayedChild(0);
    recording = false;
    recordChronometer.stop();
  }

  @Override
  public void onEvent(int arg0, int arg1, int arg2, Bundle arg3) {
  }

  @Override
  public void onResult(RecognizerResult results, boolean isLast) {
    // Each result, partial or final, is appended; the caret is then moved to the end even when
    // nothing was added.
    String text = parseResult(results.getResultString());
    if (text != null && text.length() > 0) {
      contentInput.append(text);
    }

    contentInput.setSelection(contentInput.getText().length());
  }

  @Override
  public void onVolumeChanged(int arg0) {
  }

  private final void initSpeechParams() {
    // "en_us" sets English only; any other value sets zh_cn and uses the value itself as the
    // accent, so the default gives zh_cn with accent "mandarin".
    String lang = preferences.getString("iat_language_preference", "mandarin");
    if (lang.equals("en_us")) {
      speechRecognizer.setParameter(SpeechConstant.LANGUAGE, "en_us");
    } else {
      speechRecognizer.setParameter(SpeechConstant.LANGUAGE, "zh_cn");
      speechRecognizer.setParameter(SpeechConstant.ACCENT, lang);
    }

    // Endpoint and punctuation settings are passed as strings from preferences, defaulting to
    // "4000", "1000" and "1"; the recorded audio goes to redkangaroo.pcm under the base directory.
    speechRecognizer.setParameter(SpeechConstant.VAD_BOS,
        preferences.getString("iat_vadbos_preference", "4000"));
    speechRecognizer.setParameter(SpeechConstant.VAD_EOS,
        preferences.getString("iat_vadeos_preference", "1000"));
    speechRecognizer.setParameter(SpeechConstant.ASR_PTT,
        preferences.getString("iat_punc_preference", "1"));
    speechRecognizer.setParameter(SpeechConstant.ASR_AUDIO_PATH,
        AppUtils.getBaseDir(this) + "/redkangaroo.pcm");
  }

  // Joins the first candidate word of each segment in the recognizer's JSON result
  private final String parseResult(String text) {
    StringBuffer ret = new StringBuffer();
    // For {"ws":[{"cw":[{"w":"hello"}]},{"cw":[{"w":" world"}]}]} this returns "hello world". Any
    // exception ends the loop and returns the words gathered so far, or an empty string for input
    // that does not parse.
    try {
      JSONTokener tokener = new JSONTokener(text);
      JSONObject joResult = new JSONObject(tokener);

      JSONArray words = joResult.getJSONArray("ws");
      for (int i = 0; i < words.length(); i++) {
        JSONArray items = words.getJSONObject(i).getJSONArray("cw");
        JSONObject obj = items.getJSONObject(0);
        ret.append(obj.getString("w"));
      }
    } catch (Exception e) {
    }
    return ret.toString();
  }
}
