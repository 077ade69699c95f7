package app.core2;

public interface AppConfig {
	String getKey();
 	String getName();
	String getToken();
 	int getType();
	String getUrl();
}
