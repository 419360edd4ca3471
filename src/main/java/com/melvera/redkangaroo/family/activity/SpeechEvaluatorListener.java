/*
 * Receives speech-evaluation callbacks for SpeechEvaluationActivity. On the final result or an
 * error it stops the recording animation, hides the speaking image and shows the speech button
 * again. A non-empty final result is parsed into a score and shown as one of three rating images,
 * and an error shows the lowest one. The other callbacks are only logged.
 */
package com.melvera.redkangaroo.family.activity;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.result.ResultBase;
import com.melvera.redkangaroo.family.speech.result.parser.SpeechResultParser;
import com.iflytek.cloud.EvaluatorListener;
import com.iflytek.cloud.EvaluatorResult;
import com.iflytek.cloud.SpeechError;

//评测监听接口
class SpeechEvaluatorListener implements EvaluatorListener {

    private final SpeechEvaluationActivity activity;

    SpeechEvaluatorListener(SpeechEvaluationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(EvaluatorResult result, boolean islast) {
        Log.d("rk", "evaluator result :" + islast);
        // Non-final results are ignored, so the screen stays in speaking mode until the last
        // result or an error arrives.
        if (islast) {
            StringBuilder resultBuffer = new StringBuilder();
            resultBuffer.append(result.getResultString());
            if (!TextUtils.isEmpty(resultBuffer)) {
                Log.d("rk", "evaluator result :" + resultBuffer.toString());
            }
            // speechingImage must hold an animation drawable, or this cast throws
            // ClassCastException.
            activity.mAnimationDrawable = (AnimationDrawable) activity.speechingImage.getDrawable();
            activity.mAnimationDrawable.stop();
            activity.speechingImage.setVisibility(View.GONE);
            activity.speechButton.setVisibility(View.VISIBLE);

            final String resultString = resultBuffer.toString();
            if (!TextUtils.isEmpty(resultString)) {
                // An empty result skips scoring and leaves the previous rating image in place.
                SpeechResultParser parser = new SpeechResultParser();
                ResultBase resultBase = parser.parse(resultString);
                Log.d("rk", "result =" + resultBase.average * 20);
                if (result != null) {
                    // The average is scaled by 20 and truncated before comparing: 4.5 gives 90
                    // (excellent), 3.5 gives exactly 70 (good) and 3.0 gives 60 (lowest); a scaled
                    // 84.9 truncates to 84 and drops to good.
                    if ((int) (resultBase.average * 20) >= 85) {
                        activity.mIseResultImg.setImageResource(R.drawable.speech_excellent);
                    } else if ((int) (resultBase.average * 20) >= 70) {
                        activity.mIseResultImg.setImageResource(R.drawable.speech_good);
                    } else {
                        activity.mIseResultImg.setImageResource(R.drawable.speech_jiayou);
                    }
                } else {
                    // "评测失败"
                    activity.mIseResultImg.setImageResource(R.drawable.speech_jiayou);
                }
            }
        }
    }

    @Override
    public void onError(SpeechError error) {
        activity.mAnimationDrawable = (AnimationDrawable) activity.speechingImage.getDrawable();
        activity.mAnimationDrawable.stop();
        activity.speechingImage.setVisibility(View.GONE);
        activity.speechButton.setVisibility(View.VISIBLE);
        // A null error counts as a plain end: it is only logged and the rating image is left
        // unchanged.
        if (error != null) {
            Log.d("rk", "error:" + error.getErrorCode() + "," + error.getErrorDescription());
            // "评测失败"
            activity.mIseResultImg.setImageResource(R.drawable.speech_jiayou);
        } else {
            Log.d("rk", "evaluator over");
        }
    }

    @Override
    public void onBeginOfSpeech() {
        Log.d("rk", "evaluator begin");
    }

    @Override
    public void onEndOfSpeech() {
        Log.d("rk", "evaluator stoped");
    }

    @Override
    public void onVolumeChanged(int v) {
        Log.d("rk", "当前音量：" + v);
    }

    @Override
    public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

    }
}
