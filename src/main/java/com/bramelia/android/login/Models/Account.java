/*
 * Holds a user's profile and session fields and persists them through PreferenceUtils. save stores
 * each account twice: as an object keyed by its username, and as an entry in the list under
 * LOGIN_TAG_ACCOUNTS. getAccounts reads that list back and falls back to an empty one. Static
 * helpers manage a LOGIN_TAG_SIGNEDIN entry for the signed-in user. deleteAccount removes the
 * user's data directory, the list entry and the keyed object, then clears that user's preferences.
 */
package com.bramelia.android.login.Models;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.gson.reflect.TypeToken;

import app.util.FileUtils;
import app.util.PreferenceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

public class Account {

    public String username;
    public String password;
    public String displayName;
    public String email;
    public String contact;

    public String sessionKey;
    public String accessToken;
    public String refreshToken;
    public String expiryTime;
    /**
     * Raw ArrayList, so the element type is not checked here.
     */
    public ArrayList roles;

    public boolean active;
    public boolean verified;
    public int level;

    public Account(String username, String password, String displayName, String email, String contact, String sessionKey, String accessToken, String refreshToken, String expiryTime, ArrayList roles, boolean active, boolean verified, int level) {
        this.username = username;
        this.password = password;
        this.displayName = displayName;
        this.email = email;
        this.contact = contact;
        this.sessionKey = sessionKey;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiryTime = expiryTime;
        this.roles = roles;
        this.active = active;
        this.verified = verified;
        this.level = level;
    }

    public static Account findAccount(Context context, String username) {
        // Looks up the object stored by save under the exact username key; matching here depends
        // on that exact key.
        return PreferenceUtils.getObject(context, Account.class, username);
    }

    public static void saveSignedIn(Context context, String username) {
        PreferenceUtils.saveString(context, username, "LOGIN_TAG_SIGNEDIN", null);

    }

    /**
     * Matches on username ignoring case. If the list holds "Alice" and this account is "alice",
     * only the stored password is updated and the other stored fields keep their old values;
     * otherwise this account is appended. A null username here throws once the list holds an
     * account with a non-null username.
     */
    private void saveAccount(Context context) {

        ArrayList<Account> accounts = getAccounts(context);
        for (Account account : accounts) {

            String id = account.username;

            if (id != null) {
                if (username.equalsIgnoreCase(id)) {
                    account.setPassword(password);

                    // The whole list is written back after changing one element, and the method
                    // returns so no duplicate is appended.
                    PreferenceUtils.saveList(context, accounts, "LOGIN_TAG_ACCOUNTS", null);
                    return;
                }
            }
            Log.d("User", "id null: ");

        }

        accounts.add(this);
        PreferenceUtils.saveList(context, accounts, "LOGIN_TAG_ACCOUNTS", null);
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void save(Context context) {

        // Writes the keyed object first and then updates the account list.
        PreferenceUtils.saveObject(context, this, username);
        saveAccount(context);
    }

    @Override
    public String toString() {
        // Lists and adapters that show Account objects display the display name, which is null if
        // none was set.
        return displayName;
    }

    /**
     * Removes every case-insensitive match, so entries that differ only in case all go, and
     * accounts with a null username are kept. The keyed object is then removed using id exactly as
     * given.
     */
    public static void removeAccount(Context context, String id) {
        ArrayList<Account> accounts = getAccounts(context);
        Iterator<Account> iterator = accounts.iterator();
        while (iterator.hasNext()) {
            Account profile = iterator.next();
            String userId = profile.username;
            if (userId != null) {
                if (userId.equalsIgnoreCase(id)) {
                    iterator.remove();
                }
            }
        }

        PreferenceUtils.removeKey(context, id, null);
        PreferenceUtils.saveList(context, accounts, "LOGIN_TAG_ACCOUNTS", null);
    }

    public static ArrayList getAccounts(Context context) {

        ArrayList<Account> accounts =
                PreferenceUtils.getList(context, new TypeToken<ArrayList<Account>>() {
                }, "LOGIN_TAG_ACCOUNTS", null);

        // Objects.requireNonNullElseGet exists only from API level 30, hence the version check;
        // both branches return the stored list or a new empty one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Objects.requireNonNullElseGet(accounts, () -> new ArrayList<>());
        } else {
            return accounts == null ? new ArrayList<>() : accounts;
        }

    }

    public static String getSignedInUsername(Context context) {
        return PreferenceUtils.getString(context, "LOGIN_TAG_SIGNEDIN", null);
    }

    public static void clearSignedIn(Context context) {
        PreferenceUtils.removeKey(context, "LOGIN_TAG_SIGNEDIN", null);
    }

    public static void deleteAccount(Context context, Account account) {

        // delete user data
        File file = new File(FileUtils.getExternalDataDir(context).getPath() + File.separator + FileUtils.md5(account.username));
        // The user's data directory is named by the md5 of the username under the external data
        // directory, and it is removed together with its contents.
        FileUtils.deleteRecursively(file);

        // delete user account
        removeAccount(context, account.username);

        // clean user preference
        PreferenceUtils.clearPreferences(context, account.username);

    }

}
