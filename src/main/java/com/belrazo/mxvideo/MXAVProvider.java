/*
 * Wraps a native video provider reached through a long handle, which the constructor creates from
 * the directory holding libmxvideo.so and cleanup destroys. Each public operation first checks the
 * live flag, then calls a native method whose int result means success at 0, pending at -2, and
 * otherwise an error mapped through AVErrorCode.valueOf. Pending joinVideo, startMyVideo and
 * setCurrentCameraType calls park their callback in a field. The event methods onAVStatus,
 * onAVSelfVideoEnabled and onAVError later resolve those callbacks while forwarding each event to
 * the sink. Once cleanup runs, the instance stays dead: events are ignored and operations fail
 * with INVALID_STATE.
 */
package com.belrazo.mxvideo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;

import app.filepath.UriPaths;

import com.belrazo.mxtp.NetworkProxy;
import com.belrazo.mxtracer.MXLogLevel;
import com.belrazo.mxtracer.MXTracer;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.nio.ByteBuffer;

public class MXAVProvider extends AVProvider {
    private static final String TAG = "MXAVProvider";
    private static final int NO_ERROR = 0;
    private static final int PENDING_ERROR = -2;
    /**
     * Static, so shared by every instance; written only by setBackgroundBitmap with the rotated
     * bitmap's width, and it keeps its last value (initially 0) across a null Uri and cleanup.
     */
    private static int mCurrentVVBWidth = 0;
    private static int mCurrentVVBHigh = 0;
    /**
     * Zero means no native provider; nonzero only from a successful constructor until cleanup
     * destroys it and writes 0 back.
     */
    private long mNativeProviderHandle = 0L;
    /**
     * Receiver of forwarded events; cleanup sets it to null, so no event reaches it afterwards.
     */
    private IAVProviderSink mProviderSink = null;
    // true while the native provider is alive and usable
    private boolean mInvalid = false;
    /**
     * Held only when NJoinVideo returns -2; a later pending join replaces it. onAVStatus(Joined)
     * completes it, while onAVError (except no-device) or cleanCallbacks fails it.
     */
    private ApiCallback mJoinVideoCallback = null;
    /**
     * Held when NStartMyVideo returns -2; onAVSelfVideoEnabled(true) completes it, while onAVError
     * or cleanCallbacks fails it.
     */
    private ApiCallback mStartVideoCallback = null;
    /**
     * Held when NSetCurrentCameraId returns -2, and resolved by the same events as the start-video
     * callback.
     */
    private ApiCallback mSetCameraCallback = null;
    private Context context = null;

    /**
     * Locates the native library through the app's class loader and creates the native provider
     * from its directory. It throws if the loader is not a BaseDexClassLoader, if findLibrary
     * returns null, or if the native create returns a zero handle.
     */
    public MXAVProvider(Context context, IAVProviderSink sink) throws Exception {
        this.context = context;
        mProviderSink = sink;

        ClassLoader loader = context.getClassLoader();
        if (loader instanceof BaseDexClassLoader) {
            BaseDexClassLoader baseDexClassLoader = (BaseDexClassLoader) loader;
            String library = "mxvideo";
            String libraryPath = baseDexClassLoader.findLibrary(library);
            if (libraryPath == null) {
                throw new Exception("Can not find libmxvideo.so!");
            }

            File file = new File(libraryPath);
            outputClientLog("path of libmxvideo.so=" + file.getPath());
            // The parent directory, not the .so path itself, is what the native side receives.
            mNativeProviderHandle = CreateNativeAVProvider(context, file.getParent());
            if (mNativeProviderHandle == 0L) {
                throw new Exception("Can't Create Native AVProvider");
            }

            // Set only after a nonzero handle exists, so no method reaches native code unless
            // creation fully succeeded.
            mInvalid = true;
            return;
        }

        throw new Exception("Class loader not BaseDexClassLoader");
    }

    public static int getCurrentVVBWidth() {
        return mCurrentVVBWidth;
    }

    public static int getCurrentVVBHigh() {
        return mCurrentVVBHigh;
    }

    /**
     * Converts the EXIF orientation tag into a rotation in degrees: 3 gives 180, 6 gives 90 and 8
     * gives 270, and every other value gives 0. Any exception, such as an unresolvable path or an
     * unreadable file, also yields 0, so callers never see an error.
     */
    public static int getImageRoateAngle(Context context, Uri uri) {
        int degree = 0;

        try {
            String filePath = UriPaths.getPath(context, uri);
            ExifInterface exifInterface = new ExifInterface(filePath);
            // A file with no Orientation tag reads as 1, which falls through the switch and leaves
            // degree at 0.
            int orientation = exifInterface.getAttributeInt("Orientation", 1);
            switch (orientation) {
                case 3:
                    degree = 180;
                    break;
                case 6:
                    degree = 90;
                    break;
                case 8:
                    degree = 270;
            }
        } catch (Exception e) {
            return degree;
        }

        return degree;
    }

    private void outputClientLog(String content) {
        MXTracer.outputNativeLog(TAG, MXLogLevel.Info, content);
    }

    private void outputServerClientLog(String content) {
        MXTracer.outputServerLog(TAG, content);
    }

    @Override
    public boolean canSupportVirtualBackground() {
        // Answers false without touching native code once the provider is dead.
        if (!mInvalid) {
            return false;
        } else {
            return JNICanSupportVirtualBackground(mNativeProviderHandle);
        }
    }

    @Override
    public MXVideoStatus getVideoStatus() {
        if (!mInvalid) {
            // A dead provider reports None, the same status that onAVStatus treats as a reason to
            // clean up.
            return MXVideoStatus.kAVVideoStatusNone;
        } else {
            int nStatus = this.NGetVideoStatus(mNativeProviderHandle);
            return MXVideoStatus.valueOf(nStatus);
        }
    }

    @Override
    public boolean isMyVideoStarted() {
        if (!mInvalid) {
            return false;
        } else {
            outputClientLog("isMyVideoStarted");
            return this.NIsMyVideoStarted(mNativeProviderHandle);
        }
    }

    @Override
    public void joinVideo(VideoConfig config, NetworkProxy networkProxy, ApiCallback callback) {
        if (!mInvalid) {
            if (callback != null) {
                callback.onFailed(AVErrorCode.INVALID_STATE);
            }

        } else {
            int nRet = this.NJoinVideo(mNativeProviderHandle, config, networkProxy);
            outputServerClientLog("joinVideo and nRet=" + nRet);
            if (nRet == 0) {
                if (callback != null) {
                    outputClientLog("joinVideo successfully.");
                    callback.onSuccess();
                }
            } else if (nRet != -2) {
                outputClientLog("joinVideo failed and error code is " + nRet);
                if (callback != null) {
                    callback.onFailed(AVErrorCode.valueOf(nRet));
                }

            } else {
                outputClientLog("joinVideo pending.");
                mJoinVideoCallback = callback;
            }
        }
    }

    @Override
    public void leaveVideo(ApiCallback callback) {
        if (!mInvalid) {
            if (callback != null) {
                callback.onSuccess();
            }

        } else {
            outputServerClientLog("leaveVideo");
            outputClientLog("leaveVideo successfully.");
            cleanup();
            if (callback != null) {
                callback.onSuccess();
            }

        }
    }

    @Override
    public void previewCamera(int camerId, ViewGroup attachedView, ApiCallback callback) {
        if (!mInvalid) {
            if (callback != null) {
                callback.onFailed(AVErrorCode.INVALID_STATE);
            }

        } else {
            int nRet = this.JNIPreviewCamera(mNativeProviderHandle, camerId, attachedView);
            outputServerClientLog("previewCamera: camerId = " + camerId + ",attachedView = " + attachedView + ", and nRet=" + nRet);
            if (nRet == 0) {
                outputClientLog("previewCamera successfully and camerId=" + camerId);
                if (callback != null) {
                    callback.onSuccess();
                }

            } else {
                outputClientLog("previewCamera failed, error code is " + nRet);
                if (callback != null) {
                    callback.onFailed(AVErrorCode.valueOf(nRet));
                }

            }
        }
    }

    /**
     * Safe to call repeatedly: cleanup does nothing once the provider is dead.
     */
    public void release() {
        cleanup();
    }

    @Override
    public void requestVideo(String rosterID, VideoQuality videoQuality, ViewGroup attachedView,
                             ApiCallback callback) {
        if (!mInvalid) {
            if (callback != null) {
                callback.onFailed(AVErrorCode.INVALID_STATE);
            }

        } else if (rosterID != null && !rosterID.isEmpty() && attachedView != null) {
            int nRet = this.NRequestVideo(mNativeProviderHandle, rosterID, videoQuality,
                    attachedView);
            outputServerClientLog("requestVideo: rosterID = " + rosterID + ",videoQuality = " +
                    videoQuality + ",attachedView = " + attachedView + ", and nRet=" + nRet);
            if (nRet == 0) {
                outputClientLog("requestVideo successfully and rosterID=" + rosterID +
                        ",videoQuality=" + videoQuality);
                if (callback != null) {
                    callback.onSuccess();
                }

            } else if (nRet != -2) {
                outputClientLog("requestVideo failed, error code is " + nRet + " " +
                        "and rosterID=" + rosterID + ",videoQuality=" + videoQuality);
                if (callback != null) {
                    callback.onFailed(AVErrorCode.valueOf(nRet));
                }

            } else {
                outputClientLog("requestVideo pending.");
                if (callback != null) {
                    callback.onFailed(AVErrorCode.INTERNAL);
                }

            }
        } else {
            outputClientLog("requestVideo failed: rosterID is empty or attachedView is null");
            if (callback != null) {
                callback.onFailed(AVErrorCode.INVALID_PARAM);
            }
        }
    }

    @Override
    public void setBackgroundBitmap(Uri imagUri, VideoVBType type) {
        if (!mInvalid) {
            return;
        } else {
            try {
                if (imagUri == null) {
                    this.JNIsetBackgroundBitmap(mNativeProviderHandle, null, type.getValue());
                    return;
                }

                Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.context.getContentResolver(),
                        imagUri);
                if (bitmap == null) {
                    return;
                }

                int angle = getImageRoateAngle(this.context, imagUri);
                Matrix matrix = new Matrix();
                matrix.reset();
                // With angle 0 the matrix stays identity, so createBitmap yields a bitmap of the
                // same size.
                matrix.postRotate((float) angle);
                Bitmap rotateBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, true);
                ByteBuffer buffer = ByteBuffer.allocate(rotateBitmap.getByteCount());
                rotateBitmap.copyPixelsToBuffer(buffer);
                buffer.position(0);
                byte[] array = new byte[buffer.remaining()];
                buffer.get(array, 0, array.length);
                mCurrentVVBWidth = rotateBitmap.getWidth();
                mCurrentVVBHigh = rotateBitmap.getHeight();
                this.JNIsetBackgroundBitmap(mNativeProviderHandle, rotateBitmap, type.getValue());
            } catch (Exception e) {
                MXTracer.outputServerLog("APP", "setBackgroundBitmap:" + e.toString());
            }

        }
    }

    /**
     * Not an override, and unlike the other operations it writes no server log. A pending result
     * parks the callback until onAVSelfVideoEnabled(true) or onAVError.
     */
    public void setCurrentCameraType(int cameraId, ApiCallback callback) {
        if (!mInvalid) {
            if (callback != null) {
                callback.onFailed(AVErrorCode.INVALID_STATE);
            }

        } else {
            int nRet = NSetCurrentCameraId(this.mNativeProviderHandle, cameraId);
            if (nRet == 0) {
                outputClientLog("setCurrentCameraType successfully and cameraId is " + cameraId);
                if (callback != null) {
                    callback.onSuccess();
                }

            } else if (nRet != -2) {
                outputClientLog("setCurrentCameraType failed, error code is " + nRet + " " +
                        "and cameraId is " + cameraId);
                if (callback != null) {
                    callback.onFailed(AVErrorCode.valueOf(nRet));
                }

            } else {
                outputClientLog("setCurrentCameraType pending");
                mSetCameraCallback = callback;
            }
        }
    }

    @Override
    public void setSpotlight(String rosterID, ApiCallback callback) {
        if (!mInvalid) {
            if (callback != null) {
                callback.onFailed(AVErrorCode.INVALID_STATE);
            }

        } else {
            int nRet = NSetSpotlight(mNativeProviderHandle, rosterID);
            outputServerClientLog("setSpotlight: rosterID = " + rosterID + ", and nRet=" + nRet);
            if (nRet == 0) {
                outputClientLog("setSpotlight successfully.");
                if (callback != null) {
                    callback.onSuccess();
                }

            } else if (nRet != -2) {
                outputClientLog("setSpotlight failed, error code is " + nRet + " and rosterID is " +
                        rosterID);
                if (callback != null) {
                    callback.onFailed(AVErrorCode.valueOf(nRet));
                }

            } else {
                outputClientLog("setSpotlight pending.");
                if (callback != null) {
                    callback.onFailed(AVErrorCode.INTERNAL);
                }

            }
        }
    }

    @Override
    public void setVVBSoPath(String soPath) {
        if (!mInvalid) {
            return;
        } else {
            JNISetVVBSoPath(mNativeProviderHandle, soPath);
        }
    }

    @Override
    public void startMyVideo(int isMirror, ApiCallback callback) {
        if (!mInvalid) {
            if (callback != null) {
                callback.onFailed(AVErrorCode.INVALID_STATE);
            }

        } else {
            int nRet = this.NStartMyVideo(mNativeProviderHandle, isMirror);
            outputServerClientLog("startMyVideo and nRet=" + nRet);
            if (nRet == 0) {
                outputClientLog("startMyVideo successfully.");
                if (callback != null) {
                    callback.onSuccess();
                }

            } else if (nRet != -2) {
                outputClientLog("startMyVideo failed and error code is " + nRet);
                if (callback != null) {
                    callback.onFailed(AVErrorCode.valueOf(nRet));
                }

            } else {
                outputClientLog("startMyVideo pending.");
                mStartVideoCallback = callback;
            }
        }
    }

    @Override
    public void stopMyVideo(ApiCallback callback) {
        if (!mInvalid) {
            if (callback != null) {
                callback.onFailed(AVErrorCode.INVALID_STATE);
            }

        } else {
            int nRet = this.NStopMyVideo(mNativeProviderHandle);
            outputServerClientLog("stopMyVideo and nRet=" + nRet);
            if (nRet == 0) {
                outputClientLog("stopMyVideo successfully.");
                if (callback != null) {
                    callback.onSuccess();
                }

            } else if (nRet != -2) {
                outputClientLog("stopMyVideo failed and error code is " + nRet);
                if (callback != null) {
                    callback.onFailed(AVErrorCode.valueOf(nRet));
                }

            } else {
                outputClientLog("stopMyVideo pending.");
                if (callback != null) {
                    callback.onFailed(AVErrorCode.INTERNAL);
                }

            }
        }
    }

    @Override
    public void stopPreviewCamera(ViewGroup attachedView, ApiCallback callback) {
        if (!mInvalid) {
            if (callback != null) {
                callback.onFailed(AVErrorCode.INVALID_STATE);
            }

        } else {
            int nRet = this.JNIStopPreviewCamera(mNativeProviderHandle, attachedView);
            outputServerClientLog("stopPreviewCamera: attachedView = " + attachedView + ", and nRet=" + nRet);
            if (nRet == 0) {
                outputClientLog("stopPreviewCamera successfully and attachedView=" + attachedView);
                if (callback != null) {
                    callback.onSuccess();
                }

            } else {
                outputClientLog("stopPreviewCamera failed, error code is " + nRet);
                if (callback != null) {
                    callback.onFailed(AVErrorCode.valueOf(nRet));
                }

            }
        }
    }

    @Override
    public void unRequestVideo(String rosterID, ViewGroup attachedView, ApiCallback callback) {
        if (!mInvalid) {
            if (callback != null) {
                callback.onFailed(AVErrorCode.INVALID_STATE);
            }

        } else if (rosterID != null && !rosterID.isEmpty() && attachedView != null) {
            int nRet = this.NUnRequestVideo(mNativeProviderHandle, rosterID, attachedView);
            outputServerClientLog("unRequestVideo: rosterID = " + rosterID + ",attachedView = " + attachedView + ", and nRet=" + nRet);
            if (nRet == 0) {
                outputClientLog("unRequestVideo successfully.");
                if (callback != null) {
                    callback.onSuccess();
                }

            } else if (nRet != -2) {
                outputClientLog("unRequestVideo failed, error code is " + nRet + " " +
                        "and rosterID=" + rosterID);
                if (callback != null) {
                    callback.onFailed(AVErrorCode.valueOf(nRet));
                }

            } else {
                outputClientLog("unRequestVideo pending.");
                if (callback != null) {
                    callback.onFailed(AVErrorCode.INTERNAL);
                }
            }
        } else {
            outputClientLog("unRequestVideo failed: rosterID is empty or attachedView is null");
            if (callback != null) {
                callback.onFailed(AVErrorCode.INVALID_PARAM);
            }
        }
    }

    @Override
    public int getCurrentCameraType() {
        // A dead provider reports -1 instead of a camera id.
        return !mInvalid ? -1 : this.NGetGetCurrentCameraId(this.mNativeProviderHandle);
    }

    /**
     * Each slot is cleared before its callback runs, so a callback that re-enters this object
     * cannot see or fire the same callback a second time.
     */
    private void cleanCallbacks() {
        outputServerClientLog("cleanCallbacks");
        if (mJoinVideoCallback != null) {
            ApiCallback callback = mJoinVideoCallback;
            mJoinVideoCallback = null;
            callback.onFailed(AVErrorCode.INVALID_STATE);
        }

        if (mStartVideoCallback != null) {
            ApiCallback callback = mStartVideoCallback;
            mStartVideoCallback = null;
            callback.onFailed(AVErrorCode.INVALID_STATE);
        }

        if (mSetCameraCallback != null) {
            ApiCallback callback = mSetCameraCallback;
            mSetCameraCallback = null;
            callback.onFailed(AVErrorCode.INVALID_STATE);
        }

    }

    /**
     * The flag is cleared first, so re-entrant calls, including from the callbacks failed at the
     * end, find the provider dead and return at once. The native handle is destroyed before
     * callbacks are failed.
     */
    private void cleanup() {
        if (mInvalid) {
            mInvalid = false;
            outputClientLog("cleanup.");
            outputServerClientLog("cleanup");
            mProviderSink = null;

            if (mNativeProviderHandle != 0L) {
                DestroyNativeAVProvider(mNativeProviderHandle);
                mNativeProviderHandle = 0L;
            }
            cleanCallbacks();
        }
    }

    /**
     * Every event method returns at once on a dead provider and passes itself to the sink as the
     * source.
     */
    public void onAVActiveSpeakerChanged(String rosterID) {
        if (!mInvalid) {
            return;
        }

        outputClientLog("onAVActiveSpeakerChanged rosterID=" + rosterID);
        if (mProviderSink != null) {
            this.mProviderSink.onAVActiveSpeakerChanged(this, rosterID);
        }

    }

    public void onAVBlockedStatus(boolean bblocked, String rosterID) {
        if (!mInvalid) {
            return;
        }

        outputClientLog("onAVBlockedStatus isBlocked=" + bblocked + " rosterID=" + rosterID);
        if (mProviderSink != null) {
            this.mProviderSink.onAVBlockedStatus(this, bblocked, rosterID);
        }

    }

    public void onAVBroadcasted(boolean bbroadcasted, String rosterID) {
        if (!mInvalid) {
            return;
        }

        outputClientLog("onAVBroadcasted broadcasted=" + bbroadcasted + " rosterID=" + rosterID);
        if (mProviderSink != null) {
            this.mProviderSink.onAVBroadcasted(this, bbroadcasted, rosterID);
        }

    }

    public void onAVError(int errorCode) {
        // Forwards the error first, then fails parked callbacks with the same code. The join
        // callback is kept when the code is ERR_VIDEO_NO_DEVICE, so a join can still succeed later
        // through onAVStatus; the start-video and camera callbacks fail for every code.
        if (!mInvalid) {
            return;
        }

        outputClientLog("onAVError code=" + errorCode);
        if (mProviderSink != null) {
            this.mProviderSink.onAVError(this, AVErrorCode.valueOf(errorCode));
        }

        if (AVErrorCode.ERR_VIDEO_NO_DEVICE.getValue() != errorCode) {
            if (mJoinVideoCallback != null) {
                ApiCallback callback = mJoinVideoCallback;
                mJoinVideoCallback = null;
                callback.onFailed(AVErrorCode.valueOf(errorCode));
            }
        }

        if (mStartVideoCallback != null) {
            ApiCallback callback = mStartVideoCallback;
            mStartVideoCallback = null;
            callback.onFailed(AVErrorCode.valueOf(errorCode));
        }

        if (mSetCameraCallback != null) {
            ApiCallback callback = mSetCameraCallback;
            mSetCameraCallback = null;
            callback.onFailed(AVErrorCode.valueOf(errorCode));
        }

    }

    public void onAVSelfVideoEnabled(boolean bEnabled) {
        // Only true resolves the parked start-video and camera callbacks as successes. false is
        // just forwarded and leaves them parked.
        if (!mInvalid) {
            return;
        }

        outputClientLog("onAVSelfVideoEnabled isEnabled=" + bEnabled);
        if (mProviderSink != null) {
            this.mProviderSink.onAVSelfVideoEnabled(this, bEnabled);
        }

        if (bEnabled) {
            if (mStartVideoCallback != null) {
                ApiCallback callback = mStartVideoCallback;
                mStartVideoCallback = null;
                callback.onSuccess();
            }

            if (mSetCameraCallback != null) {
                ApiCallback callback = mSetCameraCallback;
                mSetCameraCallback = null;
                callback.onSuccess();
            }
        }

    }

    public void onAVSizeChanged(int width, int height, String rosterId) {
        if (!mInvalid) {
            return;
        }

        outputClientLog("onAVSizeChanged width=" + width + " height=" + height + " rosterID=" + rosterId);
        if (mProviderSink != null) {
            this.mProviderSink.onAVSizeChanged(this, width, height, rosterId);
        }

    }

    public void onAVSpotlightChanged(String rosterID) {
        if (!mInvalid) {
            return;
        }
        outputClientLog("onAVSpotlightChanged rosterID=" + rosterID);
        if (mProviderSink != null) {
            this.mProviderSink.onAVSpotlightChanged(this, rosterID);
        }

    }

    public void onAVStatus(int status, boolean isIxvaLorLeave) {
        // The sink hears the status before any local action. Joined completes the parked join
        // callback, while Left or None runs cleanup, which fails whatever is still parked with
        // INVALID_STATE and ends this instance.
        if (!mInvalid) {
            return;
        }

        // The log labels isIxvaLorLeave as "broadcasted".
        outputClientLog("onAVStatus status=" + status + " broadcasted=" + isIxvaLorLeave);
        if (mProviderSink != null) {
            this.mProviderSink.onAVStatus(this, MXVideoStatus.valueOf(status), isIxvaLorLeave);
        }

        if (MXVideoStatus.kAVVideoStatusJoined.getValue() == status) {
            // Logged on every Joined status, whether or not a join callback was parked.
            outputClientLog("joinVideo successfully.");
            if (mJoinVideoCallback != null) {
                ApiCallback callback = mJoinVideoCallback;
                mJoinVideoCallback = null;
                callback.onSuccess();
            }
        }

        if (MXVideoStatus.KAVVideoStatusLeft.getValue() == status || MXVideoStatus
                .kAVVideoStatusNone.getValue() == status) {
            cleanup();
        }

    }

    /**
     * Each native method takes the handle from CreateNativeAVProvider; the int-returning ones
     * follow the 0 / -2 / error convention read by the Java callers.
     */
    private native boolean JNICanSupportVirtualBackground(long handle);

    private native int JNIPreviewCamera(long handle, int cameraId, ViewGroup attachedView);

    private native void JNISetVVBSoPath(long handle, String soPath);

    private native void JNIsetBackgroundBitmap(long handle, Bitmap bitmap, int type);

    private native int JNIStopPreviewCamera(long handle, ViewGroup attachedView);

    private native boolean NIsMyVideoStarted(long handle);

    private native int NGetGetCurrentCameraId(long handle);

    private native int NGetVideoStatus(long handle);

    private native int NJoinVideo(long handle, VideoConfig config, NetworkProxy networkProxy);

    private native int NLeaveVideo(long handle);

    private native int NRequestVideo(long handle, String rosterID, VideoQuality videoQuality,
                                     ViewGroup attachedView);

    private native int NSetCurrentCameraId(long handle, int cameraId);

    private native int NSetSpotlight(long handle, String rosterID);

    private native int NStartMyVideo(long handle, int isMirror);

    private native int NStopMyVideo(long handle);

    private native int NUnRequestVideo(long handle, String rosterID, ViewGroup attachedView);

    /**
     * Returns 0 on failure, which the constructor turns into an exception.
     */
    private native long CreateNativeAVProvider(Object context, String libraryDir);

    /**
     * Called at most once per handle, since cleanup runs only while live and zeroes the handle
     * afterwards.
     */
    private native void DestroyNativeAVProvider(long handle);
}
