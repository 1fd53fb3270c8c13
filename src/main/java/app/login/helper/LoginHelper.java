/*
 * Runs the sign-in, registration and sign-out flows. The login and registration methods post
 * form-encoded parameters with HttpPostTask and handle the reply in a callback that reports to a
 * LoginListener, which drives the progress indicator and shows the result or an error.
 * completeLogin then saves the account, exchanges its login key for a Firebase custom token and
 * starts either the guide page or the home screen with the account as JSON. Logout, the
 * deactivation flow once its server reply arrives, and redirectToLogin each sign out of Firebase,
 * drop the local account and clear the Analytics and Crashlytics user ids before returning to
 * LoginActivity. All members are static.
 */
package app.login.helper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.bramelia.android.BaseApplication;
import com.bramelia.android.GuidePageActivity;
import com.bramelia.android.R;
import com.bramelia.android.login.Activities.LoginActivity;
import com.bramelia.android.login.Models.Account;
import com.bramelia.android.login.Models.AuthSession;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import api.ApiService;
import api.RetrofitClient;
import app.util.FileUtils;
import app.util.HttpPostTask;
import app.util.PreferenceUtils;
import auth.TokenResponse;

import java.util.ArrayList;
import java.util.Iterator;

import okhttp3.MultipartBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class LoginHelper {
    // Intent extra under which every screen passes the signed-in account as JSON.
    public static final String LOGIN_EXTRA = "https://apiv2.ebookstore.example/legacy/login";

    /**
     * Receives the outcome of a login or registration attempt. The index given to showError marks
     * what failed as this class uses it: 1 username, 2 password, 4 email, 5 full name, 6 phone, 7
     * password confirmation, and 3 for network, server or parsing errors. hideProgress is called
     * before every reported request result.
     */
    public interface LoginListener {
        void showProgress();
        void hideProgress();
        void showUser(Account account, String msg);
        void showError(int index, String errorMsg);
    }

    /**
     * Checks that both fields are non-empty, then posts the credentials with device and app
     * version info. The reply is either an error object with a message or an account object, and
     * the two are told apart by a substring test. The password given here is stored in the
     * returned Account.
     */
    public static void loginWithUsername(final Context context, final LoginListener listener, final String username, final String password, String deviceId) {
        // Records login method 0 before validation, so even an attempt rejected for an empty field
        // updates the stored method; the Facebook and Google flows write 1 and 2.
        PreferenceUtils.saveIntToFile(context,0,"methodLogin");
        if (username == null || username.equals("")) {
            listener.showError(1, context.getString(R.string.login_authenticate_error_field));
            return;
        }

        if (password == null || password.equals("")) {
            listener.showError(2, context.getString(R.string.login_authenticate_error_field));
            return;
        }
        listener.showProgress();

        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // If the package info cannot be read, app_version is sent as an empty string. This flow
        // sends versionName, while the Facebook and Google flows send versionCode.
        String version = (info != null) ? info.versionName : "";

        final Uri.Builder builder = new Uri.Builder()
                .appendQueryParameter("api_signature", "abcdefghijklmnopqrstuvwxyz0123456789")
                .appendQueryParameter("username", username)
                .appendQueryParameter("password", password)
                .appendQueryParameter("device_id", deviceId)
                .appendQueryParameter("os", "android")
                .appendQueryParameter("app_version", version);

        final String API = "https://apiv2.ebookstore.example/legacy/login";

        // Only the encoded query string is handed to HttpPostTask as the request parameters; the
        // endpoint is passed separately to executeOnExecutor.
        String requestLink = builder.build().getEncodedQuery();

        HttpPostTask.ResponseCallback callback = new HttpPostTask.ResponseCallback() {
            @Override
            public void onResult(String result, String statusCode) {
                listener.hideProgress();

                // A null result is treated as a failed request and shown as the generic error
                // under index 3.
                if (result == null) {
                    listener.showError(3, context.getString(R.string.common_error_msg));
                } else {
                    // This is a plain substring test on the raw body, so an account reply that
                    // contains the text message anywhere, even inside a value, is also sent down
                    // the error path.
                    if (result.contains("message")) {
                        try {
                            JSONObject loginObject = new JSONObject(result);
                            String errorMsg = loginObject.getString("message");
                            String errorMsgDetails = "";

                            // Each field listed under errors contributes its messages joined by
                            // commas. For example {"email":["taken","invalid"]} yields "email:
                            // taken, invalid". Several keys are separated by a space, and the
                            // trailing space is trimmed.
                            if (loginObject.has("errors")) {
                                JSONObject loginErrors = loginObject.getJSONObject("errors");
                                StringBuilder stringBuilder = new StringBuilder();

                                Iterator<String> iterator = loginErrors.keys();
                                while (iterator.hasNext()) {
                                    String key = iterator.next();

                                    stringBuilder.append(key)
                                            .append(": ")
                                            .append(loginErrors.getJSONArray(key).join(", "))
                                            .append(" ");
                                }

                                errorMsgDetails = stringBuilder.toString().trim();
                            }

                            // The details are appended directly after the message with no
                            // separator; when there are none, a single space is appended instead.
                            listener.showError(3, errorMsg + (!errorMsgDetails.isEmpty() ? errorMsgDetails : " "));
                        } catch (JSONException e) {
                            // A body that mentions message but is not valid JSON, has no string
                            // message, or has an errors value that is not an object ends here,
                            // with the parser's text shown as the error.
                            listener.showError(3, e.getLocalizedMessage());
                        }
                    } else {
                        try {
                            JSONObject accountObject = new JSONObject(result);
                            // Any missing account field makes parseUser throw, which is reported
                            // under index 3 with the exception text. Username login has no social
                            // id, so null is stored in its place.
                            Account account = parseUser(accountObject, password, null);
                            listener.showUser(account, "");
                        } catch (Exception e) {
                            e.printStackTrace();
                            listener.showError(3, e.getMessage());
                        }
                    }
                }
            }
        };


        // The request runs on the shared thread pool, so several logins can be in flight at once.
        // The log line below runs as soon as the task is scheduled, not after the reply.
        new HttpPostTask(requestLink, callback).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, API);

        Log.d("LoginHelper", "API : " + API);
    }


    /**
     * Verifies a Facebook identity with the backend and parses the reply into an Account whose
     * password is the fixed marker FB and whose social id is the Facebook id. Unlike the username
     * flow, there is no input validation and no check for an error message.
     */
    public static void loginWithFacebook(final Context context, final LoginListener listener, String fbId, String fbEmail, String fbName, String deviceId) {
        PreferenceUtils.saveIntToFile(context,1,"methodLogin");
        String password = "FB";

        listener.showProgress();

        PackageManager manager = context.getPackageManager();

        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String version = (info != null) ? String.valueOf(info.versionCode) : "";

        final Uri.Builder builder = new Uri.Builder()
                .appendQueryParameter("api_signature", "abcdefghijklmnopqrstuvwxyz0123456789")
                .appendQueryParameter("user_fbid", fbId)
                .appendQueryParameter("user_email", fbEmail)
                .appendQueryParameter("user_fullname", fbName)
                .appendQueryParameter("device_id", deviceId)
                .appendQueryParameter("os", "android")
                .appendQueryParameter("app_version", version);

        // VERIFY FB
        final String API = "https://apiv2.ebookstore.example/legacy/verifyFblogin";

        String requestLink = builder.build().getEncodedQuery();


        // A reply without the account fields makes parseUserFromJson throw, and its exception text
        // is what the user sees under index 3.
        HttpPostTask.ResponseCallback callback = (result, statusCode) -> {
            listener.hideProgress();

            if (result == null) {
                listener.showError(3, context.getString(R.string.common_error_msg));
            } else {
                try {
                    JSONObject accountObject = new JSONObject(result);
                    Account account = parseUserFromJson(accountObject, password, fbId);
                    listener.showUser(account, "");
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.showError(3, e.getMessage());
                }
            }
        };

        new HttpPostTask(requestLink, callback).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, API);
        Log.d("LoginHelper", "API : " + API);
    }

    /**
     * Sends the Google ID token for checking on the server. No api_signature is posted, and the
     * email and name arguments are not sent. The resulting Account has no password and keeps the
     * ID token as its social id.
     */
    public static void loginWithGoogle(final Context context, final LoginListener listener, String idToken, String email, String name, String deviceId) {
        PreferenceUtils.saveIntToFile(context,2,"methodLogin");

        listener.showProgress();

        PackageManager manager = context.getPackageManager();

        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String version = (info != null) ? String.valueOf(info.versionCode) : "";

        final Uri.Builder builder = new Uri.Builder()
                .appendQueryParameter("token_id", idToken)
                .appendQueryParameter("device_id", deviceId)
                .appendQueryParameter("os", "android")
                .appendQueryParameter("app_version", version);

        // VERIFY GOOGLE
        final String API = "https://apiv2.ebookstore.example/legacy/google_api_verify_token";

        String requestLink = builder.build().getEncodedQuery();

        HttpPostTask.ResponseCallback callback = new HttpPostTask.ResponseCallback() {
            @Override
            public void onResult(String result, String statusCode) {
                listener.hideProgress();

                if (result == null) {
                    listener.showError(3, context.getString(R.string.common_error_msg));
                } else {                 try {
                    JSONObject accountObject = new JSONObject(result);
                    Account account = parseUser(accountObject, null, idToken);
                    listener.showUser(account, "");
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.showError(3, e.getMessage());
                }

                }
            }
        };

        new HttpPostTask(requestLink, callback).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, API);
        Log.d("LoginHelper", "API : " + API);
    }


    /**
     * Builds an Account from a login reply and is the parser the Facebook flow uses; its body
     * matches parseUser. Every field is required: getString and getInt throw JSONException when a
     * key is missing, and getString also turns JSON numbers or booleans into text.
     */
    private static Account parseUserFromJson(JSONObject accountObject, String password, String socialId) throws JSONException {
        String id = accountObject.getString("id");
        String username = accountObject.getString("username");
        String loginKey = accountObject.getString("login_key");
        String encryptKey = accountObject.getString("encrypt_key");
        String fullname = accountObject.getString("fullname");
        String email = accountObject.getString("email");
        String contactNo = accountObject.getString("contact_no");
        // subscribed and is_premium are true only when their text is true, ignoring case; values
        // such as 1 or yes read as false.
        boolean subscribed = Boolean.parseBoolean(accountObject.getString("subscribed"));
        boolean is_premium = Boolean.parseBoolean(accountObject.getString("is_premium"));
        // getInt also accepts a numeric string such as "30", but throws on text that is not a
        // number.
        int premium_age = accountObject.getInt("premium_age");
        JSONArray librariesArray = accountObject.getJSONArray("lib");

        ArrayList<AuthSession> libraries = parseLibraries(librariesArray);

        return new Account(id, password, username, contactNo, email, encryptKey, loginKey, fullname, socialId, libraries, subscribed, is_premium,premium_age);
    }

    /**
     * Used by the username and Google flows. The password and social id come from the caller
     * rather than the reply, so the same parsing serves logins that have either one.
     */
    private static Account parseUser(JSONObject accountObject, String password, String socialId) throws JSONException {
        String id = accountObject.getString("id");
        String username = accountObject.getString("username");
        String loginKey = accountObject.getString("login_key");
        String encryptKey = accountObject.getString("encrypt_key");
        String fullname = accountObject.getString("fullname");
        String email = accountObject.getString("email");
        String contactNo = accountObject.getString("contact_no");
        boolean subscribed = Boolean.parseBoolean(accountObject.getString("subscribed"));
        boolean is_premium = Boolean.parseBoolean(accountObject.getString("is_premium"));
        int premium_age = accountObject.getInt("premium_age");
        JSONArray librariesArray = accountObject.getJSONArray("lib");

        ArrayList<AuthSession> libraries = parseLibraries(librariesArray);
        return new Account(id, password, username, contactNo, email, encryptKey, loginKey, fullname, socialId, libraries, subscribed, is_premium, premium_age);

    }

    /**
     * Each library entry needs lib_id, name and url. An entry that lacks any of them, or is not an
     * object, is logged and skipped rather than failing the whole login, so the list can be
     * shorter than the array, or empty.
     */
    private static ArrayList<AuthSession> parseLibraries(JSONArray librariesArray) {
        ArrayList<AuthSession> libraries = new ArrayList<>();
        for (int i = 0, size = librariesArray.length(); i < size; i++) {
            try {
                String libId = librariesArray.getJSONObject(i).getString("lib_id");
                String name = librariesArray.getJSONObject(i).getString("name");
                String loadUrl = librariesArray.getJSONObject(i).getString("url");
                libraries.add(new AuthSession(libId, name, loadUrl));
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }

        return libraries;
    }


    /**
     * Asks for confirmation and signs out locally through logout only on the positive button;
     * cancel just dismisses the dialog. The context must be an Activity, because logout casts it.
     */
    public static void showLogoutDialog(final Context context) {
        new MaterialAlertDialogBuilder(context, R.style.AlertDialogCustoms)
                .setTitle(context.getString(R.string.login_logout_title))
                .setMessage(context.getString(R.string.login_logout_msg))
                .setPositiveButton(context.getString(R.string.common_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LoginHelper.logout(context);
                    }
                })
                .setNegativeButton(context.getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                })
                .show();
    }

    /**
     * Clears the signed-in account and the Firebase session, removes the user id from Analytics
     * and Crashlytics so later events are not tied to this user, then replaces the current screen
     * with LoginActivity. The context must be an Activity or the cast fails.
     */
    public static void logout(Context context) {
        FirebaseCrashlytics mFirebaseCrashlytics = FirebaseCrashlytics.getInstance();

        Account.clearSignedIn(context);
        FirebaseAuth.getInstance().signOut();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mFirebaseAnalytics.setUserId(null);
        mFirebaseCrashlytics.setUserId(null);
        goToLoginScreen((Activity) context);
    }

    /**
     * Unlike showLogoutDialog, confirming here first tells the server through requestLogout; the
     * local sign-out happens only once LogoutCallback gets a reply.
     */
    public static void showDeactivateDialog(final Context context, final Account account) {
        new MaterialAlertDialogBuilder(context, R.style.AlertDialogCustoms)
                .setTitle(context.getString(R.string.login_deactivate_title))
                .setMessage(context.getString(R.string.login_deactivate_msg))
                .setPositiveButton(context.getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LoginHelper.requestLogout(context, account);
                    }
                })
                .setNegativeButton(context.getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                })
                .show();
    }

    /**
     * Posts the account's access token as login_key to the logout endpoint on the thread pool.
     * LogoutCallback receives the reply and, for any non-null reply, hands the local cleanup to
     * LogoutRunnable.
     */
    public static void requestLogout(final Context context, final Account account) {
        final String API = "https://api.ebookstore.example/index.php/api/logout";

        final Uri.Builder builder = new Uri.Builder()
                .appendQueryParameter("login_key", account.accessToken);


        final String params = builder.build().getEncodedQuery();

        LogoutCallback callback = new LogoutCallback(context, account);

        new HttpPostTask(params, callback).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, API);
    }

    /**
     * Checks the fields in a fixed order and reports only the first problem: password,
     * confirmation, their match, email, full name, phone. Both passwords must be 4 to 20
     * characters inclusive; for example abc (3 characters) fails with the range message under
     * index 2, while abcd passes. The email check only requires an @.
     */
    public static void registerNewUser(final Context context, final LoginListener listener, String password, String passwordConfirm, String email, String fullname, String phone) {
        if (password.equals("")) {
            listener.showError(2, context.getString(R.string.login_authenticate_error_field));
            return;
        }

        if (password.length() < 4 || password.length() > 20) {
            listener.showError(2, context.getString(R.string.login_newuser_error_range));
            return;
        }

        if (passwordConfirm.equals("")) {
            listener.showError(7, context.getString(R.string.login_authenticate_error_field));
            return;
        }

        if (passwordConfirm.length() < 4 || passwordConfirm.length() > 20) {
            listener.showError(7, context.getString(R.string.login_newuser_error_range));
            return;
        }

        if (!password.equals(passwordConfirm)) {
            listener.showError(7, context.getString(R.string.login_authenticate_error_password));
            return;
        }

        if (email.equals("")) {
            listener.showError(4, context.getString(R.string.login_authenticate_error_field));
            return;
        }

        if (!email.contains("@")) {
            listener.showError(4, context.getString(R.string.login_newuser_error_email));
            return;
        }

        if (fullname.equals("")) {
            listener.showError(5, context.getString(R.string.login_authenticate_error_field));
            return;
        }

        if (phone.equals("")) {
            listener.showError(6, context.getString(R.string.login_authenticate_error_field));
            return;
        }

        listener.showProgress();

        // The email is sent both as username and as email, so the new account's username is its
        // email address.
        final Uri.Builder builder = new Uri.Builder()
                .appendQueryParameter("username", email)
                .appendQueryParameter("email", email)
                .appendQueryParameter("password", password);

        // Main app built for a library
        if (context.getResources().getBoolean(R.bool.isBrameliaButElib)){
            Log.d("Login Helper (Elib)","handling true: "+context.getResources().getString(R.string.app_name));
            // Only the library build whose app_name equals one specific name adds a library id and
            // a hash; other library builds send just username, email and password.
            if(context.getResources().getString(R.string.app_name).equals("Campus Reader")){
                builder.appendQueryParameter("library_id", context.getResources().getString(R.string.libraryID));
                // The hash covers the query as it stands after library_id is added and before hash
                // itself. Each = becomes ":" and square brackets become braces, then a fixed
                // prefix is prepended and the text is MD5-hashed; for example library_id=7 turns
                // into library_id":"7 in the hashed text.
                builder.appendQueryParameter("hash",
                        FileUtils.md5("YOUR_HASH_SALT"+builder.build().getEncodedQuery().replace("=","\":\"").replace("[","{").replace("]","}")));
            }
        }
        // Main app
        else{
            // Only the main app sends api_signature, full name and phone; library builds validate
            // those fields above but do not post them.
            builder.appendQueryParameter("api_signature", "abcdefghijklmnopqrstuvwxyz0123456789");
            builder.appendQueryParameter("fullname", fullname);
            builder.appendQueryParameter("contact_no", phone);
        }

        HttpPostTask.ResponseCallback callback = new HttpPostTask.ResponseCallback() {
            @Override
            public void onResult(String result, String statusCode) {
                listener.hideProgress();
                if (result == null) {
                    listener.showError(3, context.getString(R.string.common_error_msg));
                    return;
                }
                Log.d("LoginHelper(result):",result);

                // The error and success tests are separate substring checks on the raw body rather
                // than an if-else, so a body containing both words runs both blocks.
                if(result.contains("error")) {
                    String errorMsg = "";
                    // Parse Different response based on flavor
                    if(context.getResources().getBoolean(R.bool.isPNM) || context.getResources().getBoolean(R.bool.isElibWhiteLabel)){
                        try {
                            JSONObject loginObject = new JSONObject(result);
                            errorMsg = loginObject.getString("message");

                        } catch (JSONException jsonException) {
                            jsonException.printStackTrace();
                        }
                    }else{
                        try {
                            JSONObject loginObject = new JSONObject(result);
                            errorMsg = loginObject.getString("error");
                        } catch (JSONException jsonException){
                            jsonException.printStackTrace();
                        }
                    }
                    listener.showError(3, errorMsg);
                }
                if(result.contains("success")) {
                    String errorMsg = "";
                    // The same flavor rule picks the text shown on success, so in the main app the
                    // value under the error key is what reaches showUser as its message.
                    if(context.getResources().getBoolean(R.bool.isPNM) || context.getResources().getBoolean(R.bool.isElibWhiteLabel)){
                        try {
                            JSONObject loginObject = new JSONObject(result);
                            errorMsg = loginObject.getString("message");

                        } catch (JSONException jsonException) {
                            jsonException.printStackTrace();
                        }
                    }
                    else{
                        try {
                            JSONObject loginObject = new JSONObject(result);
                            errorMsg = loginObject.getString("error");
                        } catch (JSONException jsonException){
                            jsonException.printStackTrace();
                        }
                    }

                    // The account is looked up locally by full name, not built from the reply, and
                    // whatever findAccount returns is passed on with the message.
                    Account account = Account.findAccount(context, fullname);
                    listener.showUser(account, errorMsg);
                }
            }
        };

        // The query is encoded only now, after the flavor-specific parameters have been appended.
        final String params = builder.build().getEncodedQuery();

        // Unlike the login flows, this uses execute, which runs on AsyncTask's serial executor,
        // and the endpoint comes from a string resource.
        new HttpPostTask(params, callback).execute(
                context.getString(R.string.api_newuser));
    }

    /**
     * Sends a user who has not yet dismissed the guide, tracked per username, to GuidePageActivity
     * when isBramelia or isBrameliaWhiteLabel is set. The guide receives only the account JSON,
     * and the current activity stays open. Everyone else goes to the home activity configured on
     * BaseApplication, with the caller's extras, through startActivityWithUser, which clears the
     * task.
     */
    private static void navigateAfterLogin(Activity activity, Account account, Bundle bundle, String sitesLoadTag) {
        boolean isGuideClicked = PreferenceUtils.getBoolean(activity.getApplicationContext(), "guideClicked", account.username);

        if (!isGuideClicked && (activity.getResources().getBoolean(R.bool.isBramelia) || activity.getResources().getBoolean(R.bool.isBrameliaWhiteLabel))) {
            Intent intent = new Intent(activity, GuidePageActivity.class);
            intent.putExtra(LOGIN_EXTRA, new Gson().toJson(account));
            activity.startActivity(intent);
        } else {
            // Create Home activity
            Intent intent = new Intent(activity, ((BaseApplication)activity.getApplication()).homeActivityClass);
            // A null bundle is allowed and simply adds no extras.
            if(bundle != null) {
                intent.putExtras(bundle);
            }
            startActivityWithUser(activity, intent, account, sitesLoadTag);
        }
    }

    /**
     * Saves the account, starts the Firebase sign-in with its login key, then navigates to the
     * guide or home screen. Only the missing-key case redirects synchronously. A rejected key or
     * an empty token is handled later in the asynchronous callbacks, which can redirect after
     * navigation has already happened.
     */
    public static void completeLogin(Activity context, Account account, Bundle bundle, String sitesLoadTag) {
        account.save(context.getApplicationContext());
        signInWithLoginKey(account, context);
        // An unusable login key has already sent the user back to the login screen.
        if (context.isFinishing()) return;
        navigateAfterLogin(context, account, bundle, sitesLoadTag);

        Log.d("LoginHelper(userId)", "userId: " + account.username);
    }

    /**
     * Does nothing when Firebase already has a signed-in user, without checking that it matches
     * this account. A missing or empty access token redirects to the login screen at once;
     * otherwise the token is posted with the api_signature as a multipart form, and the returned
     * custom token is used to sign in.
     */
    public static void signInWithLoginKey(Account account, Activity activity) {
        FirebaseAuth mFirebaseAuth = FirebaseAuth.getInstance();

        if (mFirebaseAuth.getCurrentUser()!=null)
            return;
        else if (account == null || account.accessToken == null || account.accessToken.isEmpty()) {
            Log.d("LoginHelper(Response)", "User or login key is null/empty");
            redirectToLogin(account, activity, "Problem with loginkey. Kindly login again.");
        } else {
            ApiService apiService = RetrofitClient.getClient().create(ApiService.class);
            MultipartBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("api_signature", "abcdefghijklmnopqrstuvwxyz0123456789")
                    .addFormDataPart("login_key", account.accessToken)
                    .build();
            // enqueue makes the call asynchronous; Retrofit on Android delivers the callbacks on
            // the main thread, which lets them start activities.
            Call<TokenResponse> call = apiService.authenticate(requestBody);
            call.enqueue(new Callback<TokenResponse>() {
                @Override
                public void onResponse(Call<TokenResponse> call, Response<TokenResponse> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        signInWithToken(response.body().getToken(), mFirebaseAuth, account, activity);
                    }
                    else{
                        // Only an HTTP error whose reason phrase contains user not valid logs the
                        // user out; other error statuses leave the session and the saved account
                        // as they are.
                        if(response.message().contains("user not valid")){
                            redirectToLogin(account, activity, "Problem with loginkey. Kindly login again.");
                        }
                    }
                }
                @Override
                public void onFailure(Call<TokenResponse> call, Throwable t) {
                    // A network failure is only recorded to Crashlytics; the user stays on the
                    // current screen without a Firebase session.
                    FirebaseCrashlytics.getInstance().recordException(t);
                    FirebaseCrashlytics.getInstance().log(t.getMessage());
                }
            });
        }
    }

    /**
     * A null or empty custom token is treated like a bad login key and redirects. Otherwise the
     * outcome of signInWithCustomToken is only logged, and a failure is also sent to Crashlytics,
     * with no redirect.
     */
    private static void signInWithToken(String customToken, FirebaseAuth mFirebaseAuth, Account account, Activity activity) {
        if (customToken == null || customToken.isEmpty()) {
            Log.d("LoginHelper", "signInWithCustomToken: customToken is null or empty! " + customToken);
            redirectToLogin(account, activity, "Problem with loginkey. Kindly login again.");
        } else {
            mFirebaseAuth.signInWithCustomToken(customToken).addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    Log.d("LoginHelper", "signInWithCustomToken: failure", task.getException());
                } else {
                    Log.d("LoginHelper", "signInWithCustomToken: success");
                }
            }).addOnFailureListener(e -> {
                Log.d("LoginHelper", "signInWithCustomToken: failed :" + e.getMessage());
                FirebaseCrashlytics.getInstance().recordException(e);
                FirebaseCrashlytics.getInstance().log(e.getMessage());
            }).addOnCanceledListener(() -> {
                Log.d("LoginHelper", "signInWithCustomToken: canceled");
            });
        }
    }

    /**
     * Undoes a login in full: signs out of Firebase, deletes the stored account, clears the
     * Analytics and Crashlytics user ids, then opens LoginActivity, finishes the current activity
     * and shows the message as a long toast. When called for a missing login key, account may be
     * null.
     */
    public static void redirectToLogin(Account account, Activity activity, String errorMessage) {
        FirebaseCrashlytics mFirebaseCrashlytics = FirebaseCrashlytics.getInstance();
        FirebaseAuth.getInstance().signOut();

        Account.deleteAccount(activity, account);
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        mFirebaseAnalytics.setUserId(null);
        mFirebaseCrashlytics.setUserId(null);

        Intent i = new Intent(activity, LoginActivity.class);
        // CLEAR_TOP closes any activities above an existing LoginActivity in the task instead of
        // stacking a second one on top.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(i);
        activity.finish();
        Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * Passes the account as Gson JSON under LOGIN_EXTRA, the device id under SECRETE and the site
     * load tag. NEW_TASK together with CLEAR_TASK empties the back stack, so Back cannot return to
     * the login screens; CLEAR_TASK only takes effect alongside NEW_TASK.
     */
    private static void startActivityWithUser(Activity activity, Intent intent, Account account, String sitesLoadTag) {
        intent.putExtra(LOGIN_EXTRA, new Gson().toJson(account));
        intent.putExtra("SECRETE", FileUtils.getDeviceId(activity));
        intent.putExtra("SITELOAD_TAG", sitesLoadTag);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Used by logout. Unlike redirectToLogin, it clears nothing itself and shows no message.
     */
    public static void goToLoginScreen(Activity activity) {
        Intent i = new Intent(activity, LoginActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(i);
        activity.finish();
    }

}
