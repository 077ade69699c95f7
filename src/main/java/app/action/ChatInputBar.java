/*
 * Drives a chat input row: a text field with mention completion, a send button, add and close
 * buttons, a speech-to-text button, and a voice-message button with tap, long-press and double-tap
 * modes. bind must run first, because it stores the activity and view model and looks up every
 * view that the public setters touch. Touches on the voice button update the shared flags
 * isSingleTapped, isVoiceHeld, isVoiceLocked and isRecording. A single Handler then turns those
 * flags into timed actions: a timer tick, a tap timeout and a release-to-stop. The host receives
 * results and lifecycle events only through InputListener, and access-control checks from the
 * board manager decide which controls appear.
 */
package app.action;

import app.core2.ApplicationDelegate;


import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.res.ColorStateList;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.ui.chat.SttEditingDialog;
import com.belrazo.binder.ui.chat.SttState;
import com.belrazo.binder.ui.chat.STTViewHelper;
import com.belrazo.binder.ui.chat.SttEditingViewModel;
import com.belrazo.binder.ui.chat.ChatViewModel;
import com.belrazo.binder.ui.chat.VoiceRecorder;
import com.belrazo.binder.ui.chat.SpeechRecorder;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.mention.MentionListAdapter;
import app.image.BinderUtil;
import app.image.MemberListHelper;
import app.collab.AclManager;
import app.collab.MepCoreManager;
import app.events2.Payload;
import app.chatdata.Resource;
import meet.config.MeetFeatureConfig;
import bus.AppEventBus;
import theme.ThemeColors;
import app.image.DurationFormatter;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * 聊天输入栏组件。
 * <p>
 * 管理消息文本编辑、语音录制与 STT（语音转文字）、@提及自动补全，
 * 以及点击/长按/双击等多种输入交互模式。通过 {@link InputListener} 与宿主通信。
 */
public class ChatInputBar {

    private static final String TAG = "o0";
    /** 消息输入框 */
    private EmojiconAutoMentionedTextView inputEditText;
    /** 展开文本编辑按钮 */
    private Button expandButton;
    /** 语音转文字按钮 */
    private Button sttButton;
    /** 添加按钮 */
    private MaterialButton addButton;
    /** 关闭按钮 */
    private MaterialButton closeButton;
    /** 发送消息按钮 */
    private MaterialButton sendButton;
    /** 发送消息、语音消息切换按钮 */
    private MaterialButton voiceButton;
    /** 语音录制操作提示 */
    private TextView voiceHintText;
    /** 文本消息和语音消息切换内容 */
    private LinearLayout sendTextLayout;
    /** STT 监听中面板 */
    private ViewGroup sttListeningContainer;
    /** 语音正在录制界面 */
    private RelativeLayout voiceRecordLayout;

    /** 语音按钮已单击 */
    private boolean isSingleTapped = false;
    /** 长按语音按钮录音中 */
    private boolean isVoiceHeld = false;
    /** 双击锁定录音中 */
    private boolean isVoiceLocked = false;
    /** 语音录制计时器 */
    private TextView recordTimerText;
    /**
     * Created anew by startBlinkAnimation on each recording start. The stop and cancel paths call
     * cancel on it without a null check, so they rely on a recording having started first.
     */
    private AlphaAnimation blinkAnimation;
    /** 录制时间闪烁指示符 */
    private ImageView recordIndicator;
    /** 是否允许语音输入 */
    private boolean sttAllowed = false;
    /** 为 true 时，输入框为空才显示添加按钮 */
    private boolean sttEnabled = false;
    /** 是否为语音消息输入状态 */
    private boolean isVoiceMode = false;
    /**
     * Set only by beginRecordingTimer and cleared by the stop and cancel paths. The timer tick,
     * the drag-to-cancel gestures and the double-tap toggle all read it.
     */
    private boolean isRecording;
    /** 录音计时及延迟消息处理 */
    private Handler timerHandler;
    /**
     * The voice button's x from its first touch, used by resetVoiceButtons as its home position.
     * Zero means not yet captured.
     */
    private float voiceButtonStartX = 0;
    /**
     * The record layout's x from the first voice-button touch, paired with voiceButtonStartX for
     * the same reset.
     */
    private float voiceLayoutStartX = 0;
    /**
     * Built in initViews and added to the window's decor view, so it floats above the input row
     * and follows the finger while recording.
     */
    private ImageView floatingRecordIcon;
    /**
     * Reused buffer for getLocationInWindow, so each position update allocates no new array.
     */
    private int[] locationInWindow = new int[2];
    private FragmentActivity activity;
    /**
     * Zero means the next timer tick should take its time as the start. beginRecordingTimer resets
     * it to zero before each recording.
     */
    private long recordStartTime = 0;
    private ChatViewModel viewModel;

    /** 停止录音并收起键盘 */
    public void resetInput () {
        // The handler's timer message is removed after cancelling, so no pending tick survives the
        // reset. The keyboard is closed whether or not a recording was running.
        if (isRecording) {
            cancelVoiceRecording();
            if (timerHandler != null) {
                timerHandler.removeMessages(0);
            }
        }

        focusInput(false);
    }

    public static ChatInputBar create() {
        return new ChatInputBar();
    }

    /**
     * Every callback runs on the thread that delivers the view's events and handler messages.
     * checkRecordPermission must return true only when recording may start at once.
     */
    public interface InputListener {
        void onVoiceRecordReady(String filePath, long duration);
        void onVoiceRecordSaved(String filePath);
        void onTextSend(String text);
        void onAddClicked(View view);
        void onCloseClicked();
        void onMentionSelected(SttState item);
        boolean checkRecordPermission(Runnable callback);
        void onInputTapped();
        void onVoiceStarted();
        void onVoiceStopped();
        void onVoiceCancelled();
        void onVoiceTouchReleased();
    }

    private InputListener listener;
    private MentionListAdapter mentionAdapter;

    public ChatInputBar () {
        // The no-argument Handler attaches to the Looper of the constructing thread, so the bar
        // must be created on a thread that has one. Message 0 is the recording tick, 3 the
        // single-tap timeout, and 4 the stop after a long press is released.
        timerHandler = new Handler () {
            @Override
            public void handleMessage (Message msg) {
                switch (msg.what) {
                    case 0: {
                        // 录制时间更新
                        long currentTime = System.currentTimeMillis();
                        if (recordStartTime == 0) {
                            recordStartTime = currentTime;
                        }
                        
                        // The first tick after beginRecordingTimer makes elapsedTime 0. Later
                        // ticks measure wall-clock time from that point.
                        long elapsedTime = currentTime - recordStartTime;
                        
                        // 检查是否达到最大录制时间
                        if (elapsedTime >= 599800L) {
                            // 达到最大时长，停止录制
                            stopVoiceRecording();
                        } else if (isRecording) {
                            // The tick reschedules itself only while isRecording is true. Stopping
                            // or cancelling therefore ends the loop at the next tick, even without
                            // removeMessages.
                            if (recordTimerText != null) {
                                recordTimerText.setText(DurationFormatter.format(elapsedTime, "m:ss"));
                            }
                            
                            Message newMsg = obtainMessage(0);
                            sendMessageDelayed(newMsg, 200);
                        }
                        break;
                    }
                    case 3: // 单击后超时，恢复文字输入模式
                        // All tap and hold flags are cleared here, so the bar always returns to
                        // text mode when the tap timeout fires.
                        timerHandler.removeMessages(3);
                        isVoiceHeld = false;
                        isVoiceLocked = false;
                        isSingleTapped = false;
                        if (!isVoiceHeld && !isVoiceLocked) {
                            setVoiceInputMode(false);
                        }
                        break;
                    case 4: // 长按松手后结束录音
                        // A release followed within 300 ms by a double tap sets isVoiceLocked.
                        // This check then leaves the locked recording running.
                        timerHandler.removeMessages(4);
                        
                        // 双击锁定录音时不处理
                        if (isVoiceLocked) {
                            return;
                        }
                        
                        isVoiceHeld = false;
                        isVoiceLocked = false;
                        isSingleTapped = false;
                        // The handler stops the recording only when one is running. It then
                        // restores text mode in either case.
                        if (isRecording) {
                            stopVoiceRecording();
                        }
                        // 更新 UI 状态
                        setVoiceInputMode(false);
                        break;
                }
            }
        };


    }

    /**
     * Needs bind first, because setActionButtonsVisible dereferences addButton and closeButton.
     */
    public ChatInputBar setSttEnabled(boolean sttEnabled) {
        this.sttEnabled = sttEnabled;
        setActionButtonsVisible(sttEnabled);
        return this;
    }

    /**
     * Needs bind first, because inputEditText is only assigned in initViews.
     */
    public ChatInputBar setHint(int hintResId) {
        inputEditText.setHint(hintResId);
        return this;
    }

    public ChatInputBar setListener(InputListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * The adapter and mention listener are attached to the text field only if bind has already
     * run. initViews does not attach a stored adapter later, so this should be called after bind.
     */
    public ChatInputBar setMentionAdapter(MentionListAdapter adapter) {
        this.mentionAdapter = adapter;
        if (inputEditText != null) {
            inputEditText.setAdapter(adapter);
            inputEditText.setOnAutoMentionedListener(new EmojiconAutoMentionedTextView.OnAutoMentionedListener() {
                @Override
                public void onMentionTyped(CharSequence mentionText) {
                    // Each typed mention fragment filters the adapter's list. Dismissing the
                    // mention popup has MemberListHelper refresh the adapter's member details.
                    if (mentionAdapter != null) {
                        mentionAdapter.filter(mentionText.toString());
                    }
                }

                @Override
                public void onMentionDismissed() {
                    if (mentionAdapter != null) {
                        MemberListHelper.fetchMemberDetails(mentionAdapter);
                    }
                }
            });
        }
        return this;
    }

    /**
     * Needs bind first: both the voice-button update and updateSendButton dereference views from
     * initViews. Turning this off hides the voice button and frees the send button to show.
     */
    public ChatInputBar setSttAllowed(boolean sttAllowed) {
        this.sttAllowed = sttAllowed;
        setVoiceButtonVisible(sttAllowed);
        updateSendButton();
        return this;
    }

    /**
     * With false, or with no text field, the keyboard is hidden and focus cleared. Showing
     * requires both the flag and a bound text field.
     */
    protected void focusInput(boolean autoShowKeyboard) {
        if (autoShowKeyboard && inputEditText != null) {
            inputEditText.requestFocus();
            AndroidUtils.showKeyboard(this.activity, inputEditText);
        } else {
            AndroidUtils.hideSoftKeyboard2(this.activity, inputEditText);
            if (inputEditText != null) {
                inputEditText.clearFocus();
            }
        }
    }

    public void startEditing() {
        Log.d(TAG, "startEditing: ");
        // Does nothing after release, which clears sttHelper.
        if (sttHelper != null) {
            sttHelper.performCancel();
        }
    }

    /**
     * Sets isRecording before any other step, so the first timer tick sent below already sees an
     * active recording and keeps rescheduling. Orientation is locked on every API level except O,
     * and stopVoiceRecording and cancelVoiceRecording use the same check to unlock.
     */
    public void beginRecordingTimer () {
        // 开始录音
        isRecording = true;
        if (this.listener != null) {
            this.listener.onVoiceStarted();
        }
        
        // 录音期间锁定屏幕方向
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            AndroidUtils.lockOrientation(true, this.activity);
        }
        
        VoiceRecorder.getInstance().startRecording();
        
        // 启动计时器，每隔 200 毫秒更新一次
        recordStartTime = 0; // 重置录音开始时间
        // Sends tick 0 at once. It records the start time and then repeats every 200 ms until the
        // elapsed time reaches 599800 ms or isRecording turns false.
        timerHandler.sendEmptyMessage(0);
        
        // 启动闪烁动画
        startBlinkAnimation();
    }

    /**
     * 处理输入框点击事件，当用户点击输入框时触发。
     *
     * @param v 被点击的视图
     */
    private void onInputClicked (View v) {
        if (listener != null) {
            listener.onInputTapped();
        }
    }

    // STT
    private STTViewHelper sttHelper;
    /** 点击 STT 按钮 */
    private void performSttIconClick(View v) {
        Log.d(TAG, "performSttIconClick: ");
        // Speech-to-text starts only from STT_IDLE. When permission is already granted it starts
        // here; otherwise beforeStartStt goes to the listener as the callback.
        switch (viewModel.getSttState()) {
            case STT_IDLE:
                if (requestRecordPermission(this::beforeStartStt)) {
                    beforeStartStt();
                }
                break;
            default:
                Log.w(TAG, "performSttIconClick: status ignored!");
        }
    }

    private void beforeStartStt() {
        Log.d(TAG, "beforeStartStt: ");
        // An ongoing speech recording is stopped before the helper's panel is shown again.
        stopSttRecording();
        sttHelper.show();
    }

    /**
     * 检查录音权限
     *
     * @return 有权限返回 true，没有权限返回 false
     */
    private boolean requestRecordPermission (Runnable callback) {
        // Without a listener the answer is false, so no recording of either kind can start.
        if (listener != null) {
            return listener.checkRecordPermission(callback);
        }

        return false;
    }

    /**
     * 开始语音录制
     */
    private void startVoiceRecording () {
        // 停止 STT 录音
        stopSttRecording();

        // A new output file is created for each recording. A null path is only logged, and the
        // same path, possibly null, still goes to onVoiceRecordSaved before recording begins.
        VoiceRecorder.getInstance().createOutputFile();
        String filePath = VoiceRecorder.getInstance().getFilePath();

        if (filePath == null) {
            Log.e(TAG, "getRecordAbsPath() returns null");
        }

        // 切换语音录制界面为显示状态
        showVoiceRecordLayout(true);

        // 回调给应用层
        if (this.listener != null) {
            this.listener.onVoiceRecordSaved(filePath);
        }

        // 开始录音计时
        beginRecordingTimer();
    }

    /**
     * Normal end of a voice recording. Unlike cancelVoiceRecording, it calls stopRecording with
     * false and then passes the file to uploadRecording3.
     */
    private void stopVoiceRecording () {
        // 通知录音结束
        if (this.listener != null) {
            // The listener is notified through onVoiceCancelled before the recorder is stopped.
            this.listener.onVoiceCancelled();
        }

        // 停止录音
        VoiceRecorder.getInstance().stopRecording(false);
        
        // 解除屏幕方向锁定
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            AndroidUtils.lockOrientation(false, this.activity);
        }
        
        // Cleared before uploadRecording3, whose failure path calls cancelVoiceRecording and
        // clears it again.
        isRecording = false;
        
        // 尝试上传录音
        uploadRecording3();
        
        // 隐藏语音录制界面
        showVoiceRecordLayout(false);
        // A long press or double-tap lock still set at this point makes resumeVoiceRecording start
        // a new recording with a fresh file.
        blinkAnimation.cancel();

        // 若仍处于长按或双击锁定状态，则重新开始录音
        resumeVoiceRecording();
    }



    private void stopSttRecording() {
        // Speech recording is stopped by posting an event on the app bus instead of calling the
        // recorder directly. Nothing is posted when it is not recording.
        if (SpeechRecorder.INSTANCE.isRecording()) {
            Log.d(TAG, "stopSttRecording: broadcasting...");
            // 停止 STT 录音
            AppEventBus.getInstance().post(new Payload(271));
        }
    }

    private void uploadRecording3 () {
        // 获取录音文件路径
        String filePath;
        filePath = VoiceRecorder.getInstance().getFilePath();
        // With no file path, neither onVoiceRecordReady nor a cancel happens.
        if (TextUtils.isEmpty(filePath)) {
            return;
        }


        if (this.activity != null) {
            // The duration is read from the file's metadata through its descriptor. A missing
            // value leaves durationLong at 0, which is later treated as too short.
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            long durationLong = 0;
            try (FileInputStream fis = new FileInputStream(filePath)) {
                mediaMetadataRetriever.setDataSource(fis.getFD());
                String duration = mediaMetadataRetriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (!TextUtils.isEmpty(duration)) {
                    durationLong = Long.parseLong(duration);
                }
            } catch (Throwable e) {
                // Any failure while opening or reading the file discards the recording through
                // cancelVoiceRecording. The finally block still releases the retriever.
                Log.e(TAG, "uploadRecording()", e);
                cancelVoiceRecording();
                return;
            } finally {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        mediaMetadataRetriever.release();
                    } else {
                        mediaMetadataRetriever.release();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // 按整秒计算的时长不足 1 秒则取消
            if ((double)(durationLong / 1000) / 1.0 > 0.8) {
                // The millisecond duration is divided as long values before the comparison. For
                // example, 950 gives 0, so the recording is cancelled, while 1500 gives 1, so
                // onVoiceRecordReady receives the path and 1500.
                if (this.listener != null) {
                    this.listener.onVoiceRecordReady(filePath, durationLong);
                }
            } else {
                cancelVoiceRecording();
            }
        }
    }

    /**
     * Centres the floating icon on the voice button in window coordinates, which works because the
     * icon sits in the decor view. For example, a button at x 900 and 120 px wide has its centre
     * at 960. With a 264 px icon, the icon's translationX is 828.
     */
    private void updateFloatingIconPosition () {
        // 获取语音按钮位置
        voiceButton.getLocationInWindow(locationInWindow);

        // 计算浮动图标中心的位置
        int buttonCenterX = locationInWindow[0] + (voiceButton.getWidth() / 2);
        int buttonCenterY = locationInWindow[1] + (voiceButton.getHeight() / 2);

        // 设置浮动图标位置
        float floatX = buttonCenterX - (floatingRecordIcon.getWidth() / 2f);
        float floatY = buttonCenterY - (floatingRecordIcon.getHeight() / 2f);

        floatingRecordIcon.setTranslationX(floatX);
        floatingRecordIcon.setTranslationY(floatY);
    }

    /**
     * 设置添加和关闭操作按钮的可见性
     * 
     * @param isVisible 是否显示按钮
     */
    private void setActionButtonsVisible(boolean isVisible) {

        // The add button appears only when the close button is not visible, so the two never show
        // together. Otherwise both are hidden.
        if (isVisible && sttEnabled) {
            addButton.setVisibility(closeButton.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
        } else {
            addButton.setVisibility(View.GONE);
            closeButton.setVisibility(View.GONE);
        }
    }

    /**
     * 更新语音按钮图标
     * 
     * @param speech 当前语音状态
     */
    private void updateVoiceButtonIcon(int speech) {
        if (voiceButton == null) {
            return;
        }
        
        switch (speech) {
            case 101: // 文字输入模式
            case 102: // 语音输入模式
                // In text and voice mode the background is also cleared. The long-press state
                // changes only the icon and keeps whatever background is there.
                voiceButton.setBackgroundResource(0);
                voiceButton.setIconResource(R.drawable.chat_action_record);
                break;
            case 103: // 长按录音
                voiceButton.setIconResource(R.drawable.chat_action_record);
                break;
            case 104: // 双击锁定录音：显示停止录音图标
                voiceButton.setIconResource(R.drawable.chat_record_stop);
                break;
            default:
                break;
        }
        
    }

    /**
     * 启动闪烁动画
     */
    private void startBlinkAnimation() {
        // Alpha runs from 1 to 0 over 700 ms and then reverses, forever, so the indicator
        // completes one fade-out and fade-in every 1.4 s until cancelled.
        blinkAnimation = new AlphaAnimation(1.0f, 0.0f);
        blinkAnimation.setDuration(700);
        blinkAnimation.setRepeatCount(Animation.INFINITE);
        blinkAnimation.setRepeatMode(Animation.REVERSE);
        recordIndicator.startAnimation(blinkAnimation);
    }

    /**
     * 切换语音录制界面显示与隐藏状态
     */
    private void showVoiceRecordLayout(boolean isShow) {
        // The hold hint and the recording panel always swap, so exactly one of them is visible
        // after each call.
        if (isShow) {
            // 显示录音界面
            voiceHintText.setVisibility(View.GONE);
            voiceRecordLayout.setVisibility(View.VISIBLE);
        } else {
            // 隐藏录音界面
            voiceHintText.setVisibility(View.VISIBLE);
            voiceRecordLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 设置语音按钮可见性
     */
    private void setVoiceButtonVisible(boolean isVisible) {
        // 仅在允许语音输入时显示
        if (!isVisible || !isSttAvailable()) {
            // Hidden whenever the caller asks, or whenever isSttAvailable fails on the flag, the
            // access rights or the meet panel setting.
            voiceButton.setVisibility(View.GONE);
        } else {
            voiceButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 移动语音按钮(根据X轴位移量)
     * 
     * @param dx 滑动距离
     */
    private void moveVoiceButton(float dx) {

        // Button and recording panel move by the same dx. dx is positive when the finger moved
        // left, so both shift left.
        animateVoiceButtons(dx, dx);
        // 更新浮动图标位置和可见性
        updateFloatingIconPosition();
        floatingRecordIcon.setVisibility(View.VISIBLE);
    }

    /**
     * 动画移动语音按钮和录制界面
     * 
     * @param dx1 语音按钮滑动位移量
     * @param dx2 录制界面滑动位移量
     */
    private void animateVoiceButtons(float dx1, float dx2) {
        // A positive dx moves left. The button is clamped to the range 0 to screen width minus its
        // width. For example, x 900 with dx 50 gives 850. On a 1080 px screen with a 120 px
        // button, the clamp stops at 960. The recording panel is not clamped.
        float translationX1 = voiceButton.getX() - dx1;

        // 限制移动范围，不超出屏幕
        if (translationX1 < 0) {
            translationX1 = 0;
        } else if (translationX1 > UIDeviceHelper.getScreenSize(activity).width - voiceButton.getWidth()) {
            translationX1 = UIDeviceHelper.getScreenSize(activity).width - voiceButton.getWidth();
        }

        float translationX2 = voiceRecordLayout.getX() - dx2;

        // 使用属性动画来移动按钮
        ObjectAnimator animatorX2 = ObjectAnimator.ofFloat(voiceRecordLayout, "x",
                voiceRecordLayout.getX(), translationX2);
        ObjectAnimator animatorX1 = ObjectAnimator.ofFloat(voiceButton, "x", voiceButton.getX(), translationX1);

        // 播放动画
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animatorX1, animatorX2);
        // With a zero duration the views jump straight to their targets. The animator is still
        // used so both x values are set together.
        animatorSet.setDuration(0); // 设置动画时长为0，即不使用动画
        animatorSet.start();
    }

    /**
     * 滑动语音录制布局
     * 
     * @param dx 滑动距离
     */
    private void slideVoiceLayout(float dx) {
        // Moves only the recording panel. The double-tap-locked slide uses this so the voice
        // button stays in place.
        float translationX = voiceRecordLayout.getX() - dx;

        // 使用属性动画来移动布局
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(voiceRecordLayout, "x",
                voiceRecordLayout.getX(), translationX);

        // 播放动画
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animatorX);
        animatorSet.setDuration(0); // 设置动画时长为0，即不使用动画
        animatorSet.start();
    }

    /**
     * 发送文本消息并清空输入框
     */
    private void sendText (View v) {
        String text = inputEditText.getText().toString();
        // Only spaces and newlines are removed for this check. For example, "  \n " is not sent,
        // while text holding only a tab still is. The field is cleared before the listener gets
        // the original text.
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(text.replace(" ", "").replace("\n", ""))) {
            return;
        }
        inputEditText.setText("");

        // 通知监听器处理文本发送
        if (!TextUtils.isEmpty(text)) {
            if (this.listener != null) {
                this.listener.onTextSend(text);
            }
        }
    }

    /**
     * 切换语音 / 文字输入模式
     */
    private void setVoiceInputMode(boolean isMode) {
        Log.d(TAG, "onTextOrVoiceButtonClicked isClicked = " + isMode);
        if (voiceButton == null) {
            return;
        }
        isVoiceMode = isMode;
        // Text mode restores full width to the text row and keeps a right margin for the voice
        // button only while it is shown. It also cancels any pending tap timeout.
        if (!isMode) { // 切换到文字模式
            // 停止 3 秒检查定时器
            timerHandler.removeMessages(3);
            sendTextLayout.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (voiceButton.isShown()) {
                params.setMarginEnd(activity.getResources().getDimensionPixelSize(R.dimen.flow_input_box_margin_right));
            }
            sendTextLayout.setLayoutParams(params);

            // 更新语音按钮图标
            updateVoiceButtonIcon(101);

            voiceHintText.setVisibility(View.GONE);
        } else {
            // 会议中正在使用音频设备时，不可开启语音功能
            if (LiveMeetManager.isMeetInProgress() && LiveMeetManager.getInstance().isAudioSharing()) {
                MXAlertDialog.showAlert(ApplicationDelegate.getContext(),
                        ApplicationDelegate.getString2(R.string.Concurrent_Audio_Device),
                        null);
                return;
            }
            // 切换到语音输入界面
            sendTextLayout.setVisibility(View.VISIBLE);
            // In voice mode the text row stays VISIBLE but shrinks to 1x1 px instead of being
            // hidden.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(1, 1);
            sendTextLayout.setLayoutParams(params);

            // 更新语音按钮图标
            updateVoiceButtonIcon(102);

            // 单击后 3 秒恢复文字模式
            if (isSingleTapped) {
                // Only a single tap arms the 3 s timeout and shows the hold hint. A long press or
                // double tap enters voice mode without them.
                timerHandler.sendEmptyMessageDelayed(3, 3000);
            }
            voiceHintText.setVisibility(isSingleTapped ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 重置语音按钮和录制界面位置
     */
    private void resetVoiceButtons() {

        // 恢复按钮位置
        float resetX1 = voiceButton.getX() - voiceButtonStartX;
        // Passing current minus home as dx makes animateVoiceButtons compute x − (x − home), which
        // equals home, so both views return to where the first touch found them. The button
        // remains subject to the screen clamp.
        float resetX2 = voiceRecordLayout.getX() - voiceLayoutStartX;
        animateVoiceButtons(resetX1, resetX2);

        // 恢复缩放
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(voiceButton, "scaleX", 1.0f, 1.0f);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(voiceButton, "scaleY", 1.0f, 1.0f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleXAnimator, scaleYAnimator);
        animatorSet.setDuration(500);
        animatorSet.start();

        // 更新浮动图标位置并隐藏
        updateFloatingIconPosition();
        floatingRecordIcon.setVisibility(View.GONE);
    }

    private void onInputFocusChanged(View v, boolean hasFocus) {
        if (activity != null) {
            if (hasFocus && listener != null) {
                listener.onInputTapped();
            }
            // Each focus change while an activity is bound sets the window to resize for the soft
            // keyboard. Gaining focus also reports a tap to the listener.
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    private boolean onInputLongClicked(View v) {
        if (listener != null) {
            listener.onInputTapped();
        }
        focusInput(true);
        // Returning false leaves the long click unconsumed, so the text field's own long-press
        // handling still runs after focus and keyboard are requested.
        return false;
    }

    private void onActionButtonClicked(View v) {
        if (listener != null) {
            // The add button closes the keyboard before notifying the listener. Without a
            // listener, neither button does anything.
            if (v.getId() == R.id.iv_addbutton) {
                focusInput(false);
                listener.onAddClicked(v);
            } else if (v.getId() == R.id.iv_closebutton) {
                listener.onCloseClicked();
            }
        }
    }

    public void release() {
        if (sttHelper != null) {
            // After this, startEditing does nothing, and the STT button no longer has a helper.
            sttHelper.discardRecord();
            sttHelper = null;
        }
    }

    public void hideKeyboard() {
        // Delegates to AndroidUtils.blockAllInput on the text field. showKeyboard calls
        // AndroidUtils.clearInputFilters as its counterpart.
        AndroidUtils.blockAllInput(inputEditText);
    }

    public void showKeyboard() {
        AndroidUtils.clearInputFilters(inputEditText);
    }

    /**
     * The activity and view model are stored before initViews because view setup uses both. Both
     * observers use the activity as lifecycle owner, so they stop with it.
     */
    public ChatInputBar bind(FragmentActivity activity, View root, ChatViewModel viewModel) {
        this.activity = activity;
        this.viewModel = viewModel;
        initViews(root);
        viewModel.getSttStateLiveData().observe(activity, this::handleComposeItem);
        viewModel.getResultLiveData().observe(activity, resource -> onTextInputStateChanged(activity, resource));
        return this;
    }

    private void handleComposeItem(SttState item) {
        if (this.listener != null) {
            this.listener.onMentionSelected(item);
        }
    }

    private void onTextInputStateChanged(FragmentActivity activity, Resource<String> state) {
        if (state != null) {
            // Only a COMPLETED result changes the field. The text is replaced, and after 100 ms
            // the cursor moves to the end, the field takes focus and the keyboard opens. Other
            // states are logged.
            if (state.getStatus() == Resource.ResourceStatus.COMPLETED) {
                if (inputEditText != null) {
                    showKeyboard();
                    inputEditText.setText(state.getData());
                    // 延迟 100 毫秒后聚焦输入框并弹出键盘
                    timerHandler.postDelayed(() -> focusInputAndShowKeyboard(activity), 100);
                }
            } else {
                Log.w(TAG, "onViewCreated: state ignored!");
            }
        }
    }

    private void focusInputAndShowKeyboard(FragmentActivity activity) {
        // Placing the selection at the text length puts the caret after the last character.
        inputEditText.setSelection(inputEditText.getText().length());
        inputEditText.requestFocus();
        UIDeviceHelper.showKeyboard(activity, inputEditText);
    }

    private boolean isSttAvailable() {
        AclManager aclMgr;
        if (MepCoreManager.getInstance().getBoardManager() != null) {
            aclMgr = MepCoreManager.getInstance().getBoardManager();
        } else {
            aclMgr = null;
        }
        // Without a board manager the access check passes. The voice feature still needs
        // sttAllowed and the meet panel setting to be true.
        boolean isAclAllowed = aclMgr == null || aclMgr.canRemove();
        return sttAllowed && isAclAllowed && MeetFeatureConfig.isPanelVisible();
    }

    private void initViews (View v) {
        // The STT helper is created before any view lookup, so startEditing and the STT button
        // have a helper as soon as bind returns.
        sttHelper = new STTViewHelper(activity, v, viewModel, activity);
        initActionButtons(v);

        sttListeningContainer = v.findViewById(R.id.stt_listening_container);
        sendTextLayout = v.findViewById(R.id.layout_send_text);
        voiceHintText = v.findViewById(R.id.tv_voice_record_hold_info);
        recordTimerText = v.findViewById(R.id.tv_record_timer);
        voiceRecordLayout = v.findViewById(R.id.layout_voice_record);
        recordIndicator = v.findViewById(R.id.iv_record_indicator);
        voiceButton = v.findViewById(R.id.iv_voice);
        expandButton = v.findViewById(R.id.btn_expand_content);
        expandButton.setOnClickListener(this::openCommentEditor);
        sttButton = v.findViewById(R.id.btn_stt);
        // The STT button shows only when BinderUtil.canEnterCurrentMeet allows it. onTextChanged
        // applies the same check again whenever the field has no text.
        if (BinderUtil.canEnterCurrentMeet()) {
            sttButton.setVisibility(View.VISIBLE);
        } else {
            sttButton.setVisibility(View.GONE);
        }
        sttButton.setOnClickListener(this::onSttButtonClicked);
        sendButton = v.findViewById(R.id.btn_send);
        sendButton.setOnClickListener(this::sendText);
        inputEditText = v.findViewById(R.id.et_input);
        inputEditText.addTextChangedListener(new TextWatcher () {
            @Override
            public void beforeTextChanged (CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged (CharSequence s, int start, int before, int count) {
                // Each edit recomputes the send, voice, add and STT buttons. Empty text offers
                // voice, add and STT, while any text hides them and favours send.
                boolean isEmpty = TextUtils.isEmpty(s);
                boolean isNotEmpty = !isEmpty;
                // update send button visibility
                updateSendButton();
                setVoiceButtonVisible(isEmpty);
                if (addButton != null) {
                    // Show/hide Add button with Input
                    setActionButtonsVisible(isEmpty);
                }
                if (sttButton != null) {
                    int visibility = isNotEmpty || !BinderUtil.canEnterCurrentMeet() ? View.GONE : View.VISIBLE;
                    sttButton.setVisibility(visibility);
                }
            }

            @Override
            public void afterTextChanged (Editable s) {
                // The expand button shows once the text wraps to four or more lines. getLineCount
                // reflects the last layout, so the count can lag just after the text changes.
                int lineCount = inputEditText.getLineCount();
                if (lineCount >= 4){
                    expandButton.setVisibility(View.VISIBLE);
                }else {
                    expandButton.setVisibility(View.GONE);
                }
            }
        });

        inputEditText.setOnFocusChangeListener(this::onInputFocusChanged);

        inputEditText.setOnLongClickListener(this::onInputLongClicked);

        // 设置输入框点击监听
        inputEditText.setOnClickListener(this::onInputClicked);

        // 获取滑动取消提示文本视图
        TextView slideToCancelText = v.findViewById(R.id.tv_slide_to_cancel);
        // Entering text mode here gives the text row its full-width layout before any touch
        // arrives.
        setVoiceInputMode(false);
        
        // 设置滑动取消提示的触摸事件
        if (slideToCancelText != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (AndroidUtils.isDarkTheme(ApplicationDelegate.getContext())) {
                    // From API level Q, the slide hint's drawable is tinted white in dark theme,
                    // and any tint is removed otherwise.
                    TextViewCompat.setCompoundDrawableTintList(slideToCancelText, ColorStateList.valueOf(0xffffffff));
                } else {
                    TextViewCompat.setCompoundDrawableTintList(slideToCancelText, null);
                }
            }
            slideToCancelText.setOnTouchListener(new View.OnTouchListener() {
                // startX follows the finger between moves, while deltaX keeps the gesture's origin
                // until a cancel or release resets it to 0.
                float startX = 0;
                float deltaX = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // 记录初始触摸位置
                            startX = event.getRawX();
                            if (deltaX == 0) {
                                deltaX = startX;
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Sliding the hint acts only on a double-tap-locked recording. Held
                            // recordings are dragged on the voice button instead.
                            if (isRecording && isVoiceLocked) {
                                // 计算移动距离
                                float dx = startX - event.getRawX();
                                
                                // 左滑录制界面
                                slideVoiceLayout(dx);
                                startX = event.getRawX(); // 更新起始位置以便连续滑动
                                
                                // 左滑超过屏幕宽度三分之一时取消录音
                                if(event.getRawX() - deltaX < -(UIDeviceHelper.getScreenSize(activity).width / 3)) {
                                    cancelVoiceRecording();
                                    if (deltaX != 0) {
                                        deltaX = 0;
                                        resetVoiceButtons();
                                    }
                                }
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            // 松手时重置按钮位置
                            if (deltaX != 0) {
                                deltaX = 0;
                                resetVoiceButtons();
                            }
                            break;
                    }
                    // Every touch on the hint is consumed, so its own click handling never runs.
                    return true;
                }
            });
        }
        if (voiceButton != null) {
            // 手势识别：长按、单击、双击
            GestureDetectorCompat gestureDetector = new GestureDetectorCompat(activity, new GestureDetector.OnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return false;
                }
                
                @Override
                public void onShowPress(MotionEvent e) {
                }
                
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return false;
                }
                
                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    return false;
                }
                
                @Override
                public void onLongPress(MotionEvent e) {
                    // 如果已经在双击锁定状态，忽略长按事件
                    if (isVoiceLocked) {
                        return;
                    }

                    // 长按开始语音录制
                    if (requestRecordPermission(null)) {
                        // 移除可能存在的单击检查回调
                        timerHandler.removeMessages(3);
                        
                        isVoiceHeld = true;
                        isVoiceLocked = false;
                        isSingleTapped = false;
                        
                        if (!isVoiceMode) {
                            setVoiceInputMode(true);
                        }

                        // 更新语音按钮图标，显示录制状态
                        updateVoiceButtonIcon(103);
                        
                        startVoiceRecording();
                        
                        // 显示浮动的录制图标
                        updateFloatingIconPosition();
                        floatingRecordIcon.setVisibility(View.VISIBLE);
                    }
                }
                
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    return false;
                }
            });
            
            // 设置双击监听器
            gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    // 已处于单击状态时忽略
                    if (isSingleTapped) {
                        return false;
                    }

                    isSingleTapped = true;

                    // 如果是双击锁定状态，停止语音录制
                    if (isVoiceLocked) {
                        isVoiceHeld = false;
                        isVoiceLocked = false;
                        isSingleTapped = false;

                        // 如果正在录音中，停止录音
                        if (isRecording) {
                            stopVoiceRecording();
                        }

                        // 更新 UI 状态
                        setVoiceInputMode(false);
                        return true;
                    }
                    setVoiceInputMode(true);
                    return true;
                }
                
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    if (!requestRecordPermission(null)) {
                        return false;
                    }
                    
                    // A double tap toggles: during any recording it stops and returns to text
                    // mode, and otherwise it starts a locked recording.
                    if (isRecording) {
                        // 如果已经开始录制，则停止录制
                        isVoiceHeld = false;
                        isVoiceLocked = false;
                        isSingleTapped = false;
                        
                        stopVoiceRecording();

                        // 恢复到文字输入模式
                        setVoiceInputMode(false);

                        return true;
                    }

                    // 移除可能存在的单击检查回调
                    timerHandler.removeMessages(3);

                    // 标记为锁定状态
                    isVoiceHeld = false;
                    isVoiceLocked = true;
                    isSingleTapped = false;

                    if (!isVoiceMode) {
                        setVoiceInputMode(true);
                    }

                    // 更新语音按钮图标，表示双击锁定录音
                    updateVoiceButtonIcon(104);

                    startVoiceRecording();
                    
                    return true;
                }
                
                @Override
                public boolean onDoubleTapEvent(MotionEvent e) {
                    return false;
                }
            });
            
            voiceButton.setOnTouchListener(new View.OnTouchListener() {
                float startX = 0;
                float startRecordX = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Home positions are taken on the first touch. Zero is treated as not
                    // captured, so a view at x 0 is measured again on each touch.
                    if(voiceButtonStartX == 0) {
                        voiceButtonStartX = voiceButton.getX();
                    }
                    if (voiceLayoutStartX == 0) {
                        voiceLayoutStartX = voiceRecordLayout.getX();
                    }
                    
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // 记录初始触摸位置
                            if (!isRecording) {
                                startRecordX = event.getRawX();
                                if (startX == 0) {
                                    startX = startRecordX;
                                }
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Dragging applies only to a long-press recording. dx is the distance
                            // moved left since the last event.
                            if (isRecording && isVoiceHeld) {
                                // 计算移动距离
                                float dx = startRecordX - event.getRawX();
                                
                                // 如果是长按状态（长按说话），则移动按钮
                                moveVoiceButton(dx);
                                
                                startRecordX = event.getRawX(); // 更新起始位置以便连续滑动
                                
                                // 左滑超过屏幕宽度三分之一时取消录音
                                if (event.getRawX() - startX < -(UIDeviceHelper.getScreenSize(activity).width / 3)) {
                                    cancelVoiceRecording();
                                    if (startX != 0) {
                                        startX = 0;
                                        resetVoiceButtons();
                                    }
                                }
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL: // 处理触摸取消事件
                            // 通知监听器触摸已松开
                            if (listener != null) {
                                listener.onVoiceTouchReleased();
                            }
                            // Release ends a long-press recording through message 4 after 300 ms.
                            // A double tap arriving in that gap sets the lock, and the handler
                            // then keeps recording.
                            if (isVoiceHeld) {
                                // 松手 300 毫秒后结束长按录音
                                timerHandler.sendEmptyMessageDelayed(4, 300);

                                // 松手时重置按钮位置
                                if (startX != 0) {
                                    startX = 0;
                                    resetVoiceButtons();
                                }
                            }

                            // 隐藏浮动录制图标
                            floatingRecordIcon.setVisibility(View.GONE);
                            break;
                    }
                    
                    // 处理手势事件
                    gestureDetector.onTouchEvent(event);
                    return true;
                }

            });
        } else {
            Log.d(TAG, "setTextOrVoiceButtonClick(), mTextOrVoiceButton is null.");
        }

        floatingRecordIcon = new ImageView(activity);
        floatingRecordIcon.setImageResource(R.drawable.chat_action_record);
        floatingRecordIcon.setScaleType(ImageView.ScaleType.CENTER);
        Drawable d = ResourcesCompat.getDrawable(activity.getResources(),
            R.drawable.blue_circle_bg,
            null);
        // Multiplying by black sets each colour channel to 0, and the add term then sets it to the
        // theme's colorPrimary. The circle is painted in the primary colour and keeps its alpha.
        d.setColorFilter(new LightingColorFilter(0xff000000,
            ThemeColors.getThemeColor(activity, R.attr.colorPrimary, 0)));
        floatingRecordIcon.setBackground(d);
        floatingRecordIcon.setColorFilter(ThemeColors.getThemeColor(activity,
            R.attr.colorOnPrimary,
            0));

        ViewGroup rootView = (ViewGroup)activity.getWindow().getDecorView();
        // The icon is 88 dp square in the decor view, so it can move over the whole window while
        // following the voice button.
        rootView.addView(floatingRecordIcon,
            UIDeviceHelper.dpToPx(activity, 88),
            UIDeviceHelper.dpToPx(activity, 88));
        
        // 设置悬浮录制图标初始状态为不可见
        floatingRecordIcon.setVisibility(View.GONE);

        // 检查频道权限并更新组件状态
        AclManager aclMgr;
        if (MepCoreManager.getInstance().getBoardManager() != null) {
            aclMgr = MepCoreManager.getInstance().getBoardManager();
        } else {
            aclMgr = null;
        }
        boolean canIM;
        boolean canVoiceIM;
        // canDelete gates text messaging and canRemove plus the meet panel gates voice. Without a
        // board manager both are allowed.
        if (aclMgr != null) {
            canIM = aclMgr.canDelete();
            canVoiceIM = aclMgr.canRemove() && MeetFeatureConfig.isPanelVisible();
        } else {
            canIM = true;
            canVoiceIM = true;
        }
        
        // 更新消息发送按钮可见性和可用性 - 仅根据文本内容和权限状态，不依赖于sttAllowed
        sendButton.setEnabled(canIM && !TextUtils.isEmpty(inputEditText.getText().toString()));
        sendButton.setVisibility(canIM ? View.VISIBLE : View.GONE);
        
        // 更新语音按钮可见性和可用性 - 仅根据语音权限状态，不依赖于sttAllowed
        if (voiceButton != null) {
            voiceButton.setEnabled(canVoiceIM);
            voiceButton.setVisibility(canVoiceIM ? View.VISIBLE : View.GONE);
        }

        // 更新输入框可用性
        inputEditText.setFocusable(canIM);
        inputEditText.setEnabled(canIM);
        inputEditText.setVisibility(canIM ? View.VISIBLE : View.GONE);
    }

    public void initActionButtons (View root) {
        // One listener serves both buttons and tells them apart by view id.
        View.OnClickListener listener = this::onActionButtonClicked;
        addButton = root.findViewById(R.id.iv_addbutton);
        addButton.setOnClickListener(listener);
        closeButton = root.findViewById(R.id.iv_closebutton);
        closeButton.setOnClickListener(listener);
    }

    private void updateSendButton() {
        boolean notEmpty = !TextUtils.isEmpty(inputEditText.getText());
        // Empty text with voice available means voice takes the send button's place. Send is
        // hidden and the row keeps a right margin for the voice button.
        boolean useSpeechOrImage = !notEmpty && isSttAvailable();

        if (sendButton != null) {
            // 检查频道权限
            AclManager aclMgr;
            if (MepCoreManager.getInstance().getBoardManager() != null) {
                aclMgr = MepCoreManager.getInstance().getBoardManager();
            } else {
                aclMgr = null;
            }
            boolean canIM = aclMgr == null || aclMgr.canDelete();
            // 更新消息发送按钮可见性和可用性 - 依赖于sttAllowed
            sendButton.setVisibility(useSpeechOrImage || !canIM ? View.GONE : View.VISIBLE);
            sendButton.setEnabled(!canIM || !notEmpty ? false : true);

            // 更新输入框内容 Margin
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (!useSpeechOrImage) {
                params.setMargins(0, 0, 0, 0);
            } else {
                params.setMargins(
                        0, 0,
                        activity.getResources().getDimensionPixelSize(R.dimen.flow_input_box_margin_right),
                        0);
            }
            // Replacing the layout params also overrides the 1x1 px size set by voice mode.
            sendTextLayout.setLayoutParams(params);
        }
    }

    private void openCommentEditor (View v) {
        // The view model is scoped to the activity, so the dialog shown below receives the same
        // instance with these callbacks and the current text.
        SttEditingViewModel viewModel = new ViewModelProvider(activity).get(SttEditingViewModel.class);
        viewModel.setSttRecognizer(mentionAdapter);
        viewModel.setHint(inputEditText.getText().toString());
        viewModel.setOnTextChanged((text)-> {
            inputEditText.setText(text);
            return null;
        });
        viewModel.setOnBack((selection)->{
            // Going back copies the editor's caret position into the input field's text.
            int selStart = Selection.getSelectionStart(selection);
            Selection.setSelection(inputEditText.getText(), selStart);
            return null;
        });
        viewModel.setOnSend((text) -> {
            // Send goes through the send button's click, so the text copied back by onTextChanged
            // passes through sendText's empty check and listener call.
            sendButton.performClick();
            return null;
        });
        // The dialog opens with the input's current caret position.
        SttEditingDialog.Companion.show(activity.getSupportFragmentManager(),
                activity.getString(R.string.Write_a_comment),
                Selection.getSelectionStart(inputEditText.getText()));
    }

    private void onSttButtonClicked(View v) {
        performSttIconClick(v);
    }

    // 取消按住、双击说话状态
    private void cancelVoiceRecording() {
        // Passing true is the discard path. The file never reaches uploadRecording3 or
        // onVoiceRecordReady, and the listener gets onVoiceStopped instead.
        VoiceRecorder.getInstance().stopRecording(true);
        
        // 解除屏幕方向锁定
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            AndroidUtils.lockOrientation(false, this.activity);
        }
        
        isRecording = false;
        // Clearing both flags stops resumeVoiceRecording from starting again. isSingleTapped is
        // left as it is.
        isVoiceHeld = false;
        isVoiceLocked = false;  // 重置双击状态
        showVoiceRecordLayout(false);

        // 恢复到文字输入模式
        setVoiceInputMode(false);

        blinkAnimation.cancel();

        // 回调监听
        if (listener != null) {
            listener.onVoiceStopped();
        }
    }

    public void toggleAddCloseButtons(boolean isOn) {
        if (addButton != null) {
            // On shows close and turns add invisible, and off does the reverse. INVISIBLE keeps
            // the hidden button's space, so the row does not shift.
            addButton.setVisibility(isOn == true ? View.INVISIBLE : View.VISIBLE);
        }
        if (closeButton != null) {
            closeButton.setVisibility(isOn == false ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /** Sending is blocked (the screen is busy): the send button stays disabled. */
    private boolean sendDisabled;

    public static ChatInputBar newInstance() {
        return create();
    }

    public ChatInputBar attach(FragmentActivity activity, View root, ChatViewModel viewModel) {
        return bind(activity, root, viewModel);
    }

    public ChatInputBar setSendDisabled(boolean disabled) {
        // updateSendButton does not read this flag and may enable the button. The explicit disable
        // after it therefore has to come last to win.
        this.sendDisabled = disabled;
        // updateSendButton dereferences the text field, so it runs only after bind.
        if (inputEditText != null) {
            updateSendButton();
        }
        if (disabled && sendButton != null) {
            sendButton.setEnabled(false);
        }
        return this;
    }

    /** Whether the add (attach) button is offered. */
    public ChatInputBar setAttachAllowed(boolean allowed) {
        // Feeds the same flag that setActionButtonsVisible checks before showing the add button.
        return setSttEnabled(allowed);
    }

    /** Shows or hides the input row (text field, send, voice and add buttons). */
    public void showInput(boolean visible) {
        if (sendTextLayout != null) {
            sendTextLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (voiceButton != null) {
            // The voice button returns only when the row is visible, sttAllowed is set and
            // isSttAvailable passes.
            setVoiceButtonVisible(visible && sttAllowed);
        }
        if (addButton != null) {
            setActionButtonsVisible(visible);
        }
    }

    /** Another editor (the edit box) takes over: the input row goes and the keyboard closes. */
    public void hideInput() {
        // Any recording is cancelled and the keyboard closed before the row is hidden.
        resetInput();
        showInput(false);
    }

    /** Closes what is open over the input: a recording in progress and the keyboard. */
    public void dismissPanels() {
        resetInput();
    }

    /** The chat is disabled and the given view stands in the input's place. */
    public void setDisabledView(View disabledView) {
        // A non-null view hides the input row and null shows it. The view itself is not placed or
        // shown here.
        showInput(disabledView == null);
    }

    /** The file selector opened (add turns into close) or closed. */
    public void setSelectorShown(boolean shown) {
        toggleAddCloseButtons(shown);
    }

    /** Speech to text stopped listening: the text row is back. */
    public void showIdleState() {
        if (sttListeningContainer != null) {
            // Hides the listening panel and shows the text row again, then reapplies sendDisabled.
            // The send button's state is therefore recomputed from the current text and rights,
            // and a blocked send stays disabled.
            sttListeningContainer.setVisibility(View.GONE);
        }
        if (sendTextLayout != null) {
            sendTextLayout.setVisibility(View.VISIBLE);
        }
        setSendDisabled(sendDisabled);
    }

    /** Speech to text is listening: its panel replaces the text row. */
    public void showListeningState() {
        if (sendTextLayout != null) {
            // The text row and the listening panel swap, so only one of them shows at a time.
            sendTextLayout.setVisibility(View.GONE);
        }
        if (sttListeningContainer != null) {
            sttListeningContainer.setVisibility(View.VISIBLE);
        }
    }

    public void resumeVoiceRecording(){
        // 仍处于长按或双击锁定状态时重新开始录音
        if (isVoiceHeld || isVoiceLocked) {
            startVoiceRecording();
        }
    }

}
