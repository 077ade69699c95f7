package app.chatdata;

import java.util.List;

/**
 * Limits on content that may be shared: the largest size in bytes (0: no limit) and the content
 * types allowed (null: any type).
 */
public interface ContentLimits {

    long getMaxSize();

    List<String> getAllowedTypes();
}
