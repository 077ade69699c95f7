package app.core2;

/**
 * The server endpoint and client identity the app is built for (what ConfigHolder.getConfig()
 * gives): the domain URL, its web-socket URL and mail domain, and the client's name and version
 * that go into the user agent.
 */
public interface AppConfig {
	String getDomainWss();

 	String getDomainUrl();

	String getDomainEmail();

 	int getClientVersion();

	String getClientName();

	// The names other screens read the same values by.

	default String getBaseUrl() {
		return getDomainUrl();
	}

	default String getClientType() {
		return getClientName();
	}

	default String getHostAppName() {
		return getClientName();
	}

	default int getClientId() {
		return getClientVersion();
	}
}
