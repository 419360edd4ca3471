/*
 * Reacts to page changes in EbookDetailActivity's pager. It pauses any audio still playing and,
 * when auto-play is on, replaces the running audio task with a new AudioTask for the selected
 * page's audio.
 */
package com.melvera.redkangaroo.family.activity;

import android.support.v4.view.ViewPager;
import android.util.Log;

import com.melvera.redkangaroo.family.model.CoursewarePage;

class EbookPageChangeListener implements ViewPager.OnPageChangeListener {

    private final EbookDetailActivity activity;

    EbookPageChangeListener(EbookDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        //左右滑动监听
    }

    @Override
    public void onPageSelected(int position) {//页面选择响应函数
        Log.d("rk", "onPageSelected");
        // The player may still be null if none has been created; only a player that is playing is
        // paused.
        if (activity.mediaPlayer != null) {
            if (activity.mediaPlayer.isPlaying()) {
                activity.mediaPlayer.pause();
                Log.d("rk", "mMediaPlayer.isPlaying()");
            }
        }
        if (activity.autoPlay) {
            // A previous task that is not cancelled yet is cancelled with interruption, so the old
            // page's task does not run alongside the new one; a fresh task is then created because
            // an AsyncTask can be executed only once.
            if (!(activity.audioTask == null || activity.audioTask
                    .isCancelled())) {
                activity.audioTask.cancel(true);
            }
            activity.audioTask = activity.new AudioTask(((CoursewarePage) activity.pages.get(position)).audio);
            activity.audioTask.execute();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {//滑动状态改变

    }
}
