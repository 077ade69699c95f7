/*
 * Handles taps on push notifications. It takes a custom payload from the message body given to
 * onMessage, or from the launching intent's payload extra when onMessage gets null. It URL-decodes
 * the payload, parses it as a JSON object and copies each key into an intent for
 * MEPNotificationActivity as a string extra. It then starts that activity and finishes.
 */
package com.belrazo.mepwl.umeng;

import app.util.StringUtils;

import android.content.Intent;
import android.os.Bundle;

import com.belrazo.mepwl.notification.MEPNotificationActivity;
import com.belrazo.util.Log;
import com.umeng.message.UmengNotifyClickActivity;
import com.umeng.message.entity.UMessage;

import java.net.URLDecoder;
import java.util.Iterator;

import org.json.JSONObject;

public class UmengNotificationActivity extends UmengNotifyClickActivity {
    private static final String TAG = "UmengNotificationActivity";

    private void launchNotification(String extraStr) {
        // A null or empty payload returns without starting anything and without finishing this
        // activity.
        if (StringUtils.isNullOrEmpty(extraStr))
            return;
        Intent intent = new Intent(UmengNotificationActivity.this, MEPNotificationActivity.class);
        // A decode or parse failure is only logged. The intent is still started, carrying whatever
        // extras were copied before the failure.
        try {
            String decodedString = URLDecoder.decode(extraStr, "UTF-8");
            JSONObject properties = new JSONObject(decodedString);
            Iterator<String> sIterator = properties.keys();
            while (sIterator.hasNext()) {
                String key = sIterator.next();
                // getString turns non-string values into text, so a number 5 becomes the extra
                // "5".
                String value = properties.getString(key);
                intent.putExtra(key, value);
            }
        } catch (Exception e) {
            Log.w(TAG, "", e);
        }
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onMessage(Intent intent) {
        super.onMessage(intent);
        if (intent != null) {
            String message = intent.getStringExtra("body");
            Log.i(TAG, "onMessage" + message);
            if (!StringUtils.isNullOrEmpty(message)) {
                try {
                    JSONObject object = new JSONObject(message);
                    UMessage msg = new UMessage(object);
                    if (!StringUtils.isNullOrEmpty(msg.custom)) {
                        launchNotification(msg.custom);
                        // Returning here skips the finish below, since launchNotification has
                        // already finished the activity.
                        return;
                    }
                } catch (Exception e) {
                    Log.w(TAG, "", e);
                }
            }
            // Reached when the body is empty, cannot be parsed, or has no custom field: the
            // activity closes without launching anything.
            finish();
        } else {
            String extraStr = getIntent().getStringExtra("payload");
            launchNotification(extraStr);
        }
    }
}
