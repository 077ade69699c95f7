/*
 * Turns durations into pixel widths, throttles repeated calls from the same call site, and shrinks
 * text to fit its view.
 */
package app.image;

import app.core2.ApplicationDelegate;

import android.graphics.Paint;
import android.util.TypedValue;
import android.widget.TextView;

import com.belrazo.binder.ui.util.UIDeviceHelper;

import java.util.HashMap;
import java.util.Map;

public class TextViewHelper {

    private static Map<String, Long> lastCallTimes = new HashMap<>();
    private static int THROTTLE_MS = 600;

    public static int getAnimatedWidth(long duration) {
        int sec = (int) duration / 1000;
        int l = 0;
        if (sec <= 10) {
            l = UIDeviceHelper.dpToPx(ApplicationDelegate.getContext(), 30);
        } else {
            // Example: 305000 ms gives sec 305, so the width is 30dp plus 120dp×295/590, which is
            // 60dp, for 90dp in total.
            l = UIDeviceHelper.dpToPx(ApplicationDelegate.getContext(), 30) + UIDeviceHelper.dpToPx(ApplicationDelegate.getContext(), 120) * (sec - 10) / 590;
        }
        return l;
    }

    //防止重复快速点击
    public static boolean isRapidRepeat() {
        //越来越耗内存了
        if (lastCallTimes.size() > 1000) {
            // Once the map is cleared, each call site counts as a first call again.
            lastCallTimes.clear();
        }
        // Frame 1 is the direct caller, so file plus line keys each call site separately.
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        String callerID = caller.getFileName() + caller.getLineNumber();
        Long lastCalledTime = lastCallTimes.get(callerID);
        long currentTime = System.currentTimeMillis();
        lastCallTimes.put(callerID, currentTime);
        // A first call has no stored time, so delta is the whole clock value and the result is
        // false.
        long delta = currentTime - (lastCalledTime == null ? 0 : lastCalledTime);
        // The stored time is updated even when true, so steady rapid calls keep being rejected.
        return (delta > 0 && delta < THROTTLE_MS);
    }

    public static void autoSizeText(TextView tv, int normalSize, int affectedSize) {
        Paint paint = tv.getPaint();
        int textWidth = tv.getWidth();

        if (textWidth == 0) {
            return;
        }
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalSize);
        // A ratio of available width to text width. For example, 200px for text measuring 400px
        // gives 0.5, so the size becomes half of normal but never below affectedSize.
        float desiredTextSize = textWidth / paint.measureText(tv.getText().toString());
        if (desiredTextSize <= 1) {
            desiredTextSize = Math.max(affectedSize, normalSize * desiredTextSize);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, desiredTextSize);
        }
    }
}
