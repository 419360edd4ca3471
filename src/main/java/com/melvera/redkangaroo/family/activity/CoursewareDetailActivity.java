/*
 * Shows the stored details of one courseware, looked up in the local content provider by the uuid
 * or server id from the launching intent. onCreate checks the extras and starts LoadDetailTask,
 * which queries on a background thread. For a uuid lookup whose recorded size is zero, the task
 * adds up the files cached in a directory named by that uuid. onPostExecute then fills the text
 * views, or shows the empty view when no row was found. onDestroy cancels the task, so AsyncTask
 * calls onCancelled instead of applying the result to a finished activity.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.db.FamilyContract;
import com.melvera.redkangaroo.family.model.Courseware;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.melvera.redkangaroo.family.util.AppUtils;
import com.melvera.redkangaroo.family.util.DateFormatter;

import java.io.File;

public class CoursewareDetailActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Once onCreate passes its check, at least one of serverId and uuid is non-null. The task
     * looks up by uuid whenever it is present.
     */
    private String serverId;
    private String uuid;
    private LoadDetailTask loadTask;

    private TextView titleView;
    private TextView categoryView;
    private TextView authorView;
    private TextView createTimeView;
    private TextView syncTimeView;
    private TextView sizeView;
    private Button closeButton;
    private LinearLayout likeContainer;
    private TextView likeNumView;
    private LinearLayout emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.courseware_detail);
        titleView = (TextView) this.findViewById(R.id.title);
        categoryView = (TextView) this.findViewById(R.id.category);
        authorView = (TextView) this.findViewById(R.id.author);
        createTimeView = (TextView) this.findViewById(R.id.create_time);
        syncTimeView = (TextView) this.findViewById(R.id.sync_time);
        sizeView = (TextView) this.findViewById(R.id.size);
        closeButton = (Button) this.findViewById(R.id.action_close);
        closeButton.setOnClickListener(this);
        likeNumView = (TextView) this.findViewById(R.id.like_num);
        emptyView = (LinearLayout) this.findViewById(R.id.empty_view);
        likeContainer = (LinearLayout) findViewById(R.id.likeornot);
        Intent intent = this.getIntent();
        if (intent != null){
            serverId = intent.getStringExtra("key_server_id");
            uuid = intent.getStringExtra("key_uuid");
        }
        
        // With neither id there is nothing to look up, so a toast is shown and the activity closes
        // without starting a task.
        if (serverId == null && uuid == null){
            Toast.makeText(this, R.string.courseware_not_found, Toast.LENGTH_SHORT).show();
            finish();
        }
        else{
            // On a fresh onCreate the field is still null, so this cancels only when a task
            // already exists.
            if (loadTask != null && !loadTask.isCancelled()){
                loadTask.cancel(true);
            }
            loadTask = new LoadDetailTask(this, serverId, uuid);
            loadTask.execute();
            UserInfo3 current = RedKangaroo.getInstance().getCurrentUser();
            if (current != null){
                new UserActionTask(current.userId, "课件详情").start();
            }else{
                new UserActionTask(null, "课件详情").start();
            }
           
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here stops onPostExecute from running, so the views are not filled after the
        // activity is destroyed.
        if (loadTask != null && !loadTask.isCancelled()){
            loadTask.cancel(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_close:
                finish();
                break;
        }
    }

    /**
     * A non-static inner class, so onPostExecute can write directly into the activity's views.
     */
    private final class LoadDetailTask extends AsyncTask<Void, Void, Boolean> {
        private final Context context;
        private final String requestServerId;
        private final String requestUuid;
        private Courseware courseware;
        /**
         * Total length in bytes of the cached files; it starts at 0 and only grows in
         * doInBackground.
         */
        private long cacheSize;

        public LoadDetailTask(Context context, String serverId, String uuid) {
            this.context = context;
            this.requestServerId = serverId;
            this.requestUuid = uuid;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            ContentResolver resolver = context.getContentResolver();
            // The uuid takes priority; the server id is used only when no uuid was given.
            if (requestUuid != null) {
                Cursor cursor = resolver.query(FamilyContract.Courseware.CONTENT_URI,
                        FamilyContract.Courseware.PROJECTION,
                        "c_uuid=?", new String[]{ requestUuid }, null);
                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        courseware = Courseware.fromCursor(cursor);
                        // The size is recomputed only when the stored value is 0. For example,
                        // cached files of 1000 and 2500 bytes give 3500. A missing directory
                        // leaves the size at 0.
                        if (courseware != null && courseware.size == 0){
                            File dir = new File(AppUtils.getDirectory(context, 3), requestUuid);
                            if (dir.exists() && dir.isDirectory()){
                                File[] cacheFileItems = dir.listFiles();
                                for (File f : cacheFileItems){
                                    // Once the task is cancelled the remaining files are not
                                    // counted, but the partial sum is still assigned.
                                    if (! isCancelled() && f.exists() && f.isFile()){
                                        cacheSize += f.length();
                                    }
                                }
                            }
                            courseware.size = cacheSize;
                        }
                    }
                    cursor.close();
                }
            } else if (requestServerId != null) {
                Cursor cursor = resolver.query(FamilyContract.Courseware.CONTENT_URI,
                        FamilyContract.Courseware.PROJECTION,
                        "c_server_id=?", new String[]{ requestServerId }, null);
                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        courseware = Courseware.fromCursor(cursor);
                    }
                    cursor.close();
                }
            }
            // Always returns true; onPostExecute decides what to show by whether a courseware was
            // found.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (courseware != null) {
                titleView.setText(courseware.name);
                authorView.setText(courseware.teacherName);
                createTimeView.setText(DateFormatter.formatTime(courseware.createTime));
                // A syncTime of 0 shows the unsynced label and hides the like count; otherwise
                // both the sync time and the like count are shown.
                if (courseware.syncTime == 0) {
                    syncTimeView.setText(R.string.unsynced);
                    likeContainer.setVisibility(View.GONE);
                    
                }
                else {
                    syncTimeView.setText(DateFormatter.formatTime(courseware.syncTime));
                    likeContainer.setVisibility(View.VISIBLE);
                    likeNumView.setText(String.valueOf(courseware.likeCount));
                    
                }
                sizeView.setText(AppUtils.formatSize(courseware.size));
            }else{
                // No matching row was found, so the empty view replaces the details.
                if (emptyView != null && emptyView.getVisibility() != View.VISIBLE){
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
           
        }
    }

}
