/*
 * Fetches playable data for a video in the background and then either opens the player or reports
 * that the video cannot be played. The activity is held weakly and must be running both before the
 * download and before the result is acted on. The background step merges the returned JSON into
 * the given Video object. The UI step decides only by whether that object now has video files; the
 * result code is passed in but not consulted. An optional article id goes to the player and to the
 * error event.
 */
package cz.dornetix.blesk.util;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import cz.dornetix.blesk.R;
import cz.dornetix.blesk.VideoPlayerActivity;
import cz.dornetix.blesk.model.Video;
import cz.dornetix.blesk.tools.Analytics;
import cz.dornetix.blesk.tools.CNCData;
import cz.dornetix.tools.AsyncTask;
import cz.dornetix.tools.DataResponse;
import cz.dornetix.tools.DataUtil;
import cz.dornetix.tools.Tools;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class VideoDataTask extends AsyncTask<Void, Void, Integer> {
    /**
     * A weak reference keeps a pending task from holding a finished activity in memory.
     */
    private final WeakReference<Activity> _activityRef;
    private final Video video;
    private final String articleId;

    public VideoDataTask(Video video, Activity activity) {
        _activityRef = new WeakReference<>(activity);
        this.video = video;
        this.articleId = null;
    }

    public VideoDataTask(Video video, String articleId, Activity activity) {
        _activityRef = new WeakReference<>(activity);
        this.video = video;
        this.articleId = articleId;
    }

    @Override
    public Integer doInBackground(Void... voids) {
        Activity activity = _activityRef.get();
        // With no running activity nothing is downloaded and the result is -1.
        if (Tools.isActivityRunning(activity)) {
            try {
                DataResponse response = DataUtil
                                    .download("https://www.video-portal.example/embed/0/getVideoUrl?format=json&ids=" + video.getId())
                                    .withHeadParams(CNCData.getUserParams(activity))
                                    .asJSONObject();
                if (response.isSuccessful()) {
                    JSONObject json = response.getJSONObject();
                    if (json != null) {
                        // The response is keyed by the video id string. A missing key throws, and
                        // the task then falls through to -1.
                        JSONObject videoJson = json.getJSONObject(video.getIdString());
                        Video.updateData(video, videoJson);
                        // Result codes: 0 for success, -2 for a missing JSON body, the response's
                        // result code for an unsuccessful response, and -1 for no activity or any
                        // exception.
                        return 0;
                    } else {
                        return -2;
                    }
                }
                else {
                    return response.getResultCode();
                }
            } catch (Exception e) {
                //something went wrong
            }
        }
        return -1;
    }

    @Override
    public void onPostExecute(Integer code) {
        super.onPostExecute(code);
        Activity activity = _activityRef.get();
        if (Tools.isActivityRunning(activity)) {
            // A video that already had files before the task ran opens here even when the download
            // failed.
            if (video.hasVideoFiles()) {
                VideoPlayerActivity.openVideo(video, articleId, activity);
            } else {
                String msg = activity.getString(R.string.video_cant_be_played);
                cz.dornetix.blesk.tools.Tools.showMessage(msg, activity);

                Bundle error = new Bundle();
                error.putString("video_id", video.getIdString());
                error.putBoolean("premium", video.isPremium());
                error.putString("error_message", msg);
                // error_type 1 marks this "cannot be played" case in the player_error event.
                error.putInt("error_type", 1);
                if (!TextUtils.isEmpty(articleId)) {
                    error.putString("article_id", articleId);
                }
                Analytics.logEvent("player_error", error);
            }
        }
    }
}
