/*
 * Reads, writes and removes single values in one private SharedPreferences file. The typed getter
 * or setter is chosen from the runtime type of the value or default passed in. Writes go through
 * EditorCommitter, which prefers the asynchronous apply() and falls back to the blocking commit().
 */
package app.image;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * All helpers read and write the single private preferences file "belrazo_share_data".
 */
public class SharedPrefsUtil {

	public static boolean hasKey(Context context, String key) {
		SharedPreferences sharedPref = context.getSharedPreferences("belrazo_share_data", Context.MODE_PRIVATE);
		return sharedPref.contains(key);
	}
	/**
	 * The default's runtime type picks the getter, so get(ctx, key, 0) reads an int and get(ctx,
	 * key, 0L) reads a long. A null default, or one of another type, returns null without reading.
	 * SharedPreferences throws ClassCastException when the stored value has a different type.
	 */
	public static Object get(Context context, String key, Object defaultValue) {
		SharedPreferences sharedPref = context.getSharedPreferences("belrazo_share_data", Context.MODE_PRIVATE);
		if (defaultValue instanceof String) {
			return sharedPref.getString(key, (String) defaultValue);
		} else if (defaultValue instanceof Integer) {
			return sharedPref.getInt(key, (Integer) defaultValue);
		} else if (defaultValue instanceof Boolean) {
			return sharedPref.getBoolean(key, (Boolean) defaultValue);
		} else if (defaultValue instanceof Float) {
			return sharedPref.getFloat(key, (Float) defaultValue);
		} else if (defaultValue instanceof Long) {
			return sharedPref.getLong(key, (Long) defaultValue);
		}
		return null;
	}

	/**
	 * Types without a typed setter are stored through toString(), so get() can only read them back
	 * with a String default. A null value throws.
	 */
	public static void put(Context context, String key, Object value) {
		SharedPreferences sharedPref = context
				.getSharedPreferences("belrazo_share_data", Context.MODE_PRIVATE);
		Editor editor = sharedPref.edit();
		if (value instanceof String) {
			editor.putString(key, (String) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Float) {
			editor.putFloat(key, (Float) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else {
			editor.putString(key, value.toString());
		}
		EditorCommitter.applyOrCommit(editor);
	}
	
	public static void remove(Context context, String key) {
		SharedPreferences sharedPref = context
				.getSharedPreferences("belrazo_share_data", Context.MODE_PRIVATE);
		Editor editor = sharedPref.edit();
		editor.remove(key);
		EditorCommitter.applyOrCommit(editor);
	}
	
	private static class EditorCommitter {
		// Uses apply() through reflection when it exists, otherwise falls back to commit().
		private static final Method applyMethod = findApplyMethod();

		/**
		 * Any reflection failure falls through to commit(), so the write still happens, only
		 * synchronously.
		 */
		public static void applyOrCommit(Editor editor) {
			try {
				if (applyMethod != null) {
					applyMethod.invoke(editor, new Object[] {});
					return;
				}
			} catch (IllegalArgumentException ex) {
			} catch (IllegalAccessException ex) {
			} catch (InvocationTargetException ex) {
			}
			editor.commit();
		}

		private static Method findApplyMethod() {
			try {
				return Editor.class.getMethod("apply");
			} catch (NoSuchMethodException noapply) {
			}
			return null;
		}
	}
}
