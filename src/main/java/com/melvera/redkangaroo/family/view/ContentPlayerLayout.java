/*
 * Shows one courseware page inside a PlayerLayout: a title, HTML text, an image gallery, and
 * buttons that play the page's audio in place and hand its video to another activity.
 * onFinishInflate looks up the child views once. initPage then copies a page into the inherited
 * mPage, sets which views show, fills the gallery, and starts a background task that prepares a
 * fresh MediaPlayer. Audio clicks toggle that player, stopMediaPlayer releases it, and gallery
 * taps open PreviewActivity.
 */
package com.melvera.redkangaroo.family.view;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.adapter.ImageGalleryAdapter;
import com.melvera.redkangaroo.family.activity.PreviewActivity;
import com.melvera.redkangaroo.family.model.Courseware;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ContentPlayerLayout extends PlayerLayout implements AdapterView.OnItemClickListener {

    private final Context mContext;
    ImageButton mActionPlayAudio;
    private ImageButton mActionPlayVideo;
    private TextView mPageTitle;
    /**
     * Backing list of the gallery adapter. initPage replaces its contents and then notifies the
     * adapter, and onItemClick sends it to the preview screen.
     */
    public final ArrayList<String> mImages = new ArrayList<String>();
    public Gallery mImageGallery;
    public final ImageGalleryAdapter mGalleryAdapter;
    private TextView mPageContent;
    /**
     * initPage creates a new player on each call, and stopMediaPlayer sets it to null. The click
     * handler checks for null before using it.
     */
    private MediaPlayer mMediaPlayer;
    private PrepareMediaTask mPrepareMediaTask;

    /**
     * Each constructor marks the layout as template 1, copies that into the inherited page, and
     * binds the adapter to mImages so later changes to that list reach the gallery.
     */
    public ContentPlayerLayout(Context context) {
        super(context);
        mContext = context;
        super.mTemplate = 1;
        super.mPage.template = mTemplate;
        mGalleryAdapter = new ImageGalleryAdapter(context, mImages);
    }

    public ContentPlayerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        super.mTemplate = 1;
        super.mPage.template = mTemplate;
        mGalleryAdapter = new ImageGalleryAdapter(context, mImages);
    }

    public ContentPlayerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        super.mTemplate = 1;
        super.mPage.template = mTemplate;
        mGalleryAdapter = new ImageGalleryAdapter(context, mImages);
    }

    /**
     * initPage uses these views and calls mImageGallery without a null check, so it must run after
     * inflation. Both buttons report to this layout's onClick and are told apart by view id.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mPageTitle = (TextView) findViewById(R.id.page_title);

        mActionPlayAudio = (ImageButton) findViewById(R.id.action_play_audio);
        mActionPlayAudio.setOnClickListener(this);

        mActionPlayVideo = (ImageButton) findViewById(R.id.action_play_video);
        mActionPlayVideo.setOnClickListener(this);

        mImageGallery = (Gallery) findViewById(R.id.image_gallery);
        mImageGallery.setAdapter(mGalleryAdapter);
        mImageGallery.setOnItemClickListener(this);

        mPageContent = (TextView) findViewById(R.id.page_content);
    }

    /**
     * Copies the page into mPage and then syncs each view with it. A view is shown when its value
     * is non-empty and set to GONE otherwise, and visibility is only written when it differs.
     */
    @Override
    public void initPage(Courseware.Page page) {

        // initialize the pag objects.
        mPage.folder = page.folder;
        mPage.title = page.title;
        mPage.content = page.content;
        mPage.images.addAll(page.images);
        mPage.audio = page.audio;
        mPage.video = page.video;

        if (mPage.title != null && mPage.title.length() != 0) {
            if (mPageTitle != null) {
                if (mPageTitle.getVisibility() != View.VISIBLE) {
                    mPageTitle.setVisibility(View.VISIBLE);
                }
            }
            mPageTitle.setText(mPage.title);
        } else {
            if (mPageTitle != null) {
                if (mPageTitle.getVisibility() != View.GONE) {
                    mPageTitle.setVisibility(View.GONE);
                }
            }
        }

        if (mPage.audio != null && mPage.audio.length() != 0) {
            if (mActionPlayAudio != null) {
                if (mActionPlayAudio.getVisibility() != View.VISIBLE) {
                    mActionPlayAudio.setVisibility(View.VISIBLE);
                    // Enabled state changes only when visibility actually flips. PrepareMediaTask
                    // disables the button again while audio loads.
                    mActionPlayAudio.setEnabled(true);
                }
            }
        } else {
            if (mActionPlayAudio != null) {
                if (mActionPlayAudio.getVisibility() != View.GONE) {
                    mActionPlayAudio.setVisibility(View.GONE);
                    mActionPlayAudio.setEnabled(false);
                }
            }
        }

        if (mPage.video != null && mPage.video.length() != 0) {
            if (mActionPlayVideo != null) {
                if (mActionPlayVideo.getVisibility() != View.VISIBLE) {
                    mActionPlayVideo.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (mActionPlayVideo != null) {
                if (mActionPlayVideo.getVisibility() != View.GONE) {
                    mActionPlayVideo.setVisibility(View.GONE);
                }
            }
        }

        // This block also toggles mPageContent, but the text block below runs later and decides
        // its final visibility.
        if (mPage.images != null) {
            int imageCount = mPage.images.size();
            if (mPage.images.size() > 0) {
                if (mPageContent != null) {
                    if (mPageContent.getVisibility() != View.VISIBLE) {
                        mPageContent.setVisibility(View.VISIBLE);
                    }
                }
                mImages.clear();
                mImages.addAll(mPage.images);
                mGalleryAdapter.notifyDataSetChanged();
                // With three images, index 1 is selected. A single image selects index 0.
                if (imageCount >= 2) {
                    mImageGallery.setSelection(1);
                } else {
                    mImageGallery.setSelection(0);
                }
            } else {
                if (mPageContent != null) {
                    if (mPageContent.getVisibility() != View.GONE) {
                        mPageContent.setVisibility(View.GONE);
                    }
                }
            }

        }

        if (mPage.content != null && mPage.content.length() != 0) {
            if (mPageContent != null) {
                if (mPageContent.getVisibility() != View.VISIBLE) {
                    mPageContent.setVisibility(View.VISIBLE);
                }
                mPageContent.setText(Html.fromHtml(mPage.content));
            }
        } else {
            if (mPageContent != null) {
                if (mPageContent.getVisibility() != View.GONE) {
                    mPageContent.setVisibility(View.GONE);
                }
            }
        }

        // A new player is built for each page. The completion listener restores the play icon, so
        // the next tap starts the audio again.
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mActionPlayAudio != null) {
                    mActionPlayAudio.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_audio_play));
                }
            }

        });

        if (mMediaPlayer != null && mPage.audio != null) {
            // Audio starting with http is streamed from that address. Any other value is a file
            // name resolved against the page folder and is used only if it names an existing
            // regular file; otherwise no task starts.
            if (mPage.audio.startsWith("http")) {
                // A live earlier task is cancelled, which keeps its onPostExecute from touching
                // the button.
                if (mPrepareMediaTask != null && !mPrepareMediaTask.isCancelled()) {
                    mPrepareMediaTask.cancel(true);
                }
                mPrepareMediaTask = new PrepareMediaTask(mPage.audio);
                mPrepareMediaTask.execute();
            } else {
                File file = new File(mPage.folder, mPage.audio);
                if (file.exists() && file.isFile()) {
                    if (mPrepareMediaTask != null && !mPrepareMediaTask.isCancelled()) {
                        mPrepareMediaTask.cancel(true);
                    }
                    mPrepareMediaTask = new PrepareMediaTask(file.getAbsolutePath());
                    mPrepareMediaTask.execute();
                }
            }
        }
    }

    /**
     * Afterwards audio clicks do nothing until initPage builds another player.
     */
    @Override
    public final void stopMediaPlayer() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_play_audio:
                if (mMediaPlayer != null) {
                    if (mMediaPlayer.isPlaying()) {
                        mMediaPlayer.pause();
                        mActionPlayAudio.setImageDrawable(getResources().getDrawable(
                                R.drawable.ic_audio_play));
                    } else {
                        mMediaPlayer.start();
                        mActionPlayAudio.setImageDrawable(getResources().getDrawable(
                                R.drawable.ic_audio_pause));
                    }
                }
                break;

            case R.id.action_play_video:
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                }

                // 分网络与本地两种请情况
                if (mPage.video.startsWith("http")) {// 网络
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The video goes out as ACTION_VIEW with type video/mp4. A local file that
                    // does not exist leads to no action.
                    intent.setDataAndType(Uri.parse(mPage.video), "video/mp4");
                    mContext.startActivity(intent);

                } else {// 本地
                    File file = new File(mPage.folder, mPage.video);
                    if (file.exists() && file.isFile()) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(file), "video/mp4");
                        mContext.startActivity(intent);
                    }
                }
                break;
        }
    }

    /**
     * Passes the tapped position, the image list and the page folder to PreviewActivity.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setClass(mContext, PreviewActivity.class);
        intent.putExtra("key_index", position);
        intent.putStringArrayListExtra("key_preview_images", mImages);
        intent.putExtra("key_folder", mPage.folder);
        mContext.startActivity(intent);
    }

    /**
     * Prepares audio off the UI thread, because MediaPlayer.prepare blocks until the source is
     * ready.
     */
    private final class PrepareMediaTask extends AsyncTask<Void, Integer, Boolean> {

        private final String mAudio;
        private final MediaPlayer mPlayer;

        public PrepareMediaTask(String audio) {
            mAudio = audio;
            // The player is captured here, so the task prepares this instance even if initPage
            // later replaces mMediaPlayer.
            mPlayer = mMediaPlayer;
        }

        /**
         * Runs on the UI thread before the work starts, greying out the button so a tap cannot
         * start an unprepared player.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (mActionPlayAudio != null) {
                if (mActionPlayAudio.isEnabled()) {
                    mActionPlayAudio.setEnabled(false);
                    mActionPlayAudio.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_audio_disable));
                }
            }

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Preparation errors give a false result, so the button stays disabled when the
            // player never became ready.
            try {
                // setDataSource accepts a URL or an absolute path, which is why local audio is
                // passed through getAbsolutePath.
                mPlayer.setDataSource(mAudio);
                mPlayer.prepare();
            } catch (IllegalArgumentException |
                    SecurityException |
                    IllegalStateException |
                    IOException e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // A false result leaves the button disabled with the disabled icon.
            if (result && mActionPlayAudio != null) {
                if (!mActionPlayAudio.isEnabled()) {
                    mActionPlayAudio.setEnabled(true);
                    mActionPlayAudio.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_audio_play));
                }
            }
        }

    }

}
