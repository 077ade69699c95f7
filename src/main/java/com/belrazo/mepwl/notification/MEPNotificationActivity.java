package com.belrazo.mepwl.notification;

import com.belrazo.binder.ui.notification.MXRemoteNotificationActivity;

/**
 * The app's landing point for a tapped push notification (registered with Navigator as code 24;
 * UmengNotificationActivity forwards Umeng's payload here as extras). It hands the notification
 * to the push router and closes; WLApplication keeps account-state dialogs off this screen.
 */
public class MEPNotificationActivity extends MXRemoteNotificationActivity {
}
