/*
 * Places the meeting's shared video view inside this fragment's frame and reports taps on that
 * frame to its container. onAttach takes the listener from the activity first, then from the
 * parent fragment, and throws when neither implements it. The video view is attached in
 * onViewCreated only when normal window mode was set beforehand, or later through attachVideoView,
 * and onDestroyView detaches it from the frame.
 */
package com.belrazo.binder.ui.meet;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.mvp.MxFragment;
import app.meet2.VideoWindowMode;

import com.belrazo.mepsdk.R;

public class VideoFragment extends MxFragment implements MXVideoFrame.VideoFrameListener {

    private MXVideoFrame videoFrame;

    private OnVideoFragmentActionListener listener;

    /**
     * Read only in onViewCreated, so setNormalWindowMode must be called before the view is created
     * to take effect there.
     */
    private boolean normalWindowMode = false;

    @Override
    public void onFrameClicked(MXVideoFrame frame) {
        if (listener != null) {
            listener.onVideoFrameClick();
        }
    }

    public interface OnVideoFragmentActionListener {
        void onVideoFrameClick();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity takes priority; the parent fragment is checked only when the activity is
        // not a listener.
        if (activity instanceof OnVideoFragmentActionListener) {
            listener = (OnVideoFragmentActionListener) activity;
        } else {
            if (getParentFragment() instanceof OnVideoFragmentActionListener) {
                listener = (OnVideoFragmentActionListener) getParentFragment();
            } else {
                throw new IllegalStateException("The container of video fragment must implement "
                        + "<OnVideoFragmentActionListener> interface!!");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mxvideo, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // A frame with children is taken to be holding the shared video view, whose owner is then
        // cleared so it no longer points at a frame that is going away.
        if ((videoFrame.getChildCount() != 0)
                && LiveMeetManager.getInstance().getVideoView() != null) {
            LiveMeetManager.getInstance().getVideoView().setOwnerView(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        videoFrame = view.findViewById(R.id.fl_video_container);
        videoFrame.setOnEventListener(this);
        // All three must hold: normal mode requested, a video provider present and a video view
        // available. Only this path also switches the view to normal window mode.
        if (normalWindowMode && LiveMeetManager.getInstance().hasVideoProvider()
                && LiveMeetManager.getInstance().getVideoView() != null) {
            LiveMeetManager.getInstance().getVideoView().setOwnerView(videoFrame);
            LiveMeetManager.getInstance().getVideoView().setVideoWindowMode(VideoWindowMode.kAVVideoWindowModeNormal);
        }
    }

    public void attachVideoView() {
        // Does nothing until onViewCreated has set videoFrame, and unlike onViewCreated it leaves
        // the window mode unchanged.
        if (LiveMeetManager.getInstance().hasVideoProvider()
                && LiveMeetManager.getInstance().getVideoView() != null && videoFrame != null) {
            LiveMeetManager.getInstance().getVideoView().setOwnerView(videoFrame);
        }
    }

    public void setNormalWindowMode(boolean bNormalMode){
        normalWindowMode = bNormalMode;
    }
}
