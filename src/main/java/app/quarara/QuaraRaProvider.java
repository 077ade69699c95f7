/*
 * Adapts a ConfSession co-browsing engine to the QuaraRaComponent interface. The constructor
 * creates the engine with an inner SessionListener that relays engine events to the two registered
 * listeners. joinQuaraRa or startQuaraRa stores the status listener, points the engine at a page,
 * builds a ConfConfig from per-binder settings plus a copy of the app proxy, and sets joined once
 * the engine reports success. The joined flag is shared state: quitting, force-ending and engine
 * errors clear it, a None status ends the session only while it is set, and release issues a quit
 * only when it is set before destroying the engine. Most remaining methods forward to the engine
 * and translate an ErrorCode into an SdkError for the caller's MeetCallback.
 */
package app.quarara;

import android.content.Context;
import android.content.MutableContextWrapper;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.belrazo.meetsdk.QuaraRaComponent;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.mxtp.NetworkProxy;
import com.belrazo.util.Log;
import com.belrazo.confbridge.ConfConfig;
import com.belrazo.confbridge.ConfInfo;
import com.belrazo.confbridge.ConfSession;
import com.belrazo.confbridge.ConfSession.AnnotationTool;
import com.belrazo.confbridge.ConfSession.ErrorCode;
import com.belrazo.confbridge.ConfSession.JoinState;
import com.belrazo.confbridge.ConfSession.SessionListener;

import app.binder.MeetSession;
import app.collab.MepCoreManager;
import app.meetings.error.SdkError;
import app.model.BinderPage;
import app.proxy.ProxyInfoUtil;
import api.Remote.ApiClient;
import app.util2.CollectionUtils;
import meet.session.SessionObserver;

import java.util.Arrays;
import java.util.Collection;

/**
 * The onReady, onStopped and onError3 overrides have empty bodies, so those notifications have no
 * effect here.
 */
public class QuaraRaProvider implements QuaraRaComponent, SessionObserver {

	private static final String TAG = "QuaraRaProviderImpl";

	/**
	 * One engine session per provider, created in the constructor; release ends it through the
	 * static ConfSession.destroy.
	 */
	private final ConfSession quaraRa;
	/**
	 * Read only in buildConfig, where it supplies every conference address, id, token and port.
	 */
	private final ApiClient settings;
	private final MeetSession session;

	/**
	 * Set by joinQuaraRa or startQuaraRa and cleared by release; onQuaraRaEnded gets an SdkError
	 * for an engine error notification and null for every other end.
	 */
	private QuaraRaComponent.QuaraRaStatusListener statusListener;
	private QuaraRaComponent.QuaraRaListener quaraRaListener;
	/**
	 * True only between a successful start or join and the next quit, force end or engine error.
	 */
	private boolean joined = false;

	/**
	 * Never reset, so only the first controller notification in this provider's lifetime is
	 * dropped.
	 */
	private boolean controllerSeen = false;

	private final SessionListener quaraRaCallback = new SessionListener() {

		@Override
		public void onErrorNotification(ConfSession cbSession, ErrorCode errorCode) {
			Log.d(TAG, "onCBErrorNotification: {}", errorCode);
			// Clearing the flag stops release from sending a quit to a session the engine has
			// already failed.
			joined = false;
			if (statusListener != null) {
				statusListener.onQuaraRaEnded(SdkError.fromCbError(errorCode));
			}
		}

		@Override
		public void onSwitchTool(ConfSession cbSession, AnnotationTool tool) {
			Log.d(TAG, "onCBSwitchTool: {}", tool);
			if (quaraRaListener != null) {
				// The int is the same value that selectTool turns back into a tool with
				// AnnotationTool.fromValue.
				quaraRaListener.onToolSwitched(tool.getValue());
			}
		}

		@Override
		public void onStatusNotification(ConfSession cbSession, JoinState joinState) {
			// Only a drop from joined to None counts as an end; a None before start succeeds is
			// ignored, and because the flag is cleared here, a repeated None, or one arriving
			// after quit or force end, does not report a second end.
			if (joined && joinState == JoinState.None) {
				joined = false;
				if (statusListener != null) {
					statusListener.onQuaraRaEnded(null);
				}
			}
			Log.d(TAG, "onCBStatusNotification: {}", joinState);
		}

		@Override
		public void onConnectionNotification(ConfSession cbSession, boolean connected) {
			Log.d(TAG, "onCBConnectionNotification: {}", connected);
		}

		@Override
		public void onControllerNotification(ConfSession cbSession, String controller) {
			Log.d(TAG, "onCBControllerNotification: {}", controller);

			// the first controller notification is skipped
			if (!controllerSeen) {
				controllerSeen = true;
				return;
			}

			if (quaraRaListener != null) {
				quaraRaListener.onControllerChanged(controller);
			}
		}

		@Override
		public void onOpenUrl(ConfSession cbSession) {
			Log.d(TAG, "onCBOpenUrl");
			if (quaraRaListener != null) {
				quaraRaListener.onUrlOpened();
			}
		}

		@Override
		public void onTabUpdate(ConfSession cbSession) {
			Log.d(TAG, "onCBTabUpdate");
			if (quaraRaListener != null) {
				quaraRaListener.onTabsUpdated();
			}
		}

	};

	public QuaraRaProvider(Context context, ApiClient api, MeetSession session) throws
		Exception {
		quaraRa = ConfSession.create(new MutableContextWrapper(context), quaraRaCallback);
		this.settings = api;
		this.session = session;
	}

	/**
	 * Reads the conference settings keyed by the session title; dsId stays at the ConfConfig
	 * default when null is passed, as startQuaraRa does.
	 */
	private ConfConfig buildConfig(String dsId) {
		// Every setting is looked up by the binder id with an empty second key.
		final String binderId = session.getBinderId();
		final String address = settings.getString(binderId, "", "desktop_share_conf_address");
		final String url = settings.getString(binderId, "", "desktop_share_conf_url");
		// The port is a number property of the meeting board.
		final int port = (int) settings.getLong(binderId, "", "desktop_share_conf_port");

		final ConfConfig config = new ConfConfig();

		if (dsId != null) {
			config.dsId = dsId;
		}

		config.newCb = MepCoreManager.getInstance().getUserManager().getCurrentGroup().isUseNewCb();
		config.tpConfig.meetId = settings.getString(binderId, "", "desktop_share_conf_id");
		config.tpConfig.rosterId = session.getHostRoster().getRosterId();
		// The stored address is wrapped into a secure WebSocket URL with a /ds path, so the
		// setting must hold a bare host, optionally with a port.
		config.tpConfig.serverAddr = String.format("wss://%s/ds", address);
		config.tpConfig.serverUrl = url;
		config.tpConfig.token = settings.getString(binderId, "", "desktop_share_conf_token");
		config.tpConfig.tcpPort = port;
		// extraInfo is only the host part of the conference URL; Uri.getHost returns null when the
		// URL has no host, for example when the setting is empty.
		config.extraInfo = Uri.parse(url).getHost();

		return config;
	}

	/**
	 * Returns null when no proxy is configured or its host is empty, so the engine starts without
	 * a proxy; otherwise the engine gets its own object holding each field copied from the app
	 * proxy.
	 */
	private static NetworkProxy copyProxy() {
		final NetworkProxy original = ProxyInfoUtil.getInstance().getProxy();
		if (original == null || TextUtils.isEmpty(original.proxy)) {
			return null;
		}
		final NetworkProxy copy = new NetworkProxy();
		copy.proxy = original.proxy;
		copy.port = original.port;
		copy.authorization = original.authorization;
		copy.name = original.name;
		copy.pass = original.pass;
		copy.httpEnabled = original.httpEnabled;
		copy.httpsEnabled = original.httpsEnabled;
		copy.socket5Enabled = original.socket5Enabled;
		return copy;
	}

	// Comment

	@Override
	public Collection<ConfInfo> getTabs() {
		// Arrays.asList returns a fixed-size list backed by the array, so callers cannot add to it
		// or remove from it.
		final Collection<ConfInfo> result = Arrays.asList(quaraRa.getTabs());
		Log.d(TAG, "getTabs: {}", CollectionUtils.join(result));
		return result;
	}

	@Override
	public String getController() {
		final String controller = quaraRa.getController();
		Log.d(TAG, "getController: {}", controller);
		return controller;
	}

	@Override
	public void forceEndQuaraRa(final MeetCallback<Void> callback) {
		Log.d(TAG, "forceEndQuaraRa...");
		// Cleared before the engine answers, so a None status during the force end does not report
		// a second end and release will not quit as well.
		joined = false;
		quaraRa.forceEnd(new ConfSession.Callback() {
			@Override
			public void onError(ErrorCode errorCode) {
				Log.d(TAG, "forceEndQuaraRa failed: error={}", errorCode);
				if (callback != null) {
					callback.onError(SdkError.fromCbError(errorCode));
				}
				// Both outcomes report the end to the status listener, so the session counts as
				// over even when the force end fails.
				if (statusListener != null) {
					statusListener.onQuaraRaEnded(null);
				}
			}

			@Override
			public void onSuccess() {
				Log.d(TAG, "forceEndQuaraRa successfully!");
				if (callback != null) {
					callback.onSuccess(null);
				}
				if (statusListener != null) {
					statusListener.onQuaraRaEnded(null);
				}
			}
		});
	}

	@Override
	public void openUrl(String url, final MeetCallback<Void> callback) {
		Log.d(TAG, "openUrl: {}...", url);
		quaraRa.openUrl(url, new ConfSession.Callback() {
			@Override
			public void onError(ErrorCode errorCode) {
				Log.d(TAG, "openUrl failed: code={}", errorCode);
				if (callback != null) {
					callback.onError(SdkError.fromCbError(errorCode));
				}
			}

			@Override
			public void onSuccess() {
				Log.d(TAG, "openUrl successfully!");
				if (callback != null) {
					callback.onSuccess(null);
				}
			}
		});
	}

	@Override
	public void quitQuaraRa(MeetCallback<Void> callback) {
		Log.d(TAG, "quitQuaraRa...");
		// Cleared up front for the same reason as in forceEndQuaraRa, so release() never issues a
		// second quit while this one is pending.
		joined = false;
		quaraRa.quit(new ConfSession.Callback() {
			@Override
			public void onError(ErrorCode errorCode) {
				Log.d(TAG, "quitQuaraRa failed: error={}", errorCode);
				if (callback != null) {
					callback.onError(SdkError.fromCbError(errorCode));
				}
				// As with force end, failure still reports the session as ended.
				if (statusListener != null) {
					statusListener.onQuaraRaEnded(null);
				}
			}

			@Override
			public void onSuccess() {
				Log.d(TAG, "quitQuaraRa successfully!");
				if (callback != null) {
					callback.onSuccess(null);
				}
				if (statusListener != null) {
					statusListener.onQuaraRaEnded(null);
				}
			}
		});
	}

	@Override
	public void selectTool(int tool, final MeetCallback<Void> callback) {
		Log.d(TAG, "selectTool: {}...", tool);
		// The caller's int is mapped to an AnnotationTool; getTool and onSwitchTool map the other
		// way with getValue.
		quaraRa.selectTool(ConfSession.AnnotationTool.fromValue(tool), new ConfSession.Callback() {
			@Override
			public void onError(ErrorCode errorCode) {
				Log.d(TAG, "selectTool failed: code={}", errorCode);
				if (callback != null) {
					callback.onError(SdkError.fromCbError(errorCode));
				}
			}

			@Override
			public void onSuccess() {
				Log.d(TAG, "selectTool successfully!");
				if (callback != null) {
					callback.onSuccess(null);
				}
			}
		});
	}

	@Override
	public void onReady() {

	}

	@Override
	public void setQuaraRaListener(QuaraRaComponent.QuaraRaListener listener) {
		quaraRaListener = listener;
	}

	/**
	 * Only the tab id is passed to the engine, so tab must not be null; selectTab works the same
	 * way.
	 */
	public void closeTab(ConfInfo tab) {
		Log.d(TAG, "closeTab: {}", tab.getId());
		quaraRa.closeTab(tab.getId());
	}

	@Override
	public void onStopped() {

	}

	@Override
	public void getTool(final MeetCallback<Integer> callback) {
		// Without a callback the engine is not queried at all, since the result would have nowhere
		// to go.
		if (callback == null) {
			Log.d(TAG, "getTool aborted: no callback");
			return;
		}
		quaraRa.getTool(new ConfSession.ToolListener() {
			@Override
			public void onError(ErrorCode errorCode) {
				Log.d(TAG, "getTool failed: error={}", errorCode);
				callback.onError(SdkError.fromCbError(errorCode));
			}

			@Override
			public void onTool(AnnotationTool tool) {
				Log.d(TAG, "getTool: {}", tool);
				callback.onSuccess(tool.getValue());
			}
		});
	}

	@Override
	public void assignControl(String userId, final MeetCallback<Void> callback) {
		Log.d(TAG, "assignControl: {}...", userId);
		quaraRa.assignControl(userId, new ConfSession.Callback() {
			@Override
			public void onError(ErrorCode errorCode) {
				Log.d(TAG, "assignControl failed: code={}", errorCode);
				if (callback != null) {
					callback.onError(SdkError.fromCbError(errorCode));
				}
			}

			@Override
			public void onSuccess() {
				Log.d(TAG, "assignControl successfully!");
				if (callback != null) {
					callback.onSuccess(null);
				}
			}
		});
	}

	@Override
	public View getContentView() {
		// The engine renders into this WebView; the caller places it in its layout.
		final WebView view = quaraRa.getContentView();
		Log.d(TAG, "getContentView: {}", view);
		return view;
	}

	@Override
	public void startRecording(final MeetCallback<Void> callback) {
		Log.d(TAG, "startRecording...");
		quaraRa.startRecording(new ConfSession.Callback() {
			@Override
			public void onError(ErrorCode errorCode) {
				Log.d(TAG, "startRecording failed, error={}", errorCode);
				if (callback != null) {
					callback.onError(SdkError.fromCbError(errorCode));
				}
			}

			@Override
			public void onSuccess() {
				Log.d(TAG, "startRecording successfully!");
				if (callback != null) {
					callback.onSuccess(null);
				}
			}
		});
	}

	public void selectTab(ConfInfo tab) {
		Log.d(TAG, "selectTab: {}", tab.getId());
		quaraRa.selectTab(tab.getId());
	}

	@Override
	public void onError3() {

	}

	public void release() {
		// Listeners are cleared first, so the quit issued below and any later engine events reach
		// no one.
		quaraRaListener = null;
		statusListener = null;
		if (joined) {
			// Passing null drops the quit result, and statusListener is already null, so no end is
			// reported.
			quitQuaraRa(null);
		}
		Log.d(TAG, "releaseInstance...");
		// Runs whether or not a session was joined, and right after the quit is issued, without
		// waiting for it to finish.
		ConfSession.destroy();
	}


	// QuaraRa Session

	/** The options to start co-browsing the web address url, for the user shown as userName. */
	public static QuaraRaArgs createStartOptions(String userName, int color, String url) {
		final QuaraRaArgs args = new QuaraRaArgs();
		args.userName = userName;
		args.color = color;
		// The url is stored in the token field, which startQuaraRa hands to startWithToken.
		args.token = url;
		return args;
	}

	public void joinQuaraRa(final QuaraRaArgs args,
							 final QuaraRaComponent.QuaraRaStatusListener statusListener,
							 final MeetCallback<Void> callback) {
		Log.d(TAG, "joinQuaraRa...");

		// Replaced before the engine is asked, so it stays registered even if the join fails.
		this.statusListener = statusListener;

		// The page is set before start so the engine has it when the session begins.
		quaraRa.setPage(args.pageId, args.pageIndex);
		final BinderPage currentPage = session.getCurrentPage();
		// The page sequence becomes the dsId, for example sequence 3 gives "3"; with no current
		// page it is null and buildConfig keeps the ConfConfig default.
		final String currentPageId = (currentPage == null) ? null :
			String.valueOf(currentPage.getSequence());

		// The proxy is copied again on every start, so changes to the app proxy apply to the next
		// join.
		quaraRa.start(buildConfig(currentPageId), copyProxy(), new ConfSession.Callback() {
			@Override
			public void onError(ErrorCode errorCode) {
				Log.d(TAG, "joinQuaraRa failed, error={}", errorCode);
				// A failed join leaves the flag false, so release will not try to quit.
				joined = false;
				if (callback != null) {
					callback.onError(SdkError.fromCbError(errorCode));
				}
			}

			@Override
			public void onSuccess() {
				Log.d(TAG, "joinQuaraRa successfully!");
				// The flag is set only here and in startQuaraRa's success, which are the only
				// places that make release() quit and let a None status count as an end.
				joined = true;
				if (callback != null) {
					callback.onSuccess(null);
				}
			}
		});
	}

	public void startQuaraRa(final QuaraRaArgs args,
							  final QuaraRaComponent.QuaraRaStatusListener statusListener,
							  final MeetCallback<Void> callback) {
		Log.d(TAG, "startQuaraRa: {}...", args);

		// Same ordering as joinQuaraRa: the listener is stored first and the page is set before
		// the engine starts.
		this.statusListener = statusListener;

		quaraRa.setPage(args.pageId, args.pageIndex);
		// Unlike joinQuaraRa, no dsId is passed and the caller's token is handed to the engine
		// directly.
		quaraRa.startWithToken(buildConfig(null), copyProxy(), args.token, new ConfSession
			.Callback() {

			@Override
			public void onError(ErrorCode errorCode) {
				Log.d(TAG, "startQuaraRa failed, error={}", errorCode);
				// As in joinQuaraRa, a failed start keeps release from quitting.
				joined = false;
				if (callback != null) {
					callback.onError(SdkError.fromCbError(errorCode));
				}
			}

			@Override
			public void onSuccess() {
				Log.d(TAG, "startQuaraRa successfully!");
				joined = true;
				if (callback != null) {
					callback.onSuccess(null);
				}
			}
		});
	}

	/**
	 * Only forwards to the engine; it does not touch joined, so recording can be stopped without
	 * changing whether release quits.
	 */
	public void stopRecording(final MeetCallback<Void> callback) {
		Log.d(TAG, "stopRecording...");

		quaraRa.stopRecording(new ConfSession.Callback() {
			@Override
			public void onError(ErrorCode error) {
				Log.d(TAG, "stopRecording failed, error={}", error);
				if (callback != null) {
					callback.onError(SdkError.fromCbError(error));
				}
			}

			@Override
			public void onSuccess() {
				Log.d(TAG, "stopRecording successfully!");
				if (callback != null) {
					callback.onSuccess(null);
				}
			}
		});
	}

}
