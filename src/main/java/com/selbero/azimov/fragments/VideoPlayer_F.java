package com.selbero.azimov.fragments;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.selbero.azimov.R;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.Log;

/**
 * Plays the video the nav points at (its "url": a full url, or the name of a raw resource such as
 * "video") full screen. When the video ends, fails or cannot be found, the host activity is told
 * through its {@link MediaPlayer.OnCompletionListener}, if it is one.
 */
public class VideoPlayer_F extends Azimov_F {
    private static final String TAG = "VideoPlayer_F";

    /** The host has been told the video is over */
    private boolean mCompleted = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_player, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final VideoView videoView = (VideoView) view.findViewById(R.id.video_view);
        Uri videoUri = getVideoUri();
        if (videoUri == null) {
            Log.w(TAG, "No video for " + getNav());
            view.post(new Runnable() {
                @Override
                public void run() {
                    complete(null);
                }
            });
            return;
        }

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                complete(mp);
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.w(TAG, "Video error " + what + "/" + extra);
                complete(mp);
                return true;
            }
        });
        videoView.setVideoURI(videoUri);
        videoView.start();
    }

    /**
     * The nav's url as a Uri: used as is when it has a scheme, otherwise looked up as a raw
     * resource. Null when there is none.
     */
    private Uri getVideoUri() {
        Nav nav = getNav();
        String target = nav == null ? null : nav.toUri().getQueryParameter("url");
        if (TextUtils.isEmpty(target)) {
            return null;
        }
        if (target.contains("://")) {
            return Uri.parse(target);
        }
        String packageName = getActivity().getPackageName();
        int rawId = getResources().getIdentifier(target, "raw", packageName);
        return rawId == 0 ? null : Uri.parse("android.resource://" + packageName + "/" + rawId);
    }

    private void complete(MediaPlayer mp) {
        if (mCompleted) {
            return;
        }
        mCompleted = true;
        if (getActivity() instanceof MediaPlayer.OnCompletionListener) {
            ((MediaPlayer.OnCompletionListener) getActivity()).onCompletion(mp);
        }
    }
}
