/*
 * Stores and reads strings, ints and booleans in a single private preferences file named
 * ESHIA_LIB, using the key constants declared here. Each method looks the file up again from the
 * context. Each write goes through apply, so later reads see the new value at once while the disk
 * write happens in the background.
 */
package ir.valvitra.lib.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefs {

    public static final String NAME = "ESHIA_LIB";
    /**
     * Preferences are app-wide, so any Context of the app reaches the same ESHIA_LIB file.
     */
    private Context mContext;

    public static final String UID = "UID";
    public static final String PHONE_NUMBER = "PHONE_NUMBER";
    public static final String COUNTRY_CODE = "COUNTRY_CODE";
    public static final String HIGHLIGHT_FIRST_N_WORDS_ = "HIGHLIGHT_FIRST_N_WORDS_";

    public static final String OPEN_SEARCH_GUIDE = "OPEN_SEARCH_GUIDE";
    public static final String MARK_TEXT_GUIDE = "MARK_TEXT_GUIDE";
    public static final String OPEN_FOLDER_GUIDE = "OPEN_FOLDER_GUIDE";
    public static final String ADD_FOLDER_GUIDE = "ADD_FOLDER_GUIDE";
    public static final String GO_TO_MARK_TAB_GUIDE = "GO_TO_MARK_TAB_GUIDE";
    public static final String GO_TO_MARKS_GUIDE = "GO_TO_MARKS_GUIDE";
    public static final String PRESENT_MARKS_GUIDE = "PRESENT_MARKS_GUIDE";
    public static final String GO_TO_BOOK_PAGE_GUIDE = "GO_TO_BOOK_PAGE_GUIDE";
    /**
     * The stored key string is "GUID_ENABLED". Only code that uses this constant, or that exact
     * string, reads the same entry.
     */
    public static final String GUIDE_ENABLED = "GUID_ENABLED";

    public SharedPrefs(Context context) {
        mContext = context;
    }

    public void putString(String key, String value) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public void putInt(String key, int value) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public String getString(String key) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // Returns null when the key is absent, because no default is supplied.
        return sharedPreferences.getString(key, null);
    }

    public int getInt(String key, int defaultAns) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(key, defaultAns);
    }

    /**
     * Reading a key that was stored with another type, for example through putInt, throws
     * ClassCastException instead of returning the default.
     */
    public boolean getBoolean(String key, boolean defaultAns) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(key, defaultAns);
    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Removes every key in the ESHIA_LIB file, including UID and the guide flags, not only a
     * single entry.
     */
    public void clear() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();
    }
}
