/*
 * Process-wide singleton holding arbitrary non-null objects under a key built from a binder id and
 * a user id. It is backed by a ConcurrentHashMap, so it can be read and written from several
 * threads.
 */
package app.core;

import android.text.TextUtils;

import java.util.concurrent.ConcurrentHashMap;

import app.image.InputValidator;

/**
 * Process-wide cache keyed by binderId and userId, with binderId length-prefixed so ("ab","c")
 * and ("a","bc") keep separate entries.
 */
public final class KeyedCache {
  private ConcurrentHashMap<String, Object> entries;

  public static KeyedCache getInstance() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * Blank parts count as empty. If both parts are empty the key is "", which put refuses.
   * Otherwise, ("ab","c") gives "2:abc" and ("a","bc") gives "1:abc".
   */
  private String buildKey(String binderId, String userId) {
    String binder = InputValidator.emptyIfBlank(binderId);
    String user = InputValidator.emptyIfBlank(userId);
    if (TextUtils.isEmpty(binder) && TextUtils.isEmpty(user)) {
      return "";
    }
    return binder.length() + ":" + binder + user;
  }

  /**
   * Returns null for an unknown pair, and also when both ids are blank, because nothing is ever
   * stored under the empty key.
   */
  public Object get(String binderId, String userId) {
    String key = buildKey(binderId, userId);
    if (entries.containsKey(key)) {
      return entries.get(key);
    } else {
      return null;
    }
  }

  /**
   * Silently ignores null data and a pair whose ids are both blank. An existing entry for the same
   * pair is replaced.
   */
  public void put(String binderId, String userId, Object data) {
    String key = buildKey(binderId, userId);
    if (!TextUtils.isEmpty(key) && (data != null)) {
      entries.put(key, data);
    }
  }

  public void remove(String binderId, String userId) {
    String key = buildKey(binderId, userId);
    if (entries.containsKey(key)) {
      entries.remove(key);
    }
  }

  /**
   * Reached only through InstanceHolder, so the map is created exactly once.
   */
  private KeyedCache() {
    if (entries == null) {
      entries = new ConcurrentHashMap<>();
    }
  }

  private static class InstanceHolder {
    private static final KeyedCache INSTANCE = new KeyedCache();
  }
}
