package app.core2;

public interface ConfigHolder {
	AppConfig getConfig();
}
