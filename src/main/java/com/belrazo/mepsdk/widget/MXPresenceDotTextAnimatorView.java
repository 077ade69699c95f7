/*
 * Swaps presence status text between two stacked MXPresenceDotTextView children, so a change can
 * be shown as a crossfade rather than an in-place edit. Only one child is meant to be visible at a
 * time. setStatus writes the new status into the hidden child, fades from the visible child to it,
 * and records the status in currentStatus. While the view is not on screen, it resets to the first
 * child without fading. When both the previous and the new status are scheduled, the visible child
 * is updated in place.
 */
package com.belrazo.mepsdk.widget;

import android.animation.Animator;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.binder.PresenceInteractor;
import app.image.ViewAnimUtil;

public class MXPresenceDotTextAnimatorView extends FrameLayout {
    private PresenceInteractor.PresenceData currentStatus;
    private MXPresenceDotTextView primaryView;
    private MXPresenceDotTextView secondaryView;
    /**
     * The last fade started, kept so a later setStatus can end it before starting another.
     */
    private Animator animator;

    public MXPresenceDotTextAnimatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs, 0);
    }

    /**
     * When the animation starts, the listener makes the incoming view visible at alpha 0. When it
     * ends, the listener forces the incoming view to full alpha and sets the outgoing view GONE,
     * so visibility ends up settled whether the animation runs out or is ended early.
     */
    private void crossfade(final View outgoingView, final View incomingView, long duration) {
        animator = ViewAnimUtil.crossFade(outgoingView, incomingView, duration,
                new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        incomingView.setAlpha(1.0f);
                        outgoingView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }

                    @Override
                    public void onAnimationStart(Animator animator) {
                        incomingView.setAlpha(0.0f);
                        incomingView.setVisibility(View.VISIBLE);
                    }
                });
    }

    private void initViews(Context context, AttributeSet attrs, int defStyleAttr) {
        // Both children get the same XML attributes and one shared LayoutParams, so they measure
        // alike and overlap in the frame. Only the first starts visible.
        primaryView = new MXPresenceDotTextView(context, attrs, defStyleAttr);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        primaryView.setLayoutParams(params);
        primaryView.setId(0);
        primaryView.setEllipsize(TextUtils.TruncateAt.END);
        primaryView.setMaxLines(1);
        primaryView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        primaryView.setVisibility(View.VISIBLE);

        secondaryView = new MXPresenceDotTextView(context, attrs, defStyleAttr);
        secondaryView.setLayoutParams(params);
        secondaryView.setId(0);
        secondaryView.setEllipsize(TextUtils.TruncateAt.END);
        secondaryView.setMaxLines(1);
        secondaryView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        secondaryView.setVisibility(View.GONE);
        addView(primaryView);
        addView(secondaryView);
    }

    public void setStatus(PresenceInteractor.PresenceData status) {
        // Off screen there is nothing to animate: both children receive the status, and the first
        // becomes the visible one.
        if (!isShown()) {
            primaryView.setVisibility(View.VISIBLE);
            primaryView.setAlpha(1.0f);
            secondaryView.setVisibility(View.GONE);
            secondaryView.setAlpha(0.0f);
            primaryView.setStatus(status);
            secondaryView.setStatus(status);
        } else {
            // currentStatus is null on the first call, so the first on-screen change always takes
            // the fade path.
            if (currentStatus != null && currentStatus.isScheduled() && status.isScheduled()) {
                if (primaryView.isShown()) {
                    primaryView.setStatus(status);
                } else if (secondaryView.isShown()) {
                    secondaryView.setStatus(status);
                }
            } else {
                if (primaryView.isShown()) {
                    // Ending a running fade runs its end listener, so that fade's visibility
                    // changes finish before the next fade starts.
                    if (animator != null && animator.isRunning()) {
                        animator.end();
                    }
                    secondaryView.setStatus(status);
                    crossfade(primaryView, secondaryView, 0);
                } else if (secondaryView.isShown()) {
                    if (animator != null && animator.isRunning()) {
                        animator.end();
                    }
                    primaryView.setStatus(status);
                    crossfade(secondaryView, primaryView, 0);
                }
            }
        }
        currentStatus = status;
    }
}
