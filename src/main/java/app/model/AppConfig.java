package app.model;

/**
 * The configuration of the org's web app as READ_APP_CONFIG returns it: the web app's client id,
 * id and name, and whether it is a universal app (one app for several orgs).
 */
public class AppConfig {
    private final String webappClientId;
    private final String webappId;
    private final String webappName;
    private final boolean universal;

    public AppConfig(String webappClientId, String webappId, String webappName, boolean universal) {
        this.webappClientId = webappClientId;
        this.webappId = webappId;
        this.webappName = webappName;
        this.universal = universal;
    }

    public String getWebappId() {
        return webappId;
    }

    public boolean isUniversal() {
        return universal;
    }

    @Override
    public String toString() {
        return "AppConfig{webappClientId='" + webappClientId + "', webappId='" + webappId
                + "', webappName='" + webappName + "', universal=" + universal + '}';
    }
}
