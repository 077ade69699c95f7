/*
 * Static checks for the onboarding screens: the site-name display state, self sign-up and the scan
 * RM option. The two boolean checks prefer the live org group from the user manager, store its
 * value in shared preferences, and otherwise fall back to that cached value, then to a config or
 * resource default. cacheScanRmEnabled fills the same cache key that isScanRmEnabled reads.
 */
package app.onboarding;

import app.collab.GroupManager;
import app.collab.MepCoreManager;
import app.common.SiteNameHelper;
import app.config.FeatureFlags;
import app.core2.ApplicationDelegate;
import app.image.SharedPrefsUtil;
import app.model.SsoOption;
import app.task.AccountEvent;

import android.content.Context;
import android.text.TextUtils;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.Log;

import java.util.Objects;

public class OnBoardingHelper {

	/**
	 * Stores the org's scan RM flag only while a group is loaded; otherwise the earlier cached
	 * value stays.
	 */
	public static void cacheScanRmEnabled(Context context) {
		GroupManager groupManager = MepCoreManager.getInstance().getUserManager();
		if (groupManager.hasGroup()) {
			SharedPrefsUtil.put(context, "scan_rm_enabled", groupManager.getGroup().isScanRmEnabled());
		}
	}

	/**
	 * @param siteNameInfo site name info
	 * @return 0 site name invisible, 1  site name visible, client idp id empty, 2 site name visible, internal idp id empty, 3 visible, same name, 4 site name visible, different name
	 */
	public static int getSiteNameState(SsoOption siteNameInfo) {
		// Read before the site-name switch check, but it only matters in the no-info case below.
		boolean hidden = AccountEvent.isShowSiteName();
		if (!SiteNameHelper.isSiteNameEnabled()) {
			return 0;
		}
		// No info, or info never updated (updateTime 0), falls back to the resource default unless
		// isShowSiteName is true, which gives 0.
		if (siteNameInfo == null || siteNameInfo.updateTime == 0) {
			return !hidden ? getDefaultState():0;
		}
		// Example: internal id empty and client id set gives 2, both empty gives 0, internal set
		// and client empty gives 1; with both set, Objects.equals also treats two null names as
		// equal, giving 3.
		if (TextUtils.isEmpty(siteNameInfo.internalIdpId)) {
			return !TextUtils.isEmpty(siteNameInfo.clientIdpId) ? 2: 0;
		} else if (TextUtils.isEmpty(siteNameInfo.clientIdpId)) {
			return 1;
		} else {
			return Objects.equals(siteNameInfo.internalIdpName, siteNameInfo.clientIdpName) ? 3 : 4;
		}
	}

	private static int getDefaultState() {
		// A resource value that does not parse as an integer is logged and yields 0.
		try {
			// default site name state, read from a string resource
			return Integer.parseInt(ApplicationDelegate.getContext().getResources().getString(2132020559));
		} catch (NumberFormatException e) {
			Log.w("OnBoarding", "", e);
		}
		return 0;
	}

	public static boolean isSelfSignUpEnabled(Context context) {
		boolean hidden = AccountEvent.isShowSiteName();
		Log.d("OnBoarding", "isSelfSignUpEnabled: show site name -> {}", hidden);
		// isShowSiteName true turns self sign-up off before any config or cache is read.
		if (hidden) return false;
		boolean showSelfSignUp = AndroidUtils.getBooleanConfig("enable_self_sign_up");
		GroupManager groupManager = MepCoreManager.getInstance().getUserManager();
		// A loaded group wins and refreshes the cache, so later calls without a group reuse its
		// value.
		if (groupManager.hasGroup()) {
			showSelfSignUp = groupManager.getGroup().isSelfSignUpEnabled();
			SharedPrefsUtil.put(context, "enable_self_sign_up", showSelfSignUp);
		} else {
			if (SharedPrefsUtil.hasKey(context, "enable_self_sign_up")) {
				Object cachedSelfSignUp = SharedPrefsUtil.get(context, "enable_self_sign_up", showSelfSignUp);
				// A cached value of another type leaves the config value in place.
				if (cachedSelfSignUp instanceof Boolean) {
					showSelfSignUp = (boolean) cachedSelfSignUp;
				}
			}
		}
		Log.d("OnBoarding", "isSelfSignUpEnabled(), return {}", showSelfSignUp);
		return showSelfSignUp;
	}

	public static boolean isScanRmEnabled(final Context context) {
		GroupManager groupManager = MepCoreManager.getInstance().getUserManager();

		// boolean resource: show site name
		boolean showSiteName = FeatureFlags.getInstance().getBoolean(2131034219);
		Log.i("OnBoarding", "isScanRMEnabled: show site name -> {}", showSiteName);
		// This flag forces true regardless of the org setting or the cache.
		if (showSiteName) {
			return true;
		}

		if (groupManager.hasGroup()) {
			boolean enabled = groupManager.getGroup().isScanRmEnabled();
			Log.i("OnBoarding", "isScanRMEnabled: read from org -> {}", enabled);
			return enabled;
		}

		// With no group loaded, the value stored by cacheScanRmEnabled is used.
		if (SharedPrefsUtil.hasKey(context, "scan_rm_enabled")) {
			Boolean cachedScanRm = (Boolean) SharedPrefsUtil.get(context, "scan_rm_enabled", Boolean.TRUE);
			boolean enabled = cachedScanRm;
			Log.i("OnBoarding", "isScanRMEnabled: read from cache -> ", cachedScanRm);
			return enabled;
		}

		// boolean resource: scan RM default
		boolean enabled = FeatureFlags.getInstance().getBoolean(2131034202);
		Log.i("OnBoarding", "isScanRMEnabled: read from resource -> {}", enabled);
		return enabled;
	}
}
