/*
 * Declares web app id lookup and asynchronous app config and universal-flag fetches.
 */
package app.binder;

import app.model.AppConfig;

public interface AppConfigInteractor {

    String getWebAppId2();

    void fetchAppConfig2(final String webAppId, ResultCallback2<AppConfig> callback);

    void isM0App2(String webAppId, ResultCallback2<Boolean> callback);
}
