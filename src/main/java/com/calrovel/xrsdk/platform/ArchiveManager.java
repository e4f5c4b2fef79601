/*
 * Thin typed wrapper over one private preferences file named by ARCHIVE_NAME, so every instance
 * built from any Context of the app reads and writes the same stored keys.
 */
package com.calrovel.xrsdk.platform;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the game's archive in the app's private SharedPreferences. Setters and deletes go into
 * one editor, which save commits; getters and hasKey read what is saved.
 */
public class ArchiveManager {
    private static final String ARCHIVE_NAME = "QiyuArchive";
    private SharedPreferences sharedPreferences;
    /**
     * Created once in the constructor and reused, so set and delete calls made at different times
     * pile up in one pending batch until save.
     */
    private SharedPreferences.Editor editor;
    public ArchiveManager(Context context) {
        this.sharedPreferences = context.getSharedPreferences(ARCHIVE_NAME, Context.MODE_PRIVATE);
        this.editor = sharedPreferences.edit();
    }

    /**
     * As with SharedPreferences itself, each getter throws ClassCastException if the key holds a
     * value of another type, and returns the default only when the key is absent.
     */
    public float getFloat(String key, float defaultValue) {
        return sharedPreferences.getFloat(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return sharedPreferences.getInt(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return sharedPreferences.getLong(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return sharedPreferences.getString(key, defaultValue);
    }

    public boolean hasKey(String key) {
        return sharedPreferences.contains(key);
    }

    public void save() {
        // commit writes to disk synchronously, so save blocks the calling thread until the batch
        // is stored.
        editor.commit();
    }

    public void deleteAll() {
        // SharedPreferences applies clear before every other change in the same batch, whatever
        // the call order, so deleteAll then setInt("a", 1) then save still leaves "a" stored.
        editor.clear();
    }

    public void deleteKey(String key) {
        editor.remove(key);
    }

    public void setFloat(String key, float value) {
        editor.putFloat(key, value);
    }

    public void setInt(String key, int value) {
        editor.putInt(key, value);
    }

    public void setBoolean(String key, boolean value) {
        editor.putBoolean(key, value);
    }

    public void setLong(String key, long value) {
        editor.putLong(key, value);
    }

    public void setString(String key, String value) {
        // A null value counts as removing the key.
        editor.putString(key, value);
    }
}
