package org.webrtc;

import android.hardware.Camera;

/**
 * Stand-in for libjingle's VideoCapturer: finds a device camera by libjingle's device name
 * ("Camera 0, Facing front, Orientation 270"), from the cameras Android reports; captures nothing.
 */
public class VideoCapturer {
    private VideoCapturer() {
    }

    public static VideoCapturer create(String deviceName) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            String facing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back";
            if (String.format("Camera %d, Facing %s, Orientation %d", i, facing, info.orientation).equals(deviceName))
                return new VideoCapturer();
        }
        return null;
    }
}
