/*
 * Shows and edits the user's settings, keeping each control in step with a key in the default
 * SharedPreferences. onCreate reads each stored value into its spinner or checkbox and then
 * registers this activity as the listener. Every later change is written straight back through
 * onItemSelected or onCheckedChanged with a synchronous commit. Two AsyncTask inner classes work
 * on the same image cache directory: CacheSizeTask sums its size when the page opens, and
 * ClearCacheTask deletes its files when the clear button is pressed. Both update cacheSizeText and
 * clearCacheButton on the main thread and are cancelled in onDestroy.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.melvera.redkangaroo.family.util.AppUtils;

import java.io.File;

/**
 * Settings page.
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {

    private ImageButton backButton;
    private CheckBox wifiOnlyCheckBox;
    private CheckBox promptSoundCheckBox;
    private TextView cacheSizeText;
    private Button clearCacheButton;
    private Spinner imageModeSpinner;
    private Spinner downloadModeSpinner;
    /**
     * Size scan started in onCreate; it is kept so onDestroy can cancel it.
     */
    private CacheSizeTask cacheSizeTask;
    /**
     * Latest clear run; a new press cancels the previous run before replacing it, and onDestroy
     * cancels it.
     */
    private ClearCacheTask clearCacheTask;
    /**
     * Default shared preferences, which hold every key this page reads and writes.
     */
    private SharedPreferences prefs;

    private CheckBox traceCheckBox;
    private Button viewTraceButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        backButton = (ImageButton)findViewById(R.id.action_back);
        backButton.setOnClickListener(this);

        imageModeSpinner = (Spinner)findViewById(R.id.image_mode);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.image_mode, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        imageModeSpinner.setAdapter(adapter);
        // The stored index picks the initial entry of R.array.image_mode; index 0, the first
        // entry, is used when nothing has been saved yet.
        imageModeSpinner.setSelection(prefs.getInt("key_image_mode", 0));
        imageModeSpinner.setOnItemSelectedListener(this);

        downloadModeSpinner = (Spinner)findViewById(R.id.download_mode);
        ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(this, R.array.download_mode, android.R.layout.simple_spinner_item);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        downloadModeSpinner.setAdapter(adapter1);
        downloadModeSpinner.setSelection(prefs.getInt("key_download_mode", 0));
        downloadModeSpinner.setOnItemSelectedListener(this);

        wifiOnlyCheckBox = (CheckBox)findViewById(R.id.network_wifi_only);
        // Defaults differ per key: wifi-only and exception tracing start off, and the download
        // prompt sound starts on.
        wifiOnlyCheckBox.setChecked(prefs.getBoolean("key_use_wifi_only", false));
        wifiOnlyCheckBox.setOnCheckedChangeListener(this);

        promptSoundCheckBox = (CheckBox)findViewById(R.id.download_setting_prompt_sound);
        promptSoundCheckBox.setChecked(prefs.getBoolean("key_play_download_prompt", true));
        promptSoundCheckBox.setOnCheckedChangeListener(this);

        cacheSizeText = (TextView)findViewById(R.id.image_cache_size);
        clearCacheButton = (Button)findViewById(R.id.btn_clear_image_cache);
        clearCacheButton.setOnClickListener(this);

        traceCheckBox = (CheckBox)findViewById(R.id.exception_trace_value);
        traceCheckBox.setChecked(prefs.getBoolean("key_trace_exception", false));
        traceCheckBox.setOnCheckedChangeListener(this);

        viewTraceButton = (Button)findViewById(R.id.view_trace_files);
        viewTraceButton.setOnClickListener(this);

        // Cancels any earlier size scan still running before a fresh one starts, so only one
        // result writes to cacheSizeText.
        if (this.cacheSizeTask != null && !this.cacheSizeTask.isCancelled()) {
            this.cacheSizeTask.cancel(true);
        }

        this.cacheSizeTask = new CacheSizeTask(this);
        this.cacheSizeTask.execute();

        // When nobody is signed in, the action is reported with a null user id, so the report is
        // sent either way.
        UserInfo3 user = RedKangaroo.getInstance().getCurrentUser();
        if (user != null) {
            new UserActionTask(user.userId, "设置").start();
        }
        else {
            new UserActionTask(null, "设置").start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // cancel(true) may interrupt the background thread, and a cancelled AsyncTask skips
        // onPostExecute.
        if (this.cacheSizeTask != null && !this.cacheSizeTask.isCancelled()) {
            this.cacheSizeTask.cancel(true);
        }

        if (this.clearCacheTask != null && !this.clearCacheTask.isCancelled()) {
            this.clearCacheTask.cancel(true);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;

        switch (v.getId()) {
        case R.id.action_back:
            finish();
            break;
        // Pressing clear while a run is in progress abandons that run and starts over with a new
        // task.
        case R.id.btn_clear_image_cache:
            if (this.clearCacheTask != null && !this.clearCacheTask.isCancelled()) {
                this.clearCacheTask.cancel(true);
            }

            this.clearCacheTask = new ClearCacheTask(this);
            this.clearCacheTask.execute();
            break;
        case R.id.view_trace_files:
            // The explicit class makes TraceFileActivity the target; the action and category do
            // not affect which activity opens.
            intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setClass(this, TraceFileActivity.class);
            startActivity(intent);
            break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        SharedPreferences.Editor editor;

        // Cases are chosen by the spinner's view id, so both spinners share this one listener.
        switch (parent.getId()) {
        case R.id.image_mode:
            // Image mode is applied to the running app before it is saved; download mode is only
            // saved.
            RedKangaroo.getInstance().applyImageMode(position);
            editor = prefs.edit();
            editor.putInt("key_image_mode", position);
            // commit() writes synchronously, on the main thread, and returns only after the value
            // is stored.
            editor.commit();
            break;
        case R.id.download_mode:
            editor = prefs.edit();
            editor.putInt("key_download_mode", position);
            editor.commit();
            break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    @Override
    public void onCheckedChanged(CompoundButton checkbox, boolean check) {
        SharedPreferences.Editor editor;

        // Each checkbox maps to exactly one boolean key, and the value written is the new checked
        // state.
        switch (checkbox.getId()) {
        case R.id.network_wifi_only:
            editor = prefs.edit();
            editor.putBoolean("key_use_wifi_only", check);
            editor.commit();
            break;
        case R.id.download_setting_prompt_sound:
            editor = prefs.edit();
            editor.putBoolean("key_play_download_prompt", check);
            editor.commit();
            break;
        case R.id.exception_trace_value:
            editor = prefs.edit();
            editor.putBoolean("key_trace_exception", check);
            editor.commit();
            break;
        }

    }

    /**
     * Deletes the plain files directly inside the image cache directory on a background thread;
     * subdirectories and their contents are left in place.
     */
    private final class ClearCacheTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Same directory as CacheSizeTask, so the size shown and the files deleted refer to the
         * same place.
         */
        private final File cacheDir;
        private final Context context;

        private static final int RESULT_SUCCESS = 0;
        private static final int RESULT_CANCELLED = 1;

        public ClearCacheTask(Context context) {
            this.context = context;
            // Universal Image Loader's StorageUtils resolves ".redkangaroo/cache" to a directory
            // for this app.
            this.cacheDir = com.nostra13.universalimageloader.utils.StorageUtils.getOwnCacheDirectory(this.context, ".redkangaroo/cache");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the main thread before the background work; the button stays disabled until
            // the run ends or is cancelled.
            cacheSizeText.setText(R.string.clearing);
            clearCacheButton.setEnabled(false);
        }

        @Override
        protected Integer doInBackground(Void... arg0) {
            int result = RESULT_SUCCESS;
            // listFiles() returns null when the directory is missing or unreadable; there is then
            // nothing to delete.
            File[] files = this.cacheDir.listFiles();
            if (files == null) {
                return result;
            }

            // Cancellation is checked once per file, so a cancel request stops the loop before the
            // next deletion; files already deleted stay deleted.
            for (File f : files) {
                if (this.isCancelled()) {
                    result = RESULT_CANCELLED;
                    break;
                }

                // Only regular files are deleted, and the loop continues whether or not a delete
                // succeeds.
                if (f.exists() && f.isFile()) {
                    f.delete();
                }
            }

            return result;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            clearCacheButton.setEnabled(true);
        }

        @Override
        protected void onPostExecute(Integer result) {
            showClearResult(result);
        }

        /**
         * Sets the displayed size to formatSize(0L), shows a toast and re-enables the button;
         * result is not consulted.
         */
        protected void showClearResult(Integer result) {
            cacheSizeText.setText(AppUtils.formatSize(0L));
            Toast.makeText(this.context, R.string.image_cache_cleared,
                    Toast.LENGTH_SHORT).show();

            clearCacheButton.setEnabled(true);
        }
    }

    /**
     * Sums the lengths of the entries directly inside the image cache directory on a background
     * thread and shows the total.
     */
    private final class CacheSizeTask extends AsyncTask<Void, Void, Integer> {
        private final File cacheDir;
        /**
         * Written by doInBackground and read by onPostExecute; AsyncTask makes the background
         * writes visible to the main thread.
         */
        private long totalSize = 0;

        private static final int RESULT_SUCCESS = 0;
        private static final int RESULT_CANCELLED = 1;

        public CacheSizeTask(Context context) {
            this.cacheDir = com.nostra13.universalimageloader.utils.StorageUtils.getOwnCacheDirectory(context, ".redkangaroo/cache");
        }

        @Override
        protected Integer doInBackground(Void... arg0) {
            int result = RESULT_SUCCESS;
            // Null when the directory does not exist; the size then stays 0.
            File[] files = this.cacheDir.listFiles();
            if (files == null) {
                return result;
            }

            // Only top-level entries are counted, and directories are not descended into. For
            // files of 1024, 2048 and 0 bytes the total is 3072, which AppUtils.formatSize turns
            // into the displayed text.
            for (File f : files) {
                if (this.isCancelled()) {
                    result = RESULT_CANCELLED;
                    break;
                }
                
                this.totalSize += f.length();
            }

            return result;
        }

        /**
         * Runs only for a task that was not cancelled, so a partial total from a cancelled loop is
         * never shown.
         */
        @Override
        protected void onPostExecute(Integer result) {
            showCacheSize(result);
        }

        protected void showCacheSize(Integer result) {
            cacheSizeText.setText(AppUtils.formatSize(this.totalSize));
        }
    }

}
