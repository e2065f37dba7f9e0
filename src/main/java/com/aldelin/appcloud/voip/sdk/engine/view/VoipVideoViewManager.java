/*
 * Keeps one shared map from a user key to a VideoMode pair of view and track, and links the two
 * once both halves of a pair are present. setRemoteRender and setVideoTrack each create or update
 * the entry for a key, so they may be called in either order. Whichever call arrives second wraps
 * the view in a new VideoRenderer and passes it to the track's a method. The local camera preview
 * is stored under the fixed key localUserId. The release methods call release on stored views and
 * drop their entries.
 */
package com.aldelin.appcloud.voip.sdk.engine.view;

import com.aldelin.appcloud.voip.sdk.engine.binstack.util.FinLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.webrtc.VideoRenderer;
import org.webrtc.VideoTrack;
import org.webrtc.k;

/**
 * 视频会议管理类
 *
 */
public class VoipVideoViewManager {

    /**
     * Volatile, so the double-checked locking in getInstance never hands out a half-built instance
     * to another thread.
     */
    static volatile VoipVideoViewManager manager;

    /**
     * Read once when the class loads; getLocalRender and setRemoteRender fetch it again if it is
     * still null, because it is passed to each view's init.
     */
    public static k.a_2 baseContext = k.a().b();
    private String tag = "VoipVideoViewManager";

    private VoipVideoViewManager() {
        FinLog.i(tag, "init VoipVideoViewManager: " + VoipVideoViewManager.this.getClass());
    }

    public static VoipVideoViewManager getInstance() {
        if (manager == null) {
            synchronized (VoipVideoViewManager.class) {
                if (manager == null) {
                    manager = new VoipVideoViewManager();
                }
            }
        }
        return manager;
    }

    // 预览画面自定义key
    public String localUserId = "local_id";
    // 存储已创建的render
    HashMap<String, VideoMode> renders = new HashMap<String, VideoMode>();

    // 摄像头视图
    public VoipVideoView getLocalRender() {
        // The context is refreshed here even though getRemoteRender does not use it.
        if (baseContext == null)
            baseContext = k.a().b();
        return getRemoteRender(localUserId);
    }

    // 摄像头视图
    public void setLocalRender(VoipVideoView voipVideoView) {
        // The view is flagged as local before it goes through the shared path, where the local key
        // also turns mirroring off.
        voipVideoView.setIsLocal(true);

        setRemoteRender(voipVideoView, localUserId);
    }

    //get remote view
    public VoipVideoView getRemoteRender(String key_uId) {
        FinLog.i(tag, "getRemoteRender::" + key_uId);
        // The key must already have an entry: the map lookup gives null for an unknown key, and
        // reading its field then throws a NullPointerException.
        return renders.get(key_uId).voipVideoView;
    }

    //set render
    public void setRemoteRender(VoipVideoView voipVideoView, String key_UId) {
        try {
            if (baseContext == null)
                baseContext = k.a().b();
            VideoMode videoMode;
            //如果存在
            if (renders.containsKey(key_UId)) {
                videoMode = renders.get(key_UId);
                // Rebinding an existing key keeps any track already stored, so a new view can
                // replace an old one without a new setVideoTrack call.
                videoMode.voipVideoView = voipVideoView;
            } else {
                videoMode = new VideoMode(voipVideoView, null);
                renders.put(key_UId, videoMode);
            }
            // init runs on every call, including when a view is rebound to an existing key.
            voipVideoView.init(baseContext, null);
            if (key_UId.equals(localUserId)) {
                voipVideoView.setMirror(false);
            }
            // With no track yet the entry just waits; for example, after setRemoteRender(view,
            // "u1") the entry holds (view, null), and a later setVideoTrack("u1", t) completes and
            // links it.
            if (videoMode.videoTrack != null)
                videoMode.videoTrack.a(new VideoRenderer(voipVideoView));

            FinLog.i(tag, "init Render for user=" + key_UId + " ::baseContext=" + baseContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setVideoTrack(String key_UId, VideoTrack v) {
        VideoMode videoMode;
        //如果存在
        if (renders.containsKey(key_UId)) {
            videoMode = renders.get(key_UId);
            videoMode.videoTrack = v;
        } else {
            videoMode = new VideoMode(null, v);
            renders.put(key_UId, videoMode);
        }
        FinLog.i(tag, "setVideoTrack for user==" + key_UId);
        // Mirrors the check in setRemoteRender, so the link is made by whichever of the two calls
        // completes the pair.
        if (videoMode.voipVideoView != null)
            videoMode.videoTrack.a(new VideoRenderer(videoMode.voipVideoView));
    }

    public void releaseRender(String key_uId) {
        if (renders.containsKey(key_uId)) {

            VideoMode videoMode = renders.get(key_uId);
            if (videoMode.voipVideoView != null) {
                // Only the view is released; the stored track is dropped with the entry.
                videoMode.voipVideoView.release();

            }

            renders.remove(key_uId);
            FinLog.i(tag, "release render for user=" + key_uId);
        }
    }

    public void releaseAllRenders() {
        try {
            if (renders != null && renders.size() > 0) {
                Iterator<Map.Entry<String, VideoMode>> iterator = renders.entrySet().iterator();

                // Views are gathered first and released only after iteration ends, so the map is
                // not touched while it is being walked.
                ArrayList<VideoMode> videoModes = new ArrayList<VoipVideoViewManager.VideoMode>();

                while (iterator.hasNext()) {
                    Map.Entry<String, VideoMode> entry = iterator.next();
                    VideoMode videoMode_n = entry.getValue();
                    if (videoMode_n.voipVideoView != null) {
                        videoModes.add(entry.getValue());
                    }

                    FinLog.i(tag, "release render for : " + entry.getKey());
                }

                for (VideoMode videoMode : videoModes) {
                    videoMode.voipVideoView.release();
                }
                // Entries with no view, which hold only a track, are removed here as well.
                renders.clear();
                FinLog.i(tag, "all renders released!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Non-static inner class; either field may be null until its matching setter runs.
     */
    public class VideoMode {
        //保存的是videoView
        VoipVideoView voipVideoView;
        //保存的是视频轨道
        VideoTrack videoTrack;

        public VideoMode(VoipVideoView voipVideoView, VideoTrack videoTrack) {
            this.voipVideoView = voipVideoView;
            this.videoTrack = videoTrack;
        }
    }

}
