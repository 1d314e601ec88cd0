/*
 * Callback for a tapped video, passing the video and the image view shown for it.
 */
package cz.dornetix.blesk.util;

import android.widget.ImageView;

import cz.dornetix.blesk.model.Video;

public interface VideoClickListener {
    void onVideoClicked(Video video, ImageView view);
}
