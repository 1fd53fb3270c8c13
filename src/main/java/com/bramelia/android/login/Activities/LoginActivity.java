/*
 * Runs the sign-in screen, which offers username and password, Facebook and Google sign-in. The
 * three paths converge on LoginHelper, each with its own LoginListener that shows and hides a
 * progress dialog, reports errors, and on success tags analytics and Crashlytics with the username
 * before calling LoginHelper.completeLogin with nextUrl. onCreate wires everything after the
 * layout is inflated, and boolean resources decide which controls each build shows.
 * callbackManager and the Google request code 1 are shared with onActivityResult, which routes
 * returning sign-in screens back to the matching handler.
 */
package com.bramelia.android.login.Activities;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.bramelia.android.BaseApplication;
import com.bramelia.android.R;
import com.bramelia.android.login.Models.Account;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.Task;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.shobhitpuri.custombuttons.GoogleSignInButton;

import app.login.adapter.LoginAccountsAdapter;
import app.login.helper.LoginHelper;
import app.util.DialogHelper;
import app.util.FileUtils;
import app.util.ImageLoadTask;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {

    /**
     * Created in setupFacebookLogin during onCreate; onActivityResult forwards every result to it,
     * so it must exist before any activity result arrives.
     */
    private CallbackManager callbackManager;
    private LoginButton facebookButton;
    /**
     * Built in setupGoogleSignIn and used by the Google button's click (launch sign-in) and
     * long-click (sign out) listeners.
     */
    GoogleSignInClient googleSignInClient;
    GoogleSignInButton googleButton;
    String status = "false";
    Button helpButton;
    private FirebaseAnalytics analytics;
    /**
     * Forwarded to LoginHelper.completeLogin by every successful path; this class never assigns
     * it.
     */
    private String nextUrl;

    // Runtime permissions
    // Storage Permissions
    public static String[] storagePermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };
    public static String[] notificationPermissions = {
            Manifest.permission.POST_NOTIFICATIONS,
    };
    /**
     * Picks the permission set by platform level: on API 33 (TIRAMISU) or later it returns the
     * notification permission, and on anything older the two storage permissions. For example, an
     * API 34 device gets POST_NOTIFICATIONS and an API 30 device gets the storage pair.
     */
    public static String[] getRequiredPermissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? notificationPermissions : storagePermissions;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((BaseApplication) getApplication()).applyLanguage(this);

        // The layout contains the Facebook LoginButton, so the SDK is initialized before
        // setContentView inflates it.
        FacebookSdk.sdkInitialize(LoginActivity.this);

        setContentView(R.layout.activity_login);
        // setDefaultNightMode applies app-wide, so every activity uses the light theme from here
        // on, not just this screen.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        this.analytics = FirebaseAnalytics.getInstance(this);

        // The setup order is safe because the account dropdown listener reads facebookButton only
        // when an item is clicked, by which time setupFacebookLogin has assigned it.
        setupToolbar();
        configureLayoutForBuild();
        setupLoginFields();
        setupFacebookLogin();
        setupGoogleSignIn();
        setupHelpButton();

        // Runs on every creation of this screen, after all views and listeners are wired.
        Account.clearSignedIn(this);
    }

    @Override
    protected void onStart(){
        super.onStart();
        // Requests the permissions each time the activity starts, so a user who has not granted
        // them sees the request again on every return to this screen; 101 is the request code
        // passed back to onRequestPermissionsResult.
        ActivityCompat.requestPermissions(LoginActivity.this, getRequiredPermissions(), 101);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sends a "Login" screen-view hit on every resume, so returning from another screen counts
        // as another view.
        Tracker tracker = ((BaseApplication) getApplication()).getTracker();
        tracker.setScreenName("Login");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.login_button_signin_text));
        toolbar.inflateMenu(R.menu.login_menu);
        // Returning true only for the language item marks that click as handled; any other item
        // falls through with false.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.login_language) {
                    ((BaseApplication) getApplication()).showLanguageDialog(LoginActivity.this);
                    return true;
                }
                return false;
            }
        });
    }

    private void configureLayoutForBuild() {
        TextInputLayout usernameLayout = findViewById(R.id.login_edittext_username_ly);
        TextInputLayout passwordLayout = findViewById(R.id.login_edittext_password_ly);
        Button signInBtn = findViewById(R.id.login_button_signin);
        Button helpBtn = findViewById(R.id.help_cs);
        // The nested checks below only take effect when one of these two flags is set, and their
        // order matters: the isPinka block can re-show the new-user button that the app-name block
        // hid, and the isSDK block runs last, so it hides that button again when both flags are
        // true.
        if (getResources().getBoolean(R.bool.isElibWhiteLabel) || getResources().getBoolean(R.bool.isBrameliaButElib)) {
            findViewById(R.id.login_button_facebook).setVisibility(View.GONE);
            findViewById(R.id.login_button_google).setVisibility(View.GONE);
            findViewById(R.id.login_textview_or).setVisibility(View.GONE);
            findViewById(R.id.login_language).setVisibility(View.GONE);
            usernameLayout.setHint("Email");

            // Exact, case-sensitive comparison against the app name resource, so only that one
            // build hides sign-up and recovery and relabels the password field.
            if (getResources().getString(R.string.app_name).equals("MySiswa Elib")){
                passwordLayout = findViewById(R.id.login_edittext_password_ly);
                findViewById(R.id.login_button_newuser).setVisibility(View.GONE);
                findViewById(R.id.login_textview_forgot_password).setVisibility(View.GONE);
                signInBtn.setTextColor(getResources().getColor(R.color.primary, null));
                helpBtn.setTextColor(getResources().getColor(R.color.primary, null));
                passwordLayout.setHint("Voucher Code");
            }
            
            if(getResources().getBoolean(R.bool.isPinka)){
                findViewById(R.id.login_language).setVisibility(View.GONE);
                findViewById(R.id.login_button_newuser).setVisibility(View.VISIBLE);
            }
            // This variant signs in with a single identifier: the password field is disabled and
            // hidden, so loginWithUsername still reads it but gets whatever text it holds,
            // normally empty.
            if(getResources().getBoolean(R.bool.isSDK)){
                findViewById(R.id.login_language).setVisibility(View.GONE);
                findViewById(R.id.login_button_newuser).setVisibility(View.GONE);
                findViewById(R.id.login_textview_forgot_password).setVisibility(View.GONE);
                findViewById(R.id.login_edittext_password).setEnabled(false);
                findViewById(R.id.login_edittext_password).setClickable(false);
                passwordLayout.setVisibility(View.GONE);
                usernameLayout.setHint("Access ID");
                signInBtn.setText("Access");
            }
        }
        // Checked independently of the block above, so this build hides only the Google button and
        // keeps the rest of the layout.
        if(getResources().getBoolean(R.bool.isKlibf)) {
            findViewById(R.id.login_button_google).setVisibility(View.GONE);
        }
    }

    /**
     * Opens the new user screen.
     * @param v the clicked view
     */
    public void newUser(View v) {
        Intent intent = new Intent(LoginActivity.this, NewUserActivity.class);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the Facebook callback manager first; the SDK only acts on its own
        // request codes, so it coexists with the Google check below.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        // Must match the request code used by startActivityForResult in setupGoogleSignIn;
        // changing one without the other stops Google results from being handled.
        if (requestCode == 1) { // Note 1 is request code for google sign in.
            Task<GoogleSignInAccount> signInAccountTask = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleGoogleSignInResult(signInAccountTask);
        }
    }

    @Override
    public void onBackPressed() {
        // super finishes this activity, then the home intent sends the user to the launcher
        // instead of to whatever screen lay below in the task.
        super.onBackPressed();
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Required by GoogleApiClient.OnConnectionFailedListener; shows the connection error text
        // as a short toast.
        Toast.makeText(this, connectionResult.getErrorMessage(), Toast.LENGTH_SHORT).show();
    }

    public void passwordRecovery(View v) {
        Intent intent = new Intent(LoginActivity.this, PasswordRecoveryActivity.class);
        startActivity(intent);
    }

    private void attemptLogin(AutoCompleteTextView usernameView, final EditText passwordView) {
        // Single entry point for the sign-in button and the keyboard send action, both of which
        // pass the same two views.
        loginWithUsername(usernameView, passwordView);
    }
    private void setupLoginFields() {
        Button loginBtn = findViewById(R.id.login_button_signin);
        final AutoCompleteTextView usernameView = findViewById(R.id.login_edittext_username);
        final EditText passwordView = findViewById(R.id.login_edittext_password);

        // Fixed dark hint colour for the password field, set in code on top of whatever the layout
        // defines.
        passwordView.setHintTextColor(Color.parseColor("#110F10"));

        loginBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                attemptLogin(usernameView, passwordView);
            }
        });

        passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Returning true consumes the send action so the keyboard does not also run its
                // default handling; other actions return false and keep default behaviour.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    attemptLogin(usernameView, passwordView);
                    return true;
                }

                return false;
            }
        });

        usernameView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The keyboard's next action on the username field moves focus to the password
                // field and is consumed.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    passwordView.requestFocus();
                    return true;
                }

                return false;
            }
        });

        setupAccountDropdown(usernameView, passwordView);
    }

    private void loginWithUsername(AutoCompleteTextView usernameView, final EditText passwordView) {
        // Reset errors.
        usernameView.setError(null);
        passwordView.setError(null);

        final String username = usernameView.getText().toString().toLowerCase(Locale.US);
        final String password = passwordView.getText().toString();

        LoginHelper.loginWithUsername(this, new LoginHelper.LoginListener() {

            // One dialog per login attempt, because each call to loginWithUsername builds a new
            // listener.
            private Dialog dialog;

            @Override
            public void hideProgress() {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }

            @Override
            public void showError(int code, String msg) {
                // Code 1 marks a username problem and code 2 a password problem; both are shown
                // inline on the field and focus it. Any other code is treated as an authentication
                // failure: it is logged to analytics and shown in a dialog.
                if (code == 1) {
                    usernameView.setError(msg);
                    usernameView.requestFocus();
                } else if (code == 2) {
                    passwordView.setError(msg);
                    passwordView.requestFocus();
                } else {
                    Bundle params = new Bundle();
                    params.putString("method", "username");
                    params.putString("username", username);
                    analytics.logEvent("failed_login", params);
                    // The dialog is picked by case-sensitive substring tests on the message text:
                    // messages containing "deactivate" get a plain OK dialog, messages containing
                    // "Username or Password" also offer a button to password recovery, and
                    // anything else gets a plain OK dialog. A reworded message from LoginHelper or
                    // the server changes which branch runs.
                    if (msg.contains("deactivate")) {
                        new MaterialAlertDialogBuilder(LoginActivity.this, R.style.AlertDialogCustoms)
                                .setTitle(getString(R.string.login_authenticate_error_title))
                                .setMessage(msg)
                                .setPositiveButton(getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                })
                                .show();
                    } else if (msg.contains("Username or Password")) {
                        new MaterialAlertDialogBuilder(LoginActivity.this, R.style.AlertDialogCustoms)
                                .setTitle(getString(R.string.login_authenticate_error_title))
                                .setMessage(msg)
                                .setPositiveButton(getString(R.string.login_textview_forgot_password), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Intent intent = new Intent(LoginActivity.this, PasswordRecoveryActivity.class);
                                        startActivity(intent);
                                    }
                                })
                                .setNegativeButton(getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                })
                                .show();
                    } else {
                        new MaterialAlertDialogBuilder(LoginActivity.this, R.style.AlertDialogCustoms)
                                .setTitle(getString(R.string.login_authenticate_error_title))
                                .setMessage(msg)
                                .setPositiveButton(getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                })
                                .show();
                    }
                }
            }


            @Override

            public void showProgress() {

                // The dialog is created and shown only on the first call; hideProgress dismisses
                // it but keeps the reference, so later calls on this listener do nothing.
                if (dialog == null) {
                    dialog = DialogHelper.createProgressDialog(LoginActivity.this,
                            getString(R.string.login_authenticate_loading));
                    dialog.show();

                }
            }

            @Override
            public void showUser(Account account, String message) {
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

                // The same username identifies the user in both Firebase Analytics and
                // Crashlytics, so crash reports and analytics events can be matched.
                analytics.setUserId(account.username);
                crashlytics.setUserId(account.username);

                Bundle params = new Bundle();
                params.putString("method", "username");
                analytics.logEvent(FirebaseAnalytics.Event.LOGIN, params);

                // Hands the signed-in account to LoginHelper to finish the session, passing null
                // as the third argument and the pending nextUrl.
                LoginHelper.completeLogin(LoginActivity.this, account, null, nextUrl);
            }
        }, username, password, FileUtils.getDeviceId(this));
    }

    private void loginWithFacebook(final String facebookId, final String facebookEmail, final String facebookName) {
        LoginHelper.loginWithFacebook(this, new LoginHelper.LoginListener() {

            private Dialog dialog;

            @Override
            public void hideProgress() {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }

            @Override
            public void showError(int code, String msg) {
                // Facebook failures go straight to a message dialog; unlike the username and
                // Google paths, no failed_login event is logged.
                DialogHelper.showMessage(LoginActivity.this, getString(R.string.login_authenticate_error_title), msg);
            }

            @Override
            public void showProgress() {
                // The dialog is created once but shown on every call, so it reappears if
                // LoginHelper calls showProgress again after hideProgress.
                if (dialog == null) {
                    dialog = DialogHelper.createProgressDialog(LoginActivity.this,
                            getString(R.string.login_authenticate_loading));
                }
                dialog.show();
            }

            @Override
            public void showUser(Account account, String message) {
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

                analytics.setUserId(account.username);
                crashlytics.setUserId(account.username);


                Bundle params = new Bundle();
                params.putString("method", "facebook");
                // The method parameter separates Facebook logins from the other two paths in the
                // analytics LOGIN event.
                analytics.logEvent(FirebaseAnalytics.Event.LOGIN, params);

                LoginHelper.completeLogin(LoginActivity.this, account, null, nextUrl);
            }
        }, facebookId, facebookEmail, facebookName, FileUtils.getDeviceId(this));

    }

    private void setupFacebookLogin() {
        callbackManager = CallbackManager.Factory.create();

        facebookButton = findViewById(R.id.login_button_facebook);
        // Asks for both profile and email, because handleLoginResult refuses to continue without
        // an email.
        facebookButton.setPermissions("public_profile", "email");
        facebookButton.registerCallback(callbackManager, new FacebookCallback() {

            @Override
            public void onSuccess(Object result) {
                handleLoginResult((LoginResult) result);
            }

            public void handleLoginResult(LoginResult loginResult) {

                Context context = LoginActivity.this;
                // The dialog covers the time the Graph request and cover download take; each of
                // the three outcomes below dismisses it on the UI thread.
                final ProgressDialog progressDialog = DialogHelper.createProgressDialog(context,getString(R.string.login_authenticate_loading));

                // If the dialog cannot be shown, the failure is only logged and the Graph request
                // still goes ahead.
                try {
                    progressDialog.show();
                }catch (Exception e){
                    Log.d("LoginActivity","error: "+e.getLocalizedMessage());
                }

                Bundle param = new Bundle();
                // Limits the Graph "me" response to these fields; only id, name, email and cover
                // are read below.
                param.putString("fields", "id,name,email,picture,cover");
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(final JSONObject object, GraphResponse response) {
                        // The callback's work moves to a new thread so that the cover download
                        // does not run on the main thread; every UI change below is posted back
                        // with runOnUiThread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (object != null) {
                                    String facebookId = null;
                                    String facebookEmail = null;
                                    String facebookName = null;

                                    // Each field is read in its own try, so one missing key only
                                    // leaves that value null instead of skipping the rest; for
                                    // example, a user who declined email access yields an id and
                                    // name but a null email.
                                    try {
                                        facebookId = object.getString("id");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    try {
                                        facebookName = object.getString("name");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    try {
                                        facebookEmail = object.getString("email");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    // All three values are required. If any is null, the Facebook
                                    // session is logged out and the error_server message is shown,
                                    // while a null response object produces the separate
                                    // error_server2 message, so the two failure kinds stay
                                    // distinguishable.
                                    if (facebookId != null
                                            && facebookName != null
                                            && facebookEmail != null) {

                                        // Download cover photo and cache it
                                        try {
                                            JSONObject coverJsonObject = new JSONObject(object.getString("cover"));
                                            String coverUrl = coverJsonObject.getString("source");
                                            Bitmap coverPhoto = ImageLoadTask.downloadBitmap(coverUrl);
                                            ImageLoadTask.saveBitmapToCache(LoginActivity.this, coverPhoto, facebookId);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        // Effectively-final copies so the values can be captured
                                        // by the Runnable below.
                                        final String finalFacebookId = facebookId;
                                        final String finalFacebookEmail = facebookEmail;
                                        final String finalFacebookName = facebookName;

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The Facebook SDK session is logged out in every
                                                // outcome; after this point the app uses only the
                                                // id, email and name it extracted, passed to
                                                // loginWithFacebook.
                                                LoginManager.getInstance().logOut();
                                                progressDialog.dismiss();
                                                loginWithFacebook(finalFacebookId, finalFacebookEmail, finalFacebookName);
                                            }
                                        });

                                    } else {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                LoginManager.getInstance().logOut();
                                                progressDialog.dismiss();
                                                DialogHelper.showMessage(LoginActivity.this,
                                                        getString(R.string.login_authenticate_error_title),
                                                        getString(R.string.login_authenticate_error_server));
                                            }
                                        });
                                    }
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            LoginManager.getInstance().logOut();
                                            progressDialog.dismiss();
                                            DialogHelper.showMessage(LoginActivity.this,
                                                    getString(R.string.login_authenticate_error_title),
                                                    getString(R.string.login_authenticate_error_server2));
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                });
                request.setParameters(param);
                request.executeAsync();

                loginResult.getAccessToken();
            }

            @Override
            public void onCancel() {
                // Cancelling the Facebook dialog only shows a toast; no progress dialog is open at
                // that point.
                Toast.makeText(LoginActivity.this, "Login Cancelled", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(FacebookException e) {

                // Shows the exception's full text to the user and logs its localized message.
                DialogHelper.showMessage(LoginActivity.this, getString(R.string.common_error_title), e.toString());
                Log.d("LoginActivity","error: "+e.getLocalizedMessage());
            }
        });

    }

    private void loginWithGoogle(final String idToken, final String googleEmail, final String googleName) {
        LoginHelper.loginWithGoogle(this, new LoginHelper.LoginListener() {

            private Dialog dialog;

            @Override
            public void hideProgress() {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }

            @Override
            public void showError(int code, String msg) {
                // A failed Google login is logged with the method, the ID token and the email,
                // then shown in a message dialog whatever the code.
                Bundle params = new Bundle();
                params.putString("method", "google");
                params.putString("google_id", idToken);
                params.putString("email", googleEmail);
                analytics.logEvent("failed_login", params);
                DialogHelper.showMessage(LoginActivity.this, getString(R.string.login_authenticate_error_title), msg);
            }

            @Override
            public void showProgress() {
                if (dialog == null) {
                    dialog = DialogHelper.createProgressDialog(LoginActivity.this,
                            getString(R.string.login_authenticate_loading));
                }
                dialog.show();
            }

            @Override
            public void showUser(Account account, String message) {
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

                analytics.setUserId(account.username);
                crashlytics.setUserId(account.username);

                Bundle params = new Bundle();
                params.putString("method", "google_id");
                // Logged with the literal "login" event name and method "google_id", differing
                // from the "google" method used in the failure event above.
                analytics.logEvent("login", params);

                LoginHelper.completeLogin(LoginActivity.this, account, null, nextUrl);
            }
        }, idToken, googleEmail, googleName, FileUtils.getDeviceId(this));
    }

    private void setupGoogleSignIn() {
        // requestIdToken makes the returned account carry an ID token for the given server client
        // id, which loginWithGoogle sends as idToken; requestEmail makes getEmail available.
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();
       googleSignInClient = GoogleSignIn.getClient(this, signInOptions);
        googleButton = findViewById(R.id.login_button_google);
        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent signIntent = googleSignInClient.getSignInIntent();
                // Request code 1 is what onActivityResult checks to route the result to
                // handleGoogleSignInResult.
                startActivityForResult(signIntent, 1);
            }
        });
        googleButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Signing out clears the client's remembered account, so the next click shows the
                // account chooser again. Returning false leaves the long press unconsumed.
                googleSignInClient.signOut();
                Toast.makeText(LoginActivity.this, "Sign Out.", Toast.LENGTH_SHORT).show();
                return false;
            }
        });
    }

    private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
        // Called from onActivityResult on the main thread, so this dialog is shown and dismissed
        // within the same call.
        final ProgressDialog progressDialog = DialogHelper.createProgressDialog(this,getString(R.string.login_authenticate_loading));

        try {
            progressDialog.show();

            // getResult throws ApiException when the sign-in did not succeed, which sends control
            // to the catch block before loginWithGoogle is reached.
            final GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            // Already on the UI thread here, so runOnUiThread runs the block immediately. The
            // dialog is closed before loginWithGoogle opens its own progress dialog.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                    String idToken = account.getIdToken();
                    String googleEmail = account.getEmail();
                    String googleName = account.getDisplayName();
                    loginWithGoogle(idToken, googleEmail, googleName);
                    Log.d("LoginGoogle","Data :"+googleEmail+
                            "/n "+googleName);
                }
            });
        } catch (ApiException e) {
            // A user cancel gets a plain toast; every other failure shows the status text, for
            // example a configuration or network error code.
            if (e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                Toast.makeText(this, "Login Cancelled", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, e.getStatus().toString(), Toast.LENGTH_SHORT).show();
            }

            progressDialog.dismiss();
        }
    }

    private void setupHelpButton() {
        helpButton = findViewById(R.id.help_cs);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the support request page in whatever app handles ACTION_VIEW for web
                // links.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example/hc/en-us/requests/new"));
                startActivity(intent);
            }
        });

        LinearLayout ll_cs = findViewById(R.id.ll_cs);
        // The support container is made visible in every build, including those where
        // configureLayoutForBuild hid other controls.
        ll_cs.setVisibility(View.VISIBLE);
    }

    private void setupAccountDropdown(final AutoCompleteTextView usernameView, final EditText passwordView) {

        final ImageButton accountsDropdownButton = findViewById(R.id.login_button_accounts);

        accountsDropdownButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Clearing the text first means the list is no longer filtered by what was typed.
                // The 100 ms delay lets that change settle before showDropDown opens the full
                // list.
                usernameView.setText(null);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        usernameView.showDropDown();
                    }
                }, 100);
            }
        });

        // Remembered accounts loaded once, when the screen is set up; accounts added later do not
        // appear until the activity is recreated.
        final ArrayList<Account> accounts = Account.getAccounts(this);

        // With a threshold of 2, typed suggestions appear only after two characters; the dropdown
        // button opens the list without typing.
        usernameView.setThreshold(2);

        LoginAccountsAdapter adapter = new LoginAccountsAdapter(this, R.layout.login_account_item, accounts);
        usernameView.setAdapter(adapter);

        usernameView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Account selectedAccount = (Account) parent.getItemAtPosition(position);

                // Any account with expiryTime set is treated as social-linked and always goes
                // through the Facebook button, whatever provider it came from. The username is
                // cleared first, and accounts without an expiry move focus to the password field
                // and raise the keyboard.
                if (selectedAccount.expiryTime != null) { // Account linked to Social Media
                    usernameView.setText(null);
                    facebookButton.performClick();
                } else {
                    passwordView.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.showSoftInput(passwordView, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }
}
