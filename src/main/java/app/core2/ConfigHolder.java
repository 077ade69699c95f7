package app.core2;

/**
 * Hands out the endpoint configuration (ApplicationDelegate.getBizServerFactory()).
 */
public interface ConfigHolder {
	AppConfig getConfig();

	// The names other screens ask for the same configuration by.

	default AppConfig getAppConfig() {
		return getConfig();
	}

	default AppConfig getDomainConfig() {
		return getConfig();
	}

	default AppConfig getServerConfig() {
		return getConfig();
	}

	default AppConfig getServer() {
		return getConfig();
	}
}
