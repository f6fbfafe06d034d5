/*
 * Wraps one private SharedPreferences file holding string lists, a question number and answer, a
 * password and a first-run flag. The instance methods use the file opened in the constructor,
 * while the two static methods reopen the same file by name from a Context, so both routes read
 * and write the same values. Lists pass through getList and setList, which convert between an
 * ArrayList and a JSON array string. Every setter uses apply, so later reads see the new value at
 * once while the disk write happens in the background.
 */
package com.example.utility.galleryapp.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * The vault's and the app's settings, kept in one SharedPreferences file so they survive a
 * restart. Each list is stored as a JSON array in a string preference and read back as a fresh
 * mutable ArrayList, empty when nothing is saved.
 */
public class SharedPreference {
    /**
     * These file and key names locate the saved data; renaming one leaves earlier saved values
     * unreachable.
     */
    private static final String PREFS_NAME = "gallery_preferences";
    private static final String PRIVATE_FILES_NAMES = "private_files_names";
    private static final String PRIVATE_ITEMS_PATHS = "private_items_paths";
    private static final String PRIVATE_ALBUMS_NAMES = "private_albums_names";
    private static final String QUESTION_NO = "question_no";
    private static final String ANSWER = "answer";
    private static final String PASSWORD = "password";
    private static final String FIRST_RUN = "first_run";
    private SharedPreferences preferences;

    public SharedPreference(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * File names of the private items, in the app's files directory.
     */
    public static ArrayList<String> loadSharedPreferencesLogList(Context context) {
        return getList(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE), PRIVATE_FILES_NAMES);
    }

    public static void saveData(Context context, ArrayList<String> privateFilesNames) {
        setList(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE), PRIVATE_FILES_NAMES, privateFilesNames);
    }

    public ArrayList<String> getPrivateItemsPaths() {
        return getList(preferences, PRIVATE_ITEMS_PATHS);
    }

    public void setPrivateItemPaths(ArrayList<String> privateItemsPaths) {
        setList(preferences, PRIVATE_ITEMS_PATHS, privateItemsPaths);
    }

    public ArrayList<String> getPrivateAlbumsName() {
        return getList(preferences, PRIVATE_ALBUMS_NAMES);
    }

    public void setPrivateAlbumsName(ArrayList<String> privateAlbumsNames) {
        setList(preferences, PRIVATE_ALBUMS_NAMES, privateAlbumsNames);
    }

    public int getQuestionNo() {
        // Returns 0 when no question number has been saved.
        return preferences.getInt(QUESTION_NO, 0);
    }

    public void setQuestionNo(int questionNo) {
        preferences.edit().putInt(QUESTION_NO, questionNo).apply();
    }

    public String getAnswer() {
        return preferences.getString(ANSWER, "");
    }

    public void setAnswer(String answer) {
        preferences.edit().putString(ANSWER, answer).apply();
    }

    public void savePasword(String password) {
        preferences.edit().putString(PASSWORD, password).apply();
    }

    public String getpassword() {
        return preferences.getString(PASSWORD, "");
    }

    /**
     * True until the vault's password has been set.
     */
    public boolean getFirstRun() {
        // Defaults to true when the key was never written.
        return preferences.getBoolean(FIRST_RUN, true);
    }

    public void setFirstRun(boolean firstRun) {
        preferences.edit().putBoolean(FIRST_RUN, firstRun).apply();
    }

    private static ArrayList<String> getList(SharedPreferences preferences, String key) {
        ArrayList<String> list = new ArrayList<>();
        try {
            // A missing key reads as "[]", which gives an empty list.
            JSONArray jsonArray = new JSONArray(preferences.getString(key, "[]"));
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(jsonArray.getString(i));
            }
        } catch (JSONException e) {
            // Stored text that is not a JSON array is printed, and an empty list is returned
            // instead of throwing.
            e.printStackTrace();
        }
        return list;
    }

    private static void setList(SharedPreferences preferences, String key, ArrayList<String> list) {
        // The whole list replaces the old value. Saving an empty list stores "[]", which reads
        // back as empty.
        preferences.edit().putString(key, new JSONArray(list).toString()).apply();
    }
}
