// Stands in for WebRTC's CameraCapturer (WebRTC's native library can't run here); a plain
// stand-in keeping one camera session at a time: start, stop, a new format and a switch to the
// next device camera each end the session and open the next one.
package org.webrtc;

import android.content.Context;

abstract class CameraCapturer implements CameraVideoCapturer {

    private final CameraEventsHandler eventsHandler;
    private final CameraEnumerator cameraEnumerator;
    private String cameraName;
    private Context applicationContext;
    private SurfaceTextureHelper surfaceTextureHelper;
    private CameraSession currentSession;
    private int width;
    private int height;
    private int framerate;

    private final CameraSession.Events sessionEvents = new CameraSession.Events() {
        @Override
        public void onCameraOpening() {
            if (eventsHandler != null) {
                eventsHandler.onCameraOpening(cameraName);
            }
        }

        @Override
        public void onCameraClosed(CameraSession session) {
            if (eventsHandler != null) {
                eventsHandler.onCameraClosed();
            }
        }
    };

    private final CameraSession.CreateSessionCallback createSessionCallback = new CameraSession.CreateSessionCallback() {
        @Override
        public void onDone(CameraSession session) {
            currentSession = session;
        }

        // A failed open goes straight to onCameraError, whereas WebRTC's capturer first retries
        // the open a few times after a delay.
        @Override
        public void onFailure(String error) {
            currentSession = null;
            if (eventsHandler != null) {
                eventsHandler.onCameraError(error);
            }
        }
    };

    CameraCapturer(String cameraName, CameraEventsHandler eventsHandler, CameraEnumerator cameraEnumerator) {
        this.cameraName = cameraName;
        this.eventsHandler = eventsHandler;
        this.cameraEnumerator = cameraEnumerator;
    }

    protected abstract void createCameraSession(CameraSession.CreateSessionCallback createSessionCallback,
            CameraSession.Events events, Context applicationContext, SurfaceTextureHelper surfaceTextureHelper,
            String cameraName, int width, int height, int framerate);

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext) {
        this.surfaceTextureHelper = surfaceTextureHelper;
        this.applicationContext = applicationContext;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        this.framerate = framerate;
        if (currentSession == null) {
            createCameraSession(createSessionCallback, sessionEvents, applicationContext, surfaceTextureHelper,
                    cameraName, width, height, framerate);
        }
    }

    @Override
    public synchronized void stopCapture() {
        if (currentSession != null) {
            currentSession.stop();
            currentSession = null;
        }
    }

    @Override
    public synchronized void changeCaptureFormat(int width, int height, int framerate) {
        stopCapture();
        startCapture(width, height, framerate);
    }

    @Override
    public synchronized void switchCamera(CameraSwitchHandler switchEventsHandler) {
        String[] names = cameraEnumerator.getDeviceNames();
        if (names.length < 2) {
            if (switchEventsHandler != null) {
                switchEventsHandler.onCameraSwitchError("No camera to switch to.");
            }
            return;
        }
        int index = 0;
        while (index < names.length && !names[index].equals(cameraName)) {
            index++;
        }
        // When nothing is capturing, this stub still changes the camera for the next start and
        // reports success, whereas WebRTC's capturer reports a switch error because the camera is
        // not running.
        boolean capturing = currentSession != null;
        stopCapture();
        cameraName = names[(index + 1) % names.length];
        if (capturing) {
            startCapture(width, height, framerate);
        }
        if (switchEventsHandler != null) {
            switchEventsHandler.onCameraSwitchDone(cameraEnumerator.isFrontFacing(cameraName));
        }
    }

    @Override
    public void dispose() {
        stopCapture();
    }
}
