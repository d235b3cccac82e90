// Stand-in for the org.webrtc camera, EGL and rendering classes of io.getstream:stream-webrtc-android
// (native engine, not loadable on a desktop JVM). The camera list comes from the device's
// CameraManager; capture and rendering draw nothing. Only the members the app calls.
package org.webrtc

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.view.SurfaceView

class EglBase private constructor() {
    class Context internal constructor()

    val eglBaseContext = Context()

    companion object {
        @JvmStatic fun create() = EglBase()
    }
}

class SurfaceTextureHelper private constructor() {
    fun dispose() {}

    companion object {
        @JvmStatic fun create(threadName: String, sharedContext: EglBase.Context?) = SurfaceTextureHelper()
    }
}

interface CapturerObserver

interface VideoCapturer {
    fun initialize(helper: SurfaceTextureHelper?, context: android.content.Context, observer: CapturerObserver?)
    fun startCapture(width: Int, height: Int, framerate: Int)
    fun stopCapture()
    fun dispose()
}

class Camera2Enumerator(context: android.content.Context) {
    private val cameraManager = context.getSystemService(android.content.Context.CAMERA_SERVICE) as CameraManager

    val deviceNames: Array<String> get() = cameraManager.cameraIdList

    fun isFrontFacing(deviceName: String) =
        cameraManager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING) ==
            CameraCharacteristics.LENS_FACING_FRONT

    /**
     * Ignores the device name and events handler and opens no camera; the real capturer opens the
     * named camera.
     */
    fun createCapturer(deviceName: String, eventsHandler: Any?): VideoCapturer = object : VideoCapturer {
        override fun initialize(helper: SurfaceTextureHelper?, context: android.content.Context, observer: CapturerObserver?) {}
        override fun startCapture(width: Int, height: Int, framerate: Int) {}
        override fun stopCapture() {}
        override fun dispose() {}
    }
}

interface VideoSink

class RendererCommon private constructor() {
    enum class ScalingType { SCALE_ASPECT_FILL }
}

class SurfaceViewRenderer(context: android.content.Context) : SurfaceView(context), VideoSink {
    /**
     * Sets up no EGL surface here, unlike the real renderer's init.
     */
    fun init(sharedContext: EglBase.Context?, rendererEvents: Any?) {}
    fun setScalingType(scalingType: RendererCommon.ScalingType) {}
    fun setMirror(mirror: Boolean) {}
    fun release() {}
}
