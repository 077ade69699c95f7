/*
 * Coordinates session timeouts, logouts and account switches for the whole app, with separate
 * paths for multi-org mode (m0) and m1. A main-looper handler rechecks timeouts every 30 seconds
 * and on forced-check events. m0 records expired domains in sessionTimedOutList and unlinks the
 * earliest one, while m1 unlinks its session. The resulting logout reaches onComplete, which reads
 * and then resets the shared flags sessionExpired and localUnlink to choose between switching
 * accounts, opening the login page and queueing logged-out dialogs on ActionQueue. Queued actions
 * and pending timeout or billing dialogs are replayed from onActivityResumed.
 */
package app;

import com.belrazo.mepsdk.R;
import app.binder.BizPortalManager;
import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;
import app.call2.AbstractRingingActivity;
import app.collab.MepCoreManager;
import app.common.MeetLinkHandler;
import app.core2.ApplicationDelegate;
import app.core2.BinderProvider;
import app.account2.PreLoginInterimFragment;
import app.events2.EventBus;
import app.events2.Payload;
import app.events3.Callback;
import app.events3.EventHandler;
import app.image.Action;
import app.image.ActionQueue;
import app.image.ActivityLogUtil;
import app.image.AppManager;
import com.belrazo.mepwl.contactus.ContactUsActivity;
import app.image.SharedPrefsUtil;
import app.landing.BillingExpiredDialog;
import app.livechat.MEPClientDelegate;
import app.meet.client.ClientDelegate;
import app.meet.client.FeatureConfig;
import app.meet.client.MEPClient;
import app.meet.client.MEPClientInternal;
import app.meetinglink.MeetingLinkFragment;
import app.meetinglink.MeetingLinkOpener;
import app.model.AccountEntity;
import app.model.BizGroupMember;
import app.model.OrgConfig;
import app.mvp.MxActivity;
import app.task.PendingTask;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.google.android.material.snackbar.Snackbar;
import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.account.MultiMeetRingActivity;
import com.belrazo.mepsdk.quicklink.QuickLinkClickHandler;
import com.belrazo.mepwl.embedding.ActivityEmbeddingFactory;
import com.belrazo.mepwl.integration.HandleDeepLinkFragment;
import com.belrazo.mepwl.integration.MoxoSchemeActivity;
import com.belrazo.mepwl.login.AddAccountActivity;
import com.belrazo.mepwl.login.LoginKt;
import com.belrazo.mepwl.notification.MEPNotificationActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.mepwl.splash.SplashActivity;
import com.belrazo.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import altatia.AltaTiaTagUtil;

import app.config.FeatureFlags;

import logging.LogLevelConfig;

import dialog.AlertDialogBuilder;

import org.greenrobot.eventbus.Subscribe;

import app.session.SessionHolder;

import meet.config.MeetFeatureConfig;

import com.talmelor.central.auth.OAuthViewModel;

import base.BaseApplication;

import modules.ModuleManager;

import startup.AppInitializer;

import ssl.SslConfig;

import preload.Preloader;

import app.notification2.NotificationHelper;

/**
 * Subclasses can override shouldInstallModule, onModuleInstallFailed and isRunningInSpecialProcess
 * to control module installs and which processes skip the setup in onCreate.
 */
public abstract class WLApplication extends BaseApplication
	implements ClientDelegate.Callback, Application.ActivityLifecycleCallbacks, MEPClientInternal.SessionExpiredHandler,
	MEPClientInternal.ErrorCodeHandler, ModuleManager.InstallHandler, ModuleManager.Listener  {

	private static final String TAG = "WLApp";

	/**
	 * Set when this app starts the unlink itself: localUnlinkForM1, or localUnlinkForM0 for the
	 * current account. onComplete uses it to skip writing the per-domain preference and cancelling
	 * notifications, and on several paths passes its inverse as isLogout to showLoginPage. Every
	 * onComplete path past the anonymous check resets it to false.
	 */
	boolean localUnlink = false;
	/**
	 * While set, handleAllAccountState2 does nothing and showLoginPage no longer stays on a
	 * visible add-account page. It is cleared by checkNextTimeout, by the dismiss listeners of
	 * both dialogs built here, and on the m1 timeout logout path.
	 */
	private boolean sessionExpired;
	/**
	 * Last code from onErrorCode. Only 80000 and 80010 are acted on, at the next
	 * OnBoardingActivity resume. The code is reset to 0 only if the billing dialog was actually
	 * shown; otherwise it waits for a later resume.
	 */
	private int pendingDialogCode;
	/**
	 * Set by the Foreground listener and consumed by the next onActivityResumed, so
	 * foreground-only work runs on the first resume after the app comes back, not on every resume.
	 */
	private boolean becomeForeground = false;
	/**
	 * Written only by the intent-less m0 scan, where a second expiry of the same domain overwrites
	 * its entry. A domain leaves the map when its dialog is shown or when a switch listener
	 * handles it, and the smallest timestamp decides which account is handled next.
	 */
	Map<String, Long> sessionTimedOutList = new HashMap<>(5); // <domain, lastActiveTime>
	/**
	 * Handed to ApplicationDelegate.setBinderProvider in onCreate.
	 */
	private BinderProvider embedding = new ActivityEmbeddingFactory();

	/**
	 * Dialog built by this class: either the per-account expired dialog (m0) or the m1 prompt.
	 * While it is showing, showSessionExpiredDialogWhenReady declines to open another, and a new
	 * notification-intent check dismisses it first.
	 */
	private androidx.appcompat.app.AlertDialog sessionTimeoutDialog;
	/**
	 * Dialog returned by MEPClientInternal.showSessionExpiredDialog on the notification-intent
	 * path. Its negative-button and dismiss handlers, here and in TimeoutDialogCallback, read its
	 * owner activity, and onActivityDestroyed clears it when that owner goes away.
	 */
	androidx.appcompat.app.AlertDialog currentTimeoutDialog;

	/**
	 * Bound to the main looper, so the checks and the dialogs they open run on the UI thread.
	 * Message 100 carries an optional Intent in obj: the self-scheduled ticks carry none and run
	 * the periodic scan, while forced checks from onSubscribeEvent carry a notification intent.
	 */
	private Handler timeoutHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			if (what == 100) {
				if (AndroidUtils.isMultiOrgMode(WLApplication.this)) {
					// The cast requires obj to be an Intent or null; null selects the periodic
					// scan inside both check methods.
					checkM0SessionTimeout((Intent) msg.obj);
				} else {
					checkM1SessionTimeout((Intent) msg.obj);
				}
				// Runs after the check on every tick, forced or scheduled.
				sendKeepAliveToServer2();
				// check again every 30 seconds
				super.sendEmptyMessageDelayed(100, 30000L);
			}
		}
	};

	/**
	 * The ringing-screen test comes first, so a ringing activity never owns the timeout dialog
	 * even if it is also an MxActivity. Only MxActivity and OnBoardingActivity return true; every
	 * other type returns false.
	 */
	private boolean isDialogOwner(Activity activity) {
		boolean dlgOwner = false;

		if (activity instanceof AbstractRingingActivity) {
			dlgOwner = false;
		} else if (activity instanceof MxActivity || activity instanceof OnBoardingActivity) {
			dlgOwner = true;
		}
		return dlgOwner;
	}

	/**
	 * With a notification intent, shows a dialog for the account named in it. Without one, scans
	 * every account, records the expired ones and unlinks the single earliest, leaving the rest
	 * for later passes.
	 */
	private void checkM0SessionTimeout(Intent notificationIntent) {
		if (notificationIntent != null) {
			Log.d(TAG, "checkM0SessionTimeout: notificationIntent={}", notificationIntent);
			// The dialog for the new intent replaces any timeout dialog still on screen.
			if (sessionTimeoutDialog != null && sessionTimeoutDialog.isShowing()) {
				Log.d(TAG, "checkM0SessionTimeout: dismiss old session timeout dialog");
				sessionTimeoutDialog.dismiss();
				sessionTimeoutDialog = null;
			}
			AccountEntity a = MEPClientInternal.getAccountFromIntent(notificationIntent);
			Log.d(TAG, "checkM0SessionTimeout: accountFromNotificationIntent={}, switch={}", a,
				MEPClientInternal.isTimeoutIntentForCurrentUser(notificationIntent));
			if (a != null) {
				// Wrapping the intent lets the sign-in flow started from the dialog carry the
				// original notification task.
				PendingTask pt = new PendingTask(notificationIntent);
				// fallback without login options when the group can't be read
				Runnable runnable = () -> showTimeoutDialog(a, pt);
				// Chain: readOrgByAccount runs first, then AccountCheckCallback asks for the
				// domain's group, then TimeoutDialogCallback shows the dialog with its login
				// options. A failure at either step runs the fallback instead.
				a.readOrgByAccount(new AccountCheckCallback(this, a, pt, runnable));
			}
		} else {
			List<AccountEntity> accountList = AccountManager.getInstance().getAccountList();
			for (AccountEntity a : accountList) {
				if (AccountManager.isSessionExpired(a)) {
					String domain = a.getDomain();
					Log.d(TAG, "checkM0SessionTimeout: session expired in {}", domain);
					// Stores the last active time as the sort key and persists the timeout for the
					// domain through the account manager.
					sessionTimedOutList.put(domain, AccountManager.getLastActiveTimestamp(a));
					AccountManager.saveSessionTimeout(domain);
				}
			}
			Log.d(TAG, "checkM0SessionTimeout: mSessionTimedOutList={}", sessionTimedOutList);
			// Only one account is unlinked per pass; the others stay in the map and come up
			// through checkNextTimeout or onActivityResumed.
			AccountEntity a = getEarliestTimedOutAccount();
			if (a != null) {
				Log.d(TAG, "checkM0SessionTimeout: a={}", a);
				// If there is no top activity the logout still happens, but the follow-up dialog
				// for a non-current account is skipped because it needs an Activity.
				localUnlinkForM0(AppManager.getInstance().getTopActivity(), a);
			}
		}
	}

	/**
	 * m1 does no per-account lookup. A notification intent goes straight to the logout onboarding
	 * screen with the task attached, and the periodic check unlinks only when the client reports
	 * the session timed out.
	 */
	private void checkM1SessionTimeout(Intent notificationIntent) {
		if (notificationIntent != null) {
			Log.d(TAG, "checkM1SessionTimeout: notificationIntent={}", notificationIntent);
			if (sessionTimeoutDialog != null && sessionTimeoutDialog.isShowing()) {
				Log.d(TAG, "checkM1SessionTimeout: dismiss old session timeout dialog");
				sessionTimeoutDialog.dismiss();
				sessionTimeoutDialog = null;
			}
			Intent intent = OnBoardingActivity.createLogoutIntent(this, false);
			PendingTask pt = new PendingTask(notificationIntent);
			// The task travels under the "pending_task" extra, so the onboarding screen receives
			// it with the intent.
			intent.putExtra("pending_task", pt);
			startActivity(intent);
		} else {
			if (MEPClientInternal.isSessionTimedOut()) {
				Log.i(TAG, "checkM1SessionTimeout: Session expired");
				localUnlinkForM1();
			}
		}
	}

	/**
	 * Callers must pass an OnBoardingActivity or MxActivity, because any other type reaches the
	 * MxActivity cast. Returns true, and shows the dialog, only in multi-org mode when the current
	 * group's subscription status is 200 or 300. fromWhere (1, 2 or 3 from the callers here) is
	 * passed to the dialog unchanged.
	 */
	private boolean showBillingExpired(Activity topActivity, int fromWhere) {
		int groupSubscriptionStatus = MepCoreManager.getInstance().getUserManager().getCurrentGroup().getSubscriptionStatus();
		Log.d(TAG, "showBillingExpired: groupSubscriptionStatus={}", groupSubscriptionStatus);
		boolean canceled = AndroidUtils.isMultiOrgMode(this)
			&& (groupSubscriptionStatus == 200
			|| groupSubscriptionStatus == 300);
		if (canceled) {
			if (topActivity instanceof OnBoardingActivity) {
				BillingExpiredDialog.newInstance(fromWhere).show(((OnBoardingActivity) topActivity).getSupportFragmentManager());
			} else {
				BillingExpiredDialog.newInstance(fromWhere).show(((MxActivity) topActivity).getSupportFragmentManager());
			}
		}
		return canceled;
	}

	/**
	 * Clears the expired flag before rescanning, so handleAllAccountState2 and showLoginPage stop
	 * treating the app as mid-timeout. It then runs the same intent-less scan as a periodic tick.
	 */
	private void checkNextTimeout() {
		Log.d(TAG, "checkNextTimeout: ");
		setSessionExpired(false);
		checkM0SessionTimeout(null);
	}

	/**
	 * m1 paths pass a null domain here.
	 */
	private void cancelNotifications(String domain) {
		NotificationHelper.cancelNotifications(getApplicationContext(), domain);
	}

	/**
	 * Below API 26 nothing is created. Otherwise registers two channels: the given id at default
	 * importance, and the id with "(HIGH)" appended at high importance with vibration, lights and
	 * a custom sound.
	 */
	private void createNotificationChannels(String belrazoChannelId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Create the NotificationChannel
			String name = getString(R.string.app_name);
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel mChannel = new NotificationChannel(belrazoChannelId, name, importance);
			mChannel.setDescription(null);
			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(mChannel);
			
			String name_high = getString(R.string.app_name) + " High Priority";
			importance = NotificationManager.IMPORTANCE_HIGH;
			mChannel = new NotificationChannel(belrazoChannelId + "(HIGH)", name_high, importance);
			mChannel.setDescription(null);
			mChannel.enableVibration(true);
			// Android reads the pattern as alternating off and on durations, starting with a
			// delay. With every entry at 1000, the device waits one second, vibrates one second,
			// and repeats.
			mChannel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000,1000, 1000, 1000, 1000,1000, 1000, 1000, 1000,1000, 1000, 1000, 1000,1000, 1000, 1000, 1000,1000, 1000, 1000, 1000,1000, 1000, 1000, 1000,1000, 1000, 1000, 1000});
			mChannel.enableLights(true);
			// Builds an android.resource URI to this package's own raw ringtone, played with
			// ringtone usage.
			Uri alarmSound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() +"/" + R.raw.ringtone);
			AudioAttributes audioAttributes = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
				.build();
			mChannel.setSound(alarmSound, audioAttributes);
			
			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			notificationManager.createNotificationChannel(mChannel);
		}
	}

	/**
	 * Returns the account whose domain has the smallest stored timestamp. Example: with {x: 500,
	 * y: 200}, min is 200, the loop finds y, and y's account is returned. Returns null when the
	 * map is empty or the domain no longer maps to an account. With equal timestamps, HashMap
	 * iteration order decides which domain wins.
	 */
	private AccountEntity getEarliestTimedOutAccount() {
		if (sessionTimedOutList == null || sessionTimedOutList.isEmpty()) return null;
		Long min = Collections.min(sessionTimedOutList.values());
		Log.d(TAG, "getEarliestTimedOutAccount: min={}", min);
		String earliestDomain = null;
		for (Map.Entry<String, Long> it : sessionTimedOutList.entrySet()) {
			// Objects.equals compares the boxed Long values; == would compare references and miss
			// equal timestamps outside the small cached range.
			if (Objects.equals(it.getValue(), min)) {
				earliestDomain = it.getKey();
				break;
			}
		}
		Log.d(TAG, "getEarliestTimedOutAccount: earliestDomain={}", earliestDomain);
		if (!TextUtils.isEmpty(earliestDomain)) {
			return AccountManager.getInstance().findAccountByDomain(earliestDomain);
		} else {
			return null;
		}
	}

	/**
	 * Runs only in multi-org mode and outside a timeout. It asks the account manager for the state
	 * of all accounts and answers each outcome with the logged-out dialog, whose three buttons
	 * reset the login info and then sign in again, open contact-us, or remove the account.
	 */
	private void handleAllAccountState2(final Activity topActivity) {
		Log.d(TAG, "handleAllAccountState(), isSessionExpired={}", sessionExpired);
		if (!AndroidUtils.isMultiOrgMode(this)) {
			return;
		}
		if (sessionExpired) return;
		AccountManager.AccountListListener accountManagerListener = new AccountManager.AccountListListener() {
			@Override
			public void onCurrentAccountReady(AccountEntity currentAccount, List<AccountEntity> allAccounts) {
				Log.d(TAG, "handleAllAccountState() onLoggedOut");
				// The login page is started first and the dialog is queued, so the dialog runs on
				// the first activity that resumes afterwards instead of on the one being replaced.
				showLoginPage(true);
				ActionQueue.getInstance().enqueue(new Action() {
					@Override
					public void run(Activity activity) {
						AccountManager accountManager = AccountManager.getInstance();
						accountManager.showAccountLoggedOutDialog(activity, currentAccount, (dialog, which) -> {
								// reset login info
								accountManager.resetLoginInfo(currentAccount, null);
								PreLoginInterimFragment.start(activity, currentAccount.getDomain(),
									currentAccount.getEmail(), null, null, null, false, true);
							}, (dialog, which) -> {
								// reset login info
								accountManager.resetLoginInfo(currentAccount, null);
								activity.startActivity(ContactUsActivity.createIntent(activity, currentAccount.getDomain()));
							}, (dialog, which) -> {
								// reset login info
								accountManager.resetLoginInfo(currentAccount, null);
								accountManager.removeAccount(activity, currentAccount);
							}, null);
					}
				});
			}

			@Override
			public void onAccountSwitchedFrom(AccountEntity previousAccount, AccountEntity currentAccount, List<AccountEntity> allAccounts) {
				// The main window opens for the new current account, and the dialog about the
				// previous account is queued to appear on top of it.
				Log.d(TAG, "handleAllAccountState() onSwitched");
				// show mep
				MEPClientInternal.openMainWindow(topActivity);
				ActionQueue.getInstance().enqueue(new Action() {
					@Override
					public void run(Activity activity) {
						AccountManager accountManager = AccountManager.getInstance();
						accountManager.showAccountLoggedOutDialog(activity, previousAccount, (dialog, which) -> {
								// reset login info
								accountManager.resetLoginInfo(previousAccount, null);
								PreLoginInterimFragment.start(activity, previousAccount.getDomain(),
									previousAccount.getEmail(), null, null, null, false, true);
							}, (dialog, which) -> {
								// reset login info
								accountManager.resetLoginInfo(previousAccount, null);
								activity.startActivity(ContactUsActivity.createIntent(activity, previousAccount.getDomain()));
							}, (dialog, which) -> {
								// reset login info
								accountManager.resetLoginInfo(previousAccount, null);
								accountManager.removeAccount(activity, previousAccount);
								// After removal, the state check is repeated over the same account
								// list, this time with no listener.
								accountManager.handleAllAccountState(null, allAccounts);
							}, null);
					}
				});
			}

			@Override
			public void onAccountLoggedOut(AccountEntity account, List<AccountEntity> allAccounts) {
				Log.d(TAG, "handleAllAccountState() onDeleted");
				final Activity activity = AppManager.getInstance().getTopActivity();
				// Unlike the other two outcomes, this dialog is shown at once on the current top
				// activity rather than queued. Its login info is reset in the dismiss listener,
				// which covers whichever button closed it.
				AccountManager.getInstance().showAccountLoggedOutDialog(activity, account, (dialog, which) -> {
						PreLoginInterimFragment.start(topActivity, account.getDomain(), account.getEmail(),
							null, null, null, false, true);
					}, (dialog, which) -> {
						activity.startActivity(ContactUsActivity.createIntent(activity, account.getDomain()));
					}, (dialog, which) -> {
						AccountManager.getInstance().removeAccount(activity, account);
						AccountManager.getInstance().handleAllAccountState(null, allAccounts);
					}, dialog -> AccountManager.getInstance().resetLoginInfo(account, null));
			}

			@Override
			public void onError(int errorCode, String errorMessage) {

			}
		};
		AccountManager.getInstance().handleAllAccountState(accountManagerListener, null);
	}

	/**
	 * Yes opens the sign-in screen for the account and carries pt, so a notification task can go
	 * with it. No moves on to the next timed-out account if any remain, and pt is ignored.
	 */
	final void handleTimeoutAction(Activity activity, AccountEntity a, boolean showAddAcctPage, PendingTask pt) {
		Log.d(TAG, "handleTimeoutAction: a={}, showAddAcctPage={}", a, showAddAcctPage);
		if (showAddAcctPage) {
			PreLoginInterimFragment.start(activity, a.getDomain(), a.getEmail(),
				null, pt, null, false, true);
		} else {
			// When click "No" button, please check if there is other account timed out
			if (hasSessionTimedOutAccount()) {
				checkNextTimeout();
			}
		}
	}

	private boolean hasSessionTimedOutAccount() {
		Log.d(TAG, "hasSessionTimedOutAccount: mSessionTimedOutList={}", sessionTimedOutList);
		if (sessionTimedOutList.isEmpty()) return false;
		return true;
	}

	/**
	 * When the timeout dialog was shown over a ringing screen, that screen is finished along with
	 * it.
	 */
	private void onRingerDialogDismissed(DialogInterface dialog) {
		if (currentTimeoutDialog != null
			&& currentTimeoutDialog.getOwnerActivity() instanceof AbstractRingingActivity) {
			Log.d(TAG, "checkM0SessionTimeout: finish ringer screen");
			currentTimeoutDialog.getOwnerActivity().finish();
		}
	}

	/**
	 * Fallback used when the org or group cannot be read: the same dialog with null login options.
	 * Only the negative button is handled here, and it moves on to the next timed-out account.
	 */
	private void showTimeoutDialog(AccountEntity a, PendingTask pt) {
		currentTimeoutDialog = MEPClientInternal.showSessionExpiredDialog(
			AppManager.getInstance().getTopActivity(),
			a,
			null,
			pt,
			(dialog, which) -> {
				if (which == DialogInterface.BUTTON_NEGATIVE) {
					if (currentTimeoutDialog != null) {
						handleTimeoutAction(currentTimeoutDialog.getOwnerActivity(), a, false, pt);
					}
				}
			},
			dialog -> onRingerDialogDismissed(dialog));
	}

	/**
	 * Installed as the account manager's session listener in onCreate.
	 */
	private void clearPendingAuth() {
		AltaTiaTagUtil.launchAltaTia(this);
	}

	/**
	 * Connection check installed in onCreate. It is true only when the session's domain maps to a
	 * stored account whose state is LOGGED_IN; a missing account gives false.
	 */
	private static boolean isAccountLoggedIn() {
		String domain = SessionHolder.getInstance().getDomain();
		AccountEntity a = AccountManager.getInstance().findAccountByDomain(domain);
		return a != null && a.getLoginStatus() == AccountEntity.LoginState.LOGGED_IN;
	}

	/**
	 * m1 prompt, Yes: opens the logout onboarding screen with isLogout false.
	 */
	private void onSessionExpiredPositive(DialogInterface dialog, int which) {
		Log.d(TAG, "showSessionExpiredDialog: click positive button");
		dialog.dismiss();
		startActivity(OnBoardingActivity.createLogoutIntent(this, false));
	}

	/**
	 * No only dismisses; the dismiss listener then clears the expired flag.
	 */
	private static void onSessionExpiredNegative(DialogInterface dialog, int which) {
		Log.d(TAG, "showSessionExpiredDialog: click negative button");
		dialog.dismiss();
	}

	private void onSessionExpiredDismissed(DialogInterface dialog) {
		Log.d(TAG, "showSessionExpiredDialog: dismissed");
		setSessionExpired(false);
	}

	/**
	 * m0 dialog, Yes: opens sign-in for that account with no pending task.
	 */
	private void onExpiredDialogPositive(Activity activity, AccountEntity a, DialogInterface dialog, int which) {
		Log.d(TAG, "showSessionExpiredDialog: click positive button");
		dialog.dismiss();
		handleTimeoutAction(activity, a, true, null);
	}

	/**
	 * Removes the account, then moves on to the next timed-out account; ctx must be an Activity
	 * for the cast.
	 */
	private void onExpiredDialogNegative(Context ctx, AccountEntity a, Activity activity, DialogInterface dialog, int which) {
		Log.d(TAG, "showSessionExpiredDialog: click negative button");
		dialog.dismiss();
		AccountManager.getInstance().removeAccount((Activity)ctx, a);
		handleTimeoutAction(activity, a, false, null);
	}

	/**
	 * Both buttons dismiss the dialog, so the expired flag is cleared after every choice.
	 */
	private void onExpiredDialogDismissed(DialogInterface dialog) {
		Log.d(TAG, "showSessionExpiredDialog: dismissed");
		setSessionExpired(false);
	}

	/**
	 * If the given activity is finishing, the dialog is shown on the current top activity. The
	 * owner is set to the activity the dialog is shown on, so onActivityDestroyed compares against
	 * that one.
	 */
	private void showSessionExpiredDialog(Activity activity, AccountEntity a, Context ctx) {
		boolean finishing = AndroidUtils.isActivityFinishing(activity);
		Log.d(TAG, "showSessionExpiredDialog: isFinishing={}", finishing);
		Activity dialogActivity = activity;
		if (finishing) {
			dialogActivity = AppManager.getInstance().getTopActivity();
		}
		// With no usable activity the method returns before the domain is removed from
		// sessionTimedOutList, so a later resume can try again.
		if (dialogActivity == null) {
			Log.e(TAG, "showSessionExpiredDialog ctx is null");
			return;
		}
		AlertDialogBuilder builder = new AlertDialogBuilder(dialogActivity);
		// The title is formatted with the account's active badge number. The dialog is not
		// cancelable, so it closes only through Yes or No.
		builder
			.setTitle(ApplicationDelegate.getFormattedString(R.string.session_timed_out_title, a.getActiveBadgeNumber()))
			.setMessageRes(R.string.sign_in_again_msg)
			.setPositiveButton(R.string.Yes,
				(dialog, which) -> onExpiredDialogPositive(activity, a, dialog, which))
			.setNegativeButton(R.string.No,
				(dialog, which) -> onExpiredDialogNegative(ctx, a, activity, dialog, which))
			.setCancelable(false);
		sessionTimeoutDialog = builder.showDialog();
		sessionTimeoutDialog.setOnDismissListener(
			dialog -> onExpiredDialogDismissed(dialog));
		sessionTimeoutDialog.setOwnerActivity(dialogActivity);
		// The domain is removed only after the dialog is up. This keeps onActivityResumed from
		// showing it again and lets the next earliest domain come up.
		sessionTimedOutList.remove(a.getDomain());
		Log.d(TAG, "showSessionExpiredDialog: expired for {}...", a.getDomain());
	}

	/**
	 * Logs out one timed-out account. For the current account it sets sessionExpired and
	 * localUnlink first, so the logout that follows takes the timeout branch of onComplete. For
	 * another account it shows the expired dialog itself once logout succeeds.
	 */
	private void localUnlinkForM0(final Context context, final AccountEntity a) {
		Log.d(TAG, "localUnlinkForM0: context={}, a={}", context, a);
		// Null accounts and accounts already logged out are skipped.
		if (a == null || a.getLoginStatus() == AccountEntity.LoginState.LOGGED_OUT) {
			Log.w(TAG, "localUnlinkForM0: invalid account or already logged out!");
			return;
		}
		// A zero timestamp makes sendKeepAliveToServer2 skip the keep-alive when this is the
		// current account.
		AccountManager.setLastActiveTimestamp(a.getDomain(), 0);

		final boolean isMyself = a.isCurrentUser();
		Log.d(TAG, "localUnlinkForM0: isMyself={}", isMyself);
		if (isMyself) {
			setSessionExpired(true);
			localUnlink = true;
		}
		AccountManager.getInstance().logoutAccountWithNotification(a, new ResultCallback2<Void>() {
			private void showWhenReady(Context ctx, final AccountEntity a) {
				showSessionExpiredDialogWhenReady(ctx, a);
			}

			@Override
			public void onResult(Void result) {
				// Only for a non-current account and an Activity context. runAfterSessionTimedOut
				// runs it only in the foreground and, with false, never finishes activities.
				if (!isMyself && (context instanceof Activity)) {
					runAfterSessionTimedOut(
						(Activity) context,
						() -> showWhenReady(context, a), false);
				}
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
				Log.e(TAG, "localUnlinkForM0: errorCode={}, message={}", errorCode, errorMessage);
			}
		});
	}

	/**
	 * Persists the timeout for the session's domain, marks the session expired and self-unlinked,
	 * then unlinks. The unlink result is only logged; the follow-up UI comes from the m1 branch of
	 * onComplete.
	 */
	private void localUnlinkForM1() {
		Log.d(TAG, "localUnlinkForM1: ");

		AccountManager.saveSessionTimeout(SessionHolder.getInstance().getDomain());

		// Assigned directly, without the setter's log line.
		sessionExpired = true;
		localUnlink = true;
		MEPClient.unlink(new Callback<Void>() {
			@Override
			public void onSuccess(Void v) {
				Log.i(TAG, "localUnlinkForM1: success");

			}

			@Override
			public void onError(int code, String error) {
				Log.e(TAG, "localUnlinkForM1 onError: errorCode={}, msg={}", code, error);
			}
		});
	}

	@Override
	public void onContextReady(Context ctx) {
	}

	/**
	 * Hands the activity to the meet-link-detected listener set in onCreate, and does nothing when
	 * none is set; ctx must be an Activity.
	 */
	private void showAdPolicy(Context ctx) {
		MEPClientDelegate delegate = (MEPClientDelegate) MEPClient.getClientDelegate();
		EventHandler<Activity> listener = delegate.getMeetLinkDetectedListener();
		if (listener != null) {
			listener.onEvent((Activity) ctx);
		}
	}

	/**
	 * Logout handler, named onUserLoggedOut in its logs. Anonymous users are ignored. Otherwise
	 * any live meeting is left and device UI state is reset, then the mode and the flags pick the
	 * path. An m0 timeout switches away from the timed-out account. An m0 foreground logout
	 * switches to the next account, or shows login when none is logged in. An m0 background logout
	 * only cancels notifications, and m1 shows the login page.
	 */
	@Override
	public void onComplete() {
		final Activity topActivity = AppManager.getInstance().getTopActivity();
		Log.i(TAG, "onUserLoggedOut: top activity={}", topActivity);
		Log.d(TAG, "onUserLoggedOut: mIsSessionExpired={}, mIsLocalUnlink={}",
			sessionExpired, localUnlink);
		// Returning here leaves localUnlink untouched.
		if (MyProfileInteractorImpl.getInstance().getPermissions().isAnonymous()) {
			Log.d(TAG, "onUserLoggedOut: ignore it for anonymous");
			return;
		}
		if (LiveMeetManager.isMeetInProgress()) {
			LiveMeetManager.getInstance().leaveMeet2(null);
		}
		UIDeviceHelper.reset();
		
		final AccountManager accountManager = AccountManager.getInstance();
		final AccountEntity currentAccount = accountManager.getCurrentAccount();
		if (AndroidUtils.isMultiOrgMode(this)) {
			if (sessionExpired) {
				if (!localUnlink) {
					// The per-domain preference is set to false only when the logout did not start
					// from a local unlink.
					SharedPrefsUtil.put(getApplicationContext(), ApplicationDelegate.getInstance().getDomain(), false);
				}
				Log.i(TAG, "onUserLoggedOut: session timeout for m0");
				String domain = SessionHolder.getInstance().getDomain();
				// If no account matches the session domain, switchFromCurrentTimeoutAccount only
				// logs a warning.
				AccountEntity a = AccountManager.getInstance().findAccountByDomain(domain);
				switchFromCurrentTimeoutAccount(topActivity, a);
				localUnlink = false;
			} else {
				if (Foreground.getInstance().isForeground()) {
					boolean isUnsolicitedLoggedOut = accountManager.isLoggingOut();
					Log.i(TAG, "onUserLoggedOut(), isUnsolicitedLoggedOut={}, lastAccount={}", isUnsolicitedLoggedOut, currentAccount);

					if (!localUnlink && currentAccount != null) {
						cancelNotifications(currentAccount.getDomain());
					}
					// With a current account and no logout in progress in the account manager, the
					// app switches to the next account. Otherwise it queries for any remaining
					// logged-in account.
					if (!isUnsolicitedLoggedOut && currentAccount != null) {
						// Captured now because localUnlink is reset to false below, before the
						// switch listener can run.
						final boolean notLocalUnlink = !localUnlink;
						if (notLocalUnlink) {
							SharedPrefsUtil.put(getApplicationContext(), ApplicationDelegate.getInstance().getDomain(), false);
						}

						accountManager.switchToNextAccount(currentAccount, new AccountManager.AccountSwitchListener() {
							@Override
							public void onLoggedOut(AccountEntity previousAccount, AccountEntity currentAccount) {
								// Another account became current: its main window opens and the
								// notice about the previous account is queued.
								MEPClientInternal.openMainWindow(topActivity);
								ActionQueue.getInstance().enqueue(new Action() {
									@Override
									public void run(Activity activity) {
										// A pending logout notice turns the dialog into a
										// snackbar; either way the notice flag is cleared
										// afterwards.
										if (accountManager.hasPendingLogoutNotice()) {
											accountManager.showLoggedOutSnackbar(activity, previousAccount);
										} else {
											accountManager.showAccountLoggedOutDialog(activity, previousAccount, (dialog, which) -> {
													// reset login info
													accountManager.resetLoginInfo(previousAccount, null);
													PreLoginInterimFragment.start(activity, previousAccount.getDomain(),
														previousAccount.getEmail(), null, null, null, false, true);
												}, (dialog, which) -> {
													// reset login info
													accountManager.resetLoginInfo(previousAccount, null);
													activity.startActivity(ContactUsActivity.createIntent(activity, previousAccount.getDomain()));
												}, (dialog, which) -> {
													// reset login info
													accountManager.resetLoginInfo(previousAccount, null);
													accountManager.removeAccount(activity, previousAccount);
												}, null);
										}
										accountManager.setPendingLogoutNotice(false);
									}
								});
							}

							@Override
							public void onOtherAccountDeleted(AccountEntity deletedAccount) {

							}

							@Override
							public void onNoAccountLeft(AccountEntity removedAccount) {
								// No account is left: the login page opens, then the same notice
								// is queued for the removed account.
								WLApplication.this.showLoginPage(notLocalUnlink);
								ActionQueue.getInstance().enqueue(new Action() {
									@Override
									public void run(Activity activity) {
										if (accountManager.hasPendingLogoutNotice()) {
											accountManager.showLoggedOutSnackbar(activity, removedAccount);
										} else {
											accountManager.showAccountLoggedOutDialog(activity, removedAccount, (dialog, which) -> {
													// reset login info
													accountManager.resetLoginInfo(removedAccount, null);
													PreLoginInterimFragment.start(activity, removedAccount.getDomain(),
														removedAccount.getEmail(), null, null, null, false, true);
												}, (dialog, which) -> {
													// reset login info
													accountManager.resetLoginInfo(removedAccount, null);
													activity.startActivity(ContactUsActivity.createIntent(activity, removedAccount.getDomain()));
												}, (dialog, which) -> {
													// reset login info
													accountManager.resetLoginInfo(removedAccount, null);
													accountManager.removeAccount(activity, removedAccount);
												}, null);
										}
										accountManager.setPendingLogoutNotice(false);
									}
								});
							}

							@Override
							public void onError(int code, String message) {
								Log.e(TAG, "queryLoggedInAccount errorCode={}, message={}", code, message);

							}
						});
					} else {
						if (!localUnlink) {
							SharedPrefsUtil.put(getApplicationContext(), ApplicationDelegate.getInstance().getDomain(), false);
						}
						Log.d(TAG, "onUserLoggedOut: query logged in account");
						accountManager.queryLoggedInAccount(new ResultCallback2<AccountEntity>() {
							@Override
							public void onResult(AccountEntity result) {
								// The login page opens only when no logged-in account remains.
								if (result == null) {
									showLoginPage(!localUnlink);
								}
							}

							@Override
							public void onError(int errorCode, String errorMessage) {
								Log.e(TAG, "queryLoggedInAccount errorCode={}, message={}", errorCode, errorMessage);
							}
						}, true);
						// Cleared right after the query is issued, without waiting for its result.
						accountManager.setLoggingOut(false);
					}
					localUnlink = false;

				} else {
					// In the background no UI is shown. Only the current account's notifications
					// are cancelled, and only when the logout did not come from a local unlink.
					AccountEntity currentAccount1 = AccountManager.getInstance().getCurrentAccount();
					if (!localUnlink && currentAccount1 != null) {
						cancelNotifications(currentAccount1.getDomain());
					}
					localUnlink = false;
					Log.d(TAG, "onUserLoggedOut: app in background");
				}
			}
		} else { // m1
			// m1 timeout: the flag is cleared here and the login page opens with isLogout false.
			if (sessionExpired) {
				Log.i(TAG, "onUserLoggedOut: session timeout for m1");
				if (!localUnlink) {
					SharedPrefsUtil.put(getApplicationContext(), ApplicationDelegate.getInstance().getDomain(), false);
					cancelNotifications(null);
				}
				setSessionExpired(false);
				showLoginPage(false);
				localUnlink = false;
			} else {
				if (!localUnlink) {
					cancelNotifications(null);
				}
				showLoginPage(!localUnlink);
				// The snackbar is queued only when a logout notice is pending; the flag is cleared
				// either way.
				if (accountManager.hasPendingLogoutNotice()) {
					ActionQueue.getInstance().enqueue(new Action() {
						@Override
						public void run(Activity activity) {
							accountManager.showLoggedOutSnackbar(activity, currentAccount);
						}
					});
				}
				accountManager.setPendingLogoutNotice(false);
				localUnlink = false;
			}
		}
	}

	/**
	 * Runs the block only when the activity is not finishing and the app is in the foreground;
	 * otherwise the block is dropped. Example: with the app in the background, the activity alive
	 * and finishAllActivities true, finishAffinity closes the task's activities. If the activity
	 * is already finishing, nothing happens.
	 */
	final void runAfterSessionTimedOut(Activity activity, Runnable runnable, boolean finishAllActivities) {
		Log.d(TAG, "runAfterSessionTimedOut: finishAllActivities={}", finishAllActivities);
		if (AndroidUtils.isActivityFinishing(activity)
			|| !Foreground.getInstance().isForeground()) {
			if (!AndroidUtils.isActivityFinishing(activity) && finishAllActivities) {
				Log.d(TAG, "runAfterSessionTimedOut: app in background, finishing all activities...");
				androidx.core.app.ActivityCompat.finishAffinity(activity);
			}
		} else {
			Log.d(TAG, "runAfterSessionTimedOut: run block");
			if (runnable != null) {
				runnable.run();
			}
		}
	}

	/**
	 * Sends a keep-alive only if the user was active within the last 30 seconds, the same period
	 * as the check loop. Example: activeTime = now - 10000 sends; now - 45000, or 0 after
	 * localUnlinkForM0, sends nothing. m0 reads the current account's timestamp, m1 the client's.
	 */
	private void sendKeepAliveToServer2() {
		long activeTime;
		if (AndroidUtils.isMultiOrgMode(this)) {
			final AccountEntity currentAccount = AccountManager.getInstance().getCurrentAccount();
			activeTime = AccountManager.getLastActiveTimestamp(currentAccount);
		} else {
			activeTime = MEPClient.getLastActiveTimestamp();
		}
		Log.v(TAG, "sendKeepAliveToServer(), lastActiveTime={}", activeTime);
		if (activeTime != 0 && System.currentTimeMillis() - activeTime
			<= 30000L) {
			MyProfileInteractorImpl.getInstance().sendKeepAlive(new ResultCallback2<Void>() {
				@Override
				public void onResult(Void result) {
					Log.v(TAG, "sendKeepAliveToServer() onComplete");
				}

				@Override
				public void onError(int errorCode, String errorMessage) {
					Log.w(TAG, "sendKeepAliveToServer() onError, errorCode={} message={}",
						errorCode, errorMessage);
				}
			});
		}
	}

	/**
	 * Package-private so the listener and callback classes can clear it.
	 */
	final void setSessionExpired(boolean expired) {
		Log.d(TAG, "setSessionExpired: expired={}", expired);
		sessionExpired = expired;
	}

	/**
	 * When shouldInstallModule allows it, loads the module directly and reports INSTALLED or
	 * FAILED to the listener if one was given. When refused, only the onModuleInstallFailed hook
	 * runs and the listener is not called.
	 */
	@Override
	public void requestModuleInstall(final String moduleName, ModuleManager.InstallCallback moduleInstallListener) {
		if (shouldInstallModule(moduleName)) {
			boolean result = MEPClientInternal.loadModule(moduleName);
			Log.i(TAG, "requestModuleInstall: result={}", result);
			if (moduleInstallListener != null) {
				moduleInstallListener.onResult(result ? ModuleManager.InstallStatus.INSTALLED :
					ModuleManager.InstallStatus.FAILED);
			}
		} else {
			onModuleInstallFailed(moduleName);
		}
	}

	/**
	 * m1 prompt, shown only while the client is not linked; ctx must be an Activity for the owner
	 * cast.
	 */
	private void showSessionExpiredPrompt(Context ctx) {
		if (ctx == null) {
			Log.w(TAG, "showSessionExpiredDialog: invalid context!");
			return;
		}
		if (!MEPClient.isLinked()) {
			AlertDialogBuilder builder = new AlertDialogBuilder(ctx);
			builder
				.setTitleRes(R.string.session_expired_msg)
				.setMessageRes(R.string.sign_in_again_msg)
				.setPositiveButton(R.string.Yes,
					(dialog, which) -> onSessionExpiredPositive(dialog, which))
				.setNegativeButton(R.string.No,
					(dialog, which) -> onSessionExpiredNegative(dialog, which))
				.setCancelable(false);
			sessionTimeoutDialog = builder.showDialog();
			sessionTimeoutDialog.setOnDismissListener(
				dialog -> onSessionExpiredDismissed(dialog));
			sessionTimeoutDialog.setOwnerActivity((Activity) ctx);
		}
	}

	/**
	 * Shows the m0 expired dialog for an account after re-reading its org. Non-Activity contexts
	 * and null accounts are rejected. While an older timeout dialog is still showing it returns at
	 * once; the domain then stays in sessionTimedOutList, so a later resume retries.
	 */
	final void showSessionExpiredDialogWhenReady(final Context ctx, final AccountEntity a) {
		if (!(ctx instanceof Activity)) {
			Log.w(TAG, "showSessionExpiredDialog: invalid context!");
			return;
		}
		if (sessionTimeoutDialog != null
			&& sessionTimeoutDialog.isShowing()) {
			Log.d(TAG, "showSessionExpiredDialog: waiting for old dialog dismiss...");
			return;
		}
		final Activity activity = (Activity) ctx;
		if (a != null) {
			Runnable showDialog = () -> showSessionExpiredDialog(activity, a, ctx);
			a.readOrgByAccount(new ResultCallback2<Void>() {
				@Override
				public void onResult(Void v) {
					showDialog.run();
				}

				@Override
				public void onError(int errorCode, String errorMessage) {
					Log.e(TAG, "readGroupObject: errorCode={}, message={}", errorCode, errorMessage);
					// show dialog always
					showDialog.run();
				}
			});
		} else {
			Log.w(TAG, "showSessionExpiredDialog: invalid account!");
		}
	}

	/**
	 * Shows a switching snackbar when the activity is alive, then asks the account manager to
	 * switch away from the timed-out account. The listener gets the same reference, so it can
	 * dismiss the snackbar on every outcome.
	 */
	private void switchFromCurrentTimeoutAccount(final Activity activity, final AccountEntity a) {
		Log.d(TAG, "switchFromCurrentTimeoutAccount: a={}, activity={}", a, activity);
		if (a != null) {
			AtomicReference<Snackbar> snackbarAtomicReference = new AtomicReference<>(null);
			if (!AndroidUtils.isActivityFinishing(activity)) {
				snackbarAtomicReference.set(MEPClientInternal.showSwitchingSnackbar(activity));
			}
			Log.d(TAG, "switchFromCurrentTimeoutAccount: switching to the next account...");
			AccountManager.getInstance().switchToNextAccount(a, new TimeoutAccountSwitchListener(this, snackbarAtomicReference, activity, a));
			// Shown after the switch request, and only if one was created.
			if (snackbarAtomicReference.get() != null) {
				snackbarAtomicReference.get().show();
			}
		} else {
			Log.w(TAG, "switchFromCurrentTimeoutAccount: invalid account!");
		}
	}

	/**
	 * Stays on a visible add-account page unless a timeout is being handled. Any showing timeout
	 * dialog is dismissed first, and its dismiss listener clears sessionExpired. The onboarding
	 * screen is started only when it is not already on top, so no second copy is stacked.
	 */
	final void showLoginPage(boolean isLogout) {
		Log.d(TAG, "showLoginPage: isFromLogout={}, mIsSessionExpired={}", isLogout, sessionExpired);
		if (AddAccountActivity.isVisible()
			&& !sessionExpired) {
			Log.w(TAG, "showLoginPage: stay on adding account page!");
			return;
		}
		if (sessionTimeoutDialog != null && sessionTimeoutDialog.isShowing()) {
			Log.d(TAG, "showLoginPage: dismiss session timeout dialog");
			sessionTimeoutDialog.dismiss();
		}
		Activity a = AppManager.getInstance().getTopActivity();
		Log.d(TAG, "showLoginPage: topActivity={}", a);
		if (!(a instanceof OnBoardingActivity)) {
			startActivity(OnBoardingActivity.createLogoutIntent(this, isLogout));
		}
	}

	/**
	 * The default allows every module; subclasses can refuse.
	 */
	protected boolean shouldInstallModule(String moduleName) {
		return true;
	}

	/**
	 * True when any of the three process checks matches; onCreate then skips all app setup.
	 */
	protected boolean isRunningInSpecialProcess() {
		return AndroidUtils.isSpecialProcess() || AndroidUtils.isRemoteProcess(this) || AndroidUtils.isIsolatedProcess(this);
	}

	/**
	 * Outside special processes, it installs the handlers and delegates this class implements and
	 * initialises the client with its base domain. It also creates notification channels, starts
	 * the timeout loop, registers lifecycle and foreground listeners, and applies the session
	 * timeout for the current mode. super.onCreate and EventBus registration run in every process,
	 * after that setup.
	 */
	@Override
	public void onCreate() {
		MEPClient.setLogLevel(LogLevelConfig.INFO);
		OAuthViewModel.OAuthViewModelCompanion.setAUTHORIZE_URL("https://auth.example/oauth2/authorize");
		BizPortalManager.accountDomain = "account.example";

		if (!isRunningInSpecialProcess()) {
			ModuleManager.setInstallHandler(this);
			ModuleManager.setListener(this);
			MEPClientInternal.setDeepLinkHandler(HandleDeepLinkFragment::show);

			// Removing an account cancels its notifications.
			AccountManager.getInstance().setAccountRemovedListener(domain -> cancelNotifications(domain));
			AccountManager.getInstance().setSessionListener(() -> clearPendingAuth());

			FeatureConfig.setSaveMeetFilesEnabled(true);
			MEPClientInternal.setQuickLinkHandler(new QuickLinkClickHandler(this));
			MEPClientInternal.setSessionExpiredHandler(this);
			ApplicationDelegate.getInstance().setConnectionChecker(() -> isAccountLoggedIn());

			ApplicationDelegate.getInstance().setUriHandler(new ApplicationDelegate.UriHandler() {

				@Override
				public void onSsoLogin(Context context, final Uri loginUri) {
					Log.d(TAG, "onSsoLogin: loginUri={}", loginUri);
					LoginKt.startSsoLogin(context, loginUri);
				}

				@Override
				public void onCloseWorkspace() {
					Log.d(TAG, "onCloseWorkspace: ");
					showLoginPage(false);
				}

				@Override
				public void onSignup(final Uri signupUri, OrgConfig groupObject, final BizGroupMember extraData) {
					if (signupUri == null) {
						Log.w(TAG, "onCreate: invalid signup uri!");
						return;
					}

					// A signup link without a token query parameter is ignored, and the host must
					// be present or requireNonNull throws.
					final String token = signupUri.getQueryParameter("token");
					if (TextUtils.isEmpty(token)) {
						Log.w(TAG, "onCreate: invalid user token!");
						return;
					}
					MoxoSchemeActivity.navigateToInvite(Objects.requireNonNull(signupUri.getHost()), groupObject, token, extraData, null, signupUri, true);
				}

				@Override
				public void onJoinMeeting(Activity currentActivity, Uri joinMeetingUri) {
					Log.d(TAG, "onJoinMeeting: activity={}, joinMeetingUri={}", currentActivity, joinMeetingUri);
					MeetingLinkFragment.start(currentActivity, joinMeetingUri, false, false);
				}
			});

			ApplicationDelegate.getInstance().setFolderPath("Example Android");
			ApplicationDelegate.setBinderProvider(embedding);
			AppInitializer.getInstance().initialize(this);
			MyProfileInteractorImpl.init(this);
			MEPClient.initialize(this);
			// The base domain comes from saved preferences, falling back to the default resource.
			MEPClient.setupDomain((String) SharedPrefsUtil.get(this, "key_pref_app_base_domain", getString(R.string.default_base_domain)), SslConfig.getDefault());
			MEPClient.getClientDelegate().setCallback(this);
			MEPClientInternal.setErrorHandler(this);

			createNotificationChannels(getString(R.string.meet_belrazo_channel_id));
			// Starts the 30-second timeout loop; the first check runs as soon as the main looper
			// handles the message.
			timeoutHandler.sendEmptyMessage(100);
			registerActivityLifecycleCallbacks(this);
			Foreground.getInstance().addListener(new Foreground.Listener() {
				@Override
				public void onBecameBackground() {
					becomeForeground = false;
				}

				@Override
				public void onBecameForeground() {
					becomeForeground = true;
				}
			});
			MEPClientDelegate delegate = (MEPClientDelegate) MEPClient.getClientDelegate();
			delegate.setOnMeetLinkDetectedListener(new MeetingLinkOpener());

			MeetLinkHandler.enabled = FeatureFlags.getInstance().getBoolean(R.bool.enable_friendly_link);
			MeetFeatureConfig.getConfig().setMediaCallQosEnabled(FeatureFlags.getInstance().getBoolean(R.bool.use_media_call_qos));

			// Multi-org mode feeds the timeout to the account manager and registers two more
			// activity classes with the Navigator; otherwise the client's local timeout is set.
			if (AndroidUtils.isMultiOrgMode(this)) {
				AccountManager.defaultSessionInterval = loadSessionTimeoutMillis();
				Navigator.registerActivityClass(22, MultiMeetRingActivity.class);
				Navigator.registerActivityClass(23, AddAccountActivity.class);
			} else {
				MEPClientInternal.sessionTimeoutLocal = loadSessionTimeoutMillis();
			}
			Navigator.registerActivityClass(26, OnBoardingActivity.class);
			Navigator.registerActivityClass(24, MEPNotificationActivity.class);
			Preloader.getInstance().start();
		}
		super.onCreate();
		EventBus.register(this);
	}

	/**
	 * Type 263 closes the timeout dialog, 264 forces an immediate check with the payload data as
	 * the intent, and 265 shows a call-failed toast; other types are ignored.
	 */
	@Subscribe
	public void onSubscribeEvent(Payload payload) {
		int type = payload.getType();
		if (263 == type) {
			if (sessionTimeoutDialog != null && sessionTimeoutDialog.isShowing()) {
				sessionTimeoutDialog.dismiss();
				sessionTimeoutDialog = null;
			}
		} else if (264 == type) {
			Log.i(TAG, "onReceive: ACTION_FORCE_CHECKING_SESSION_TIMEOUT");
			Message msg = Message.obtain();
			msg.what = 100;
			// The handler casts obj to Intent, so the payload data must be an Intent or null.
			msg.obj = payload.getData();
			timeoutHandler.sendMessage(msg);
		} else if (265 == type) {
			Log.i(TAG, "onReceive: ACTION_CALL_LEAVE_MESSAGE");
			UIDeviceHelper.showToast(this, getString(R.string.call_has_been_failed));
		}
	}

	/**
	 * No-op hook, called when shouldInstallModule refuses a module.
	 */
	protected void onModuleInstallFailed(String moduleName) {
	}

	/**
	 * ActivityLifecycle
	 */
	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

	}

	@Override
	public void onActivityStarted(Activity activity) {
		Log.d(TAG, "onActivityStarted(), activity={}, becomeForeground={}",
			activity.getClass().getSimpleName(), becomeForeground);
	}

	@Override
	public void onActivityResumed(Activity activity) {
		// The queued actions run on the first resumed activity that stays and that they allow.
		for (Action queued : ActionQueue.getInstance().getQueue()) {
			// Removing before running makes each queued action run at most once, even if several
			// activities resume. An action refused here stays queued for a later resume.
			if (!activity.isFinishing() && queued.canStart(activity) && ActionQueue.getInstance().getQueue().remove(queued)) {
				queued.run(activity);
			}
		}
		// Read and reset together, so only this resume sees the foreground transition.
		final boolean becomeFrgIfStarted = becomeForeground;
		becomeForeground = false;
		Log.d(TAG, "onActivityResumed(), activity={}, becomeForeground={}",
			activity.getClass().getSimpleName(), becomeFrgIfStarted);

		if (activity instanceof OnBoardingActivity) {
			// has pending code? and show it
			if (pendingDialogCode == 80000) {
				if (showBillingExpired(activity, 1)) {
					pendingDialogCode = 0;
					// Returning skips the timeout dialogs and the account-state check for this
					// resume.
					return;
				}
			} else if (pendingDialogCode == 80010) {
				if (showBillingExpired(activity, 2)) {
					pendingDialogCode = 0;
					return;
				}
			}
		}

		if (activity instanceof MxActivity) {
			// Every MxActivity resume rechecks billing, with no pending code needed.
			if (showBillingExpired(activity, 3)) {
				return;
			}
		}

		boolean dlgOwner = isDialogOwner(activity);
		Log.d(TAG, "onActivityResumed: dialog owner={}, mIsSessionExpired={}",
			dlgOwner, sessionExpired);
		// m0 shows the dialog for the earliest timed-out account; m1 shows the prompt only while
		// the session is flagged expired.
		if (dlgOwner) {
			if (AndroidUtils.isMultiOrgMode(this)) {		// m0
				AccountEntity a = getEarliestTimedOutAccount();
				if (a != null) {
					showSessionExpiredDialogWhenReady(activity, a);
				}
			} else {					// m1
				if (sessionExpired) {
					showSessionExpiredPrompt(activity);
				}
			}
		}
		if (becomeFrgIfStarted && !(activity instanceof SplashActivity)
			&& !MeetLinkHandler.getInstance().isActive()) {
			showAdPolicy(activity);
		}

		if (becomeFrgIfStarted) {
			// On splash, scheme or notification screens the account-state check is deferred. It is
			// queued and runs on the first later activity that is none of those and not an
			// MXAlertDialog.
			if (activity instanceof SplashActivity || activity instanceof MoxoSchemeActivity
				|| activity instanceof MEPNotificationActivity) {
				ActionQueue.getInstance().enqueue(new Action() {
					@Override
					public boolean canStart(Activity activity) {
						return !(activity instanceof MXAlertDialog) && !(activity instanceof SplashActivity)
							&& !(activity instanceof MoxoSchemeActivity)
							&& !(activity instanceof MEPNotificationActivity);
					}

					@Override
					public void run(Activity activity) {
						handleAllAccountState2(activity);
					}
				});
			} else {
				handleAllAccountState2(activity);
			}
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		// Pausing any activity clears the meet-link handler state.
		MeetLinkHandler.getInstance().clear();
	}

	@Override
	public void onActivityStopped(Activity activity) {

	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

	}

	/**
	 * Dismisses and forgets either timeout dialog whose owner is the activity being destroyed, so
	 * no dialog outlives its window. Dialogs owned by other activities stay.
	 */
	@Override
	public void onActivityDestroyed(Activity activity) {
		if (sessionTimeoutDialog != null && sessionTimeoutDialog.isShowing()) {
			if (sessionTimeoutDialog.getOwnerActivity() == activity) {
				Log.d(TAG, "onActivityDestroyed: dismissing session timeout dialog...");
				sessionTimeoutDialog.dismiss();
				sessionTimeoutDialog = null;
			}
		}
		if (currentTimeoutDialog != null && currentTimeoutDialog.isShowing()) {
			if (currentTimeoutDialog.getOwnerActivity() == activity) {
				Log.d(TAG, "onActivityDestroyed: dismissing current session timeout dialog...");
				currentTimeoutDialog.dismiss();
				currentTimeoutDialog = null;
			}
		}
	}

	/**
	 * Reads the timeout from a string resource. Example: "600000" returns 600000. A non-numeric
	 * value logs a warning and falls through, and an empty one skips parsing; both return
	 * 3000000000L.
	 */
	private long loadSessionTimeoutMillis() {
		String timeout = getResources().getString(R.string.pref_scrsvr_timeout);
		if (!TextUtils.isEmpty(timeout)) {
			try {
				return Long.parseLong(timeout);
			} catch (NumberFormatException e) {
				Log.w(TAG, "", e);
			}
		}
		return 3000000000L;
	}

	/**
	 * Shows the billing dialog only when the current activity is an MxActivity; the session flags
	 * are not touched.
	 */
	@Override
	public void onSessionExpired() {
		if (ApplicationDelegate.getCurrentActivity() instanceof MxActivity) {
			showBillingExpired(ApplicationDelegate.getCurrentActivity(), 3);
		}
	}

	/**
	 * Only stored here; onActivityResumed acts on it later.
	 */
	@Override
	public void onErrorCode(int code) {
		pendingDialogCode = code;
	}
}
