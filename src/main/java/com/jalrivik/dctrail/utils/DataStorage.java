/*
 * Wraps one private SharedPreferences file behind a lazily created shared instance. Typed put
 * methods commit each write at once, and get methods return "", false or 0 for missing keys. On
 * top of this it keeps a JSON map of language entries, stored as a single string under one key.
 * The first read of that map seeds four default entries and saves them; an update re-reads the
 * map, edits one entry and writes the whole map back.
 */
package com.jalrivik.dctrail.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class DataStorage {

    /**
     * Created on the first getInstance call and then reused; the class holds no other state, so
     * every call reopens the preferences by name.
     */
    private static DataStorage dataStorage;

    public static DataStorage getInstance() {
        if (dataStorage == null) {
            dataStorage = new DataStorage();
        }
        return dataStorage;
    }


    /**
     * Every put opens the same file named by Constants.SHARED_PREFERENCES_NAME and calls commit,
     * which writes synchronously before returning; the boolean commit returns is not used.
     */
    public void putString(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(
                Constants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void putBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(
                Constants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void putLong(Context context, String key, long value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public void putInt(Context context, String key, int value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void remove(Context context, String key) {
        SharedPreferences.Editor editor = context.getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        editor.remove(key);
        editor.commit();
    }


    /**
     * A missing key comes back as "", so a caller cannot tell an absent string from a stored empty
     * one.
     */
    public String getString(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences(Constants.SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        return pref.getString(key, "");
    }

    /**
     * Missing keys read as false here and as 0 in getLong and getInt.
     */
    public boolean getBoolean(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences(Constants.SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        return pref.getBoolean(key, false);
    }


    public long getLong(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        return pref.getLong(key, 0);
    }

    public int getInt(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        return pref.getInt(key, 0);
    }


    /**
     * Entries are keyed by the decimal text of their id, so code 3 reads key "3"; a code with no
     * entry gives null.
     */
    public JSONObject getLanguageDataByCode(Context context, int code) {
        JSONObject languageMap = getLanguageMap(context);
        return (JSONObject) languageMap.get(String.valueOf(code));
    }


    /**
     * Sets downloadingSize on the entry as a string and puts the entry back under its own "id"
     * value. For a seeded entry, code 2 has id 2 and key "2", so it overwrites in place. The whole
     * map is then saved, unchanged when the size is null.
     */
    public void updateLanguageDataByCode(Context context, int code, String downloadingSize) {
        JSONObject languageMap = getLanguageMap(context);
        JSONObject src = (JSONObject) languageMap.get(String.valueOf(code));
        if (downloadingSize != null) {
            src.put("downloadingSize", downloadingSize);
            languageMap.put(src.getString("id"), src);
        }
        saveLanguageMapData(context, languageMap);
    }

    public JSONObject getLanguageMap(Context context) {
        JSONObject map = new JSONObject();
        // getString returns "" when nothing is stored, so the length test sends a first run to
        // initLanguageMap.
        String languageMapData = getString(context, "dctrails-language-data");
        if (languageMapData != null && languageMapData.length() > 0) {
            map = JSON.parseObject(languageMapData);
        } else {
            map = initLanguageMap(context);
        }
        return map;
    }


    private void saveLanguageMapData(Context context, JSONObject map) {

        putString(context, "dctrails-language-data", map.toString());
    }

    /**
     * Seeds entries keyed "1" to "4", each with an id, a size as text, a display name and
     * downloadingSize 0. They are saved at once, so later reads parse the stored text instead of
     * seeding again. downloadingSize starts as a number here, while updateLanguageDataByCode
     * stores a string.
     */
    private JSONObject initLanguageMap(Context context) {
        JSONObject map = new JSONObject();

        JSONObject english = new JSONObject();
        english.put("id", 1);
        english.put("size", "69.80");
        english.put("name", "English");
        english.put("downloadingSize", 0);
        map.put("1", english);

        JSONObject chinese = new JSONObject();
        chinese.put("id", 2);
        chinese.put("size", "92.9");
        chinese.put("name", "中文");
        chinese.put("downloadingSize", 0);
        map.put("2", chinese);

        JSONObject french = new JSONObject();
        french.put("id", 3);
        french.put("size", "100.50");
        french.put("name", "Français");
        french.put("downloadingSize", 0);
        map.put("3", french);

        JSONObject spanish = new JSONObject();
        spanish.put("id", 4);
        spanish.put("size", "135.30");
        spanish.put("name", "Español");
        spanish.put("downloadingSize", 0);
        map.put("4", spanish);

        saveLanguageMapData(context, map);

        return map;
    }
}
