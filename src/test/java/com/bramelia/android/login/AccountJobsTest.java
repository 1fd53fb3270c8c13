/*
 * Drives the login, registration, password recovery, sign-out, deactivation, Facebook and Google
 * sign-in, language and guide flows. Each test builds real activities under Robolectric, clicks
 * their views and menu items, and checks which activities start, which dialogs and field errors
 * appear, and what Account data is stored. Every test gets a StubServer from AppTest.server() and
 * starts with Firebase signed out and the captured Graph request list emptied. Started screens are
 * read from the application's started-activity queue through started(), and dialogs are found with
 * awaitDialog(). Accounts handed between screens travel as Gson JSON in the
 * LoginHelper.LOGIN_EXTRA extra, which account() parses back.
 */
package com.bramelia.android.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.bramelia.android.GuidePageActivity;
import com.bramelia.android.R;
import com.bramelia.android.booklist.Activties.BooklistActivity;
import com.bramelia.android.login.Activities.LoginActivity;
import com.bramelia.android.login.Activities.NewUserActivity;
import com.bramelia.android.login.Activities.PasswordRecoveryActivity;
import com.bramelia.android.login.Models.Account;
import com.elderen.mysiswaelib.MainActivity;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.login.helper.LoginHelper;
import app.util.FileUtils;
import app.util.PreferenceUtils;
import stubs.server.StubServer;
import testsupport.AppTest;

/** Start and account jobs through the app's screens, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccountJobsTest.ShadowGraphRequest.class)
public class AccountJobsTest {
    /**
     * The application's shadow holds the queue of started activities that started() and the drain
     * loop in the login-key test consume.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced in setUp before every test; tests call setOffline(true) on it to make the app's
     * requests fail and false to restore them.
     */
    private StubServer server;

    /** Holds the Graph requests back: the test answers them as Facebook's Graph service would. */
    @Implements(GraphRequest.class)
    public static class ShadowGraphRequest {
        /**
         * Static, so it is shared by every shadowed request and every test; setUp clears it.
         * Requests are appended in the order the app sends them.
         */
        static final List<GraphRequest> SENT = new ArrayList<>();
        /**
         * Robolectric injects the GraphRequest instance this shadow stands behind, so the list
         * holds the app's own request objects with their parameters and callbacks.
         */
        @RealObject GraphRequest real;

        /**
         * Replaces executeAsync so nothing is sent and null is returned; the test later picks the
         * request out of SENT and calls its callback with a response it builds itself.
         */
        @Implementation
        protected GraphRequestAsyncTask executeAsync() {
            SENT.add(real);
            return null;
        }
    }

    @Before
    public void setUp() {
        server = AppTest.server();
        // Without this a Firebase user left by an earlier test could change where the start screen
        // routes and break the null-user check after sign-out.
        FirebaseAuth.getInstance().signOut();
        ShadowGraphRequest.SENT.clear();
    }

    @Test
    public void firstStartOpensLogin() {
        // setup() runs create, start and resume; with no signed-in account the start screen must
        // hand off to LoginActivity.
        Robolectric.buildActivity(MainActivity.class).setup();
        started(LoginActivity.class);
    }

    @Test
    public void passwordSignInSavesTheAccountAndOpensHomeWithItsLibrary() {
        LoginActivity login = signInOnScreen("aina", "garden42");
        // the Email label floats above the typed name, as the Voucher Code's does
        assertEquals(login.findViewById(R.id.login_edittext_password).getPaddingTop(), login.findViewById(R.id.login_edittext_username).getPaddingTop());
        Intent home = started(BooklistActivity.class);
        // The username field holds the server's id "101" and refreshToken is expected to hold the
        // full name, while the saved copy looked up by id keeps the typed login as displayName.
        Account user = account(home);
        assertEquals("101", user.username);
        assertEquals("Aina Rahman", user.refreshToken);
        assertEquals(1, user.roles.size());
        assertEquals("aina", Account.findAccount(app, "101").displayName);
        assertTrue(login.isFinishing());
        // Firebase sign-in completes asynchronously, so the test polls rather than asserting at
        // once.
        AppTest.waitUntil(() -> FirebaseAuth.getInstance().getCurrentUser() != null);
        // Built from the very intent LoginActivity started, so home gets the same account extra;
        // its list is filled by a server call, hence the wait for six items.
        BooklistActivity booklist = Robolectric.buildActivity(BooklistActivity.class, home).setup().get();
        AppTest.waitUntil(() -> booklist.booklistItems != null && booklist.booklistItems.size() == 6);
    }

    @Test
    public void signInRefusalsShowTheFieldErrorOrTheServersMessage() {
        // Errors appear one field at a time: with both fields empty only the username is marked,
        // and the password error shows only once a username is typed.
        LoginActivity login = signInOnScreen("", "");
        TextView username = login.findViewById(R.id.login_edittext_username);
        TextView password = login.findViewById(R.id.login_edittext_password);
        assertEquals(login.getString(R.string.login_authenticate_error_field), username.getError().toString());
        username.setText("aina");
        login.findViewById(R.id.login_button_signin).performClick();
        assertEquals(login.getString(R.string.login_authenticate_error_field), password.getError().toString());

        // A wrong password gives a dialog whose message joins a fixed text with the server's field
        // message; its positive button opens PasswordRecoveryActivity.
        password.setText("wrong");
        login.findViewById(R.id.login_button_signin).performClick();
        AlertDialog refused = awaitDialog();
        assertEquals("Username or Password is incorrect.password: \"The password is wrong.\"", message(refused));
        press(refused, DialogInterface.BUTTON_POSITIVE);
        started(PasswordRecoveryActivity.class);

        // With the server unreachable the dialog shows the generic common_error_msg instead of any
        // server text.
        server.setOffline(true);
        login.findViewById(R.id.login_button_signin).performClick();
        assertEquals(login.getString(R.string.common_error_msg), message(awaitDialog()));
    }

    @Test
    public void nextStartGoesStraightHomeForTheSignedInAccount() {
        Account aina = AppTest.signIn(app, "aina", "garden42");
        // Home is opened with the account first; a fresh MainActivity start is then expected to
        // route straight to BooklistActivity carrying account 101.
        Robolectric.buildActivity(BooklistActivity.class, AppTest.withUser(new Intent(app, BooklistActivity.class), aina)).setup();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("101", account(started(BooklistActivity.class)).username);
    }

    @Test
    public void refusedLoginKeyReturnsToLoginWithoutOpeningHome() {
        Account aina = AppTest.signIn(app, "aina", "garden42");
        // An empty accessToken is saved and the account is marked signed in, so the start screen
        // finds a signed-in account whose key the server refuses.
        aina.accessToken = "";
        aina.save(app);
        Account.saveSignedIn(app, "101");
        Robolectric.buildActivity(MainActivity.class).setup();
        List<String> opened = new ArrayList<>();
        // Drains the whole queue, so the assertion below proves LoginActivity was the only screen
        // started and home never opened.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) opened.add(i.getComponent().getClassName());
        assertEquals(Arrays.asList(LoginActivity.class.getName()), opened);
        // The refused account is removed from storage and a toast explains why.
        assertNull(Account.findAccount(app, "101"));
        assertEquals("Problem with loginkey. Kindly login again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedAccountsDropdownFillsThePickedUsername() {
        // Two accounts are saved; the dropdown lists both and position 1 holds the second one
        // signed in.
        AppTest.signIn(app, "aina", "garden42");
        AppTest.signIn(app, "badrul", "river77");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AutoCompleteTextView username = login.findViewById(R.id.login_edittext_username);
        login.findViewById(R.id.login_button_accounts).performClick();
        // Gives the posted popup time to show before it is checked.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(username.isPopupShowing());
        assertEquals(2, username.getAdapter().getCount());
        // The adapter inflates the row into a throwaway parent so the name view inside it can be
        // read.
        View row = username.getAdapter().getView(1, null, new FrameLayout(login));
        assertEquals("Badrul Hisham", ((TextView) row.findViewById(R.id.login_accounts_item_name)).getText().toString());
        // Completing the pick fills the login name rather than the display name and moves focus on
        // to the password.
        username.setListSelection(1);
        username.performCompletion();
        assertEquals("badrul", username.getText().toString());
        assertTrue(login.findViewById(R.id.login_edittext_password).hasFocus());
    }

    @Test
    public void passwordRecoveryShowsTheServersStatus() {
        PasswordRecoveryActivity recovery = requestReset("aina@example.com");
        AlertDialog sent = awaitDialog();
        // The title is the status text sent by the server and the message its accompanying text.
        assertEquals("ok", ((TextView) sent.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals("Email sent. Please check your inbox.", message(sent));
        // Confirming closes the recovery screen.
        press(sent, DialogInterface.BUTTON_POSITIVE);
        assertTrue(recovery.isFinishing());
    }

    @Test
    public void passwordRecoveryShowsTheFieldErrorElseTheMessage() {
        // Each request builds a new screen; awaitDialog returns the latest showing dialog, so each
        // assertion reads its own request's answer: a format check first, then an unknown address.
        requestReset("aina");
        assertEquals("A valid email address is needed.", message(awaitDialog()));
        requestReset("nobody@example.com");
        assertEquals("No account has this email address.", message(awaitDialog()));
    }

    @Test
    public void registrationPostsTheNewAccountAndExitsOnSuccess() {
        NewUserActivity form = register("secret1", "secret1", "New Reader", "new@example.com", "0111111111");
        AlertDialog done = awaitDialog();
        assertEquals(form.getString(R.string.common_success), ((TextView) done.findViewById(R.id.alertTitle)).getText().toString());
        press(done, DialogInterface.BUTTON_POSITIVE);
        assertTrue(form.isFinishing());
        // Signing in with the new email and password proves the server kept the account; its
        // displayName is the email.
        assertEquals("new@example.com", AppTest.signIn(app, "new@example.com", "secret1").displayName);
    }

    @Test
    public void registrationRulesMarkTheFieldOrShowADialog() {
        String fill = app.getString(R.string.login_authenticate_error_field);
        // An empty password marks the first FORM field with the shared fill-in message.
        assertEquals(fill, error(register("", "", "N", "n@example.com", "1"), FORM[0]));
        // the keyboard's sign-up key on the contact field submits as the toolbar item does
        NewUserActivity keyed = Robolectric.buildActivity(NewUserActivity.class).setup().get();
        // FORM[4] is the contact field; passing its own action id simulates the keyboard's action
        // key.
        TextView contact = keyed.findViewById(FORM[4]);
        contact.onEditorAction(contact.getImeActionId());
        assertEquals(fill, error(keyed, FORM[0]));
        // A three-character password is out of range; four characters pass this check, as the next
        // call shows.
        assertEquals(app.getString(R.string.login_newuser_error_range), error(register("abc", "abc", "N", "n@example.com", "1"), FORM[0]));
        // Matching lengths but different confirmation is reported in a dialog, not as a field
        // error.
        register("abcd", "abcde", "N", "n@example.com", "1");
        assertEquals(app.getString(R.string.login_authenticate_error_password), message(awaitDialog()));
        // Each later field is checked only once the fields before it are valid: name, then email
        // format, then contact.
        assertEquals(fill, error(register("abcd", "abcd", "", "n@example.com", "1"), FORM[2]));
        assertEquals(app.getString(R.string.login_newuser_error_email), error(register("abcd", "abcd", "N", "n.example.com", "1"), FORM[3]));
        assertEquals(fill, error(register("abcd", "abcd", "N", "n@example.com", ""), FORM[4]));
        // A duplicate email passes local checks, so the server's refusal is shown in a dialog.
        register("abcd", "abcd", "N", "aina@example.com", "1");
        assertEquals("This email is already registered.", message(awaitDialog()));
    }

    @Test
    public void helpButtonOpensTheSupportPage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.ll_cs).getVisibility());
        login.findViewById(R.id.help_cs).performClick();
        // The support intent has no component, so it is matched by its ACTION_VIEW action.
        Intent help = started(i -> Intent.ACTION_VIEW.equals(i.getAction()));
        assertEquals("https://support.example/hc/en-us/requests/new", help.getDataString());
    }

    @Test
    public void signOutReturnsToLoginAndTheNextStartShowsIt() {
        BooklistActivity home = home(AppTest.signIn(app, "aina", "garden42"));
        // A custom-token sign-in is started so that clearing the Firebase user by the logout can
        // be checked.
        FirebaseAuth.getInstance().signInWithCustomToken("token");
        LoginHelper.showLogoutDialog(home);
        press(awaitDialog(), DialogInterface.BUTTON_POSITIVE);
        started(LoginActivity.class);
        assertTrue(home.isFinishing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Signing out keeps the saved account; only the signed-in mark goes, so the next start
        // shows login again.
        assertEquals("aina", Account.findAccount(app, "101").displayName);
        Robolectric.buildActivity(MainActivity.class).setup();
        started(LoginActivity.class);
    }

    @Test
    public void deactivatePostsTheLogoutAndDeletesTheAccountsData() {
        Account aina = AppTest.signIn(app, "aina", "garden42");
        BooklistActivity home = home(aina);
        // The account's data directory is named by FileUtils.md5 of its id; it and the per-account
        // guide flag are what deactivation must remove.
        File data = new File(FileUtils.getExternalDataDir(app), FileUtils.md5("101"));
        data.mkdirs();
        PreferenceUtils.saveBoolean(app, true, "guideClicked", "101");

        // Offline, deactivation fails with the generic error and leaves the data in place.
        server.setOffline(true);
        LoginHelper.showDeactivateDialog(home, aina);
        press(awaitDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.common_error_msg), message(awaitDialog()));
        assertTrue(data.exists());

        server.setOffline(false);
        LoginHelper.showDeactivateDialog(home, aina);
        press(awaitDialog(), DialogInterface.BUTTON_POSITIVE);
        // After a successful deactivation every trace is gone, and a fresh sign-in is given a
        // different accessToken.
        started(LoginActivity.class);
        assertFalse(data.exists());
        assertNull(Account.findAccount(app, "101"));
        assertTrue(Account.getAccounts(app).isEmpty());
        assertFalse(PreferenceUtils.getBoolean(app, "guideClicked", "101"));
        assertNotEquals(aina.accessToken, AppTest.signIn(app, "aina", "garden42").accessToken);
    }

    @Test
    public void facebookButtonStartsItsSignInAndTheCallbackCompletesTheLogin() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_button_facebook).performClick();
        // The button starts the library's FacebookActivity; the first started intent that has a
        // component is taken.
        assertEquals("com.facebook.FacebookActivity", started(i -> i.getComponent() != null).getComponent().getClassName());
        Set<String> permissions = new HashSet<>(Arrays.asList("public_profile", "email"));
        // The token and the login request share the same permissions and the SDK's application id;
        // createTokenResult wraps them as the result the Facebook login screen would return.
        AccessToken token = new AccessToken("fb-token", FacebookSdk.getApplicationId(), "fb-9001", permissions, null, null,
                AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        LoginClient.Request request = new LoginClient.Request(LoginBehavior.NATIVE_WITH_FALLBACK, permissions,
                DefaultAudience.FRIENDS, "rerequest", FacebookSdk.getApplicationId(), "auth-1");
        // The request code comes from the SDK's Login offset, so onActivityResult routes the
        // result to the login callback.
        login.onActivityResult(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), Activity.RESULT_OK,
                new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token)));

        // The callback sends Graph requests that the shadow held back; the profile request is
        // found by its fields string, the last match winning. If none matches, me stays null and
        // the callback call throws.
        GraphRequest me = null;
        for (GraphRequest r : ShadowGraphRequest.SENT) {
            if ("id,name,email,picture,cover".equals(r.getParameters().getString("fields"))) me = r;
        }
        JSONObject profile = new JSONObject().put("id", "fb-9001").put("name", "Aina Rahman").put("email", "aina@example.com")
                .put("cover", new JSONObject().put("source", "https://images.example/fb-cover.jpg"));
        // The response carries the profile both as raw text and as a parsed object.
        me.getCallback().onCompleted(new GraphResponse(me, null, profile.toString(), profile));

        Account user = account(started(BooklistActivity.class));
        assertEquals("101", user.username);
        // expiryTime is expected to hold the Facebook id, and a file named by that id must exist
        // in the external data directory.
        assertEquals("fb-9001", user.expiryTime);
        assertTrue(new File(FileUtils.getExternalDataDir(app), "fb-9001").exists());
    }

    @Test
    public void googleButtonStartsItsSignInAndTheResultCompletesTheLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_button_google).performClick();
        // The Google button starts the Play services sign-in screen.
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity",
                started(i -> i.getComponent() != null).getComponent().getClassName());
        // The id token is three dot-separated parts, the middle one a URL-safe unpadded Base64
        // encoding of a JSON object holding the email.
        String idToken = "e30." + Base64.getUrlEncoder().withoutPadding()
                .encodeToString("{\"email\":\"badrul@example.com\"}".getBytes(StandardCharsets.UTF_8)) + ".sig";
        // zaa is the library's (obfuscated) factory for a signed-in account
        GoogleSignInAccount google = GoogleSignInAccount.zaa("g-1", idToken, "badrul@example.com", "Badrul Hisham",
                null, null, null, 4102444800L, "g-1", new HashSet<>());
        // The status and account are put under the extra keys the sign-in result is read from,
        // with request code 1.
        login.onActivityResult(1, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInStatus", new Status(0)).putExtra("googleSignInAccount", google));
        Account user = account(started(BooklistActivity.class));
        assertEquals("102", user.username);
        // The Google account maps to server id 102 and expiryTime holds the whole id token.
        assertEquals(idToken, user.expiryTime);
    }

    @Test
    public void languageDialogSavesTheChoiceAndRelaunches() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((Toolbar) login.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.login_language, 0);
        // Picking position 1 saves "ms" under LANGUAGE_TAG and restarts the app from MainActivity;
        // screens built afterwards, login and home alike, show translated text.
        awaitDialog().getListView().performItemClick(null, 1, 1);
        assertEquals("ms", PreferenceUtils.getString(app, "LANGUAGE_TAG", null));
        started(MainActivity.class);
        LoginActivity relaunched = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("ms", relaunched.getResources().getConfiguration().getLocales().get(0).getLanguage());
        Toolbar toolbar = relaunched.findViewById(R.id.toolbar);
        assertEquals("Log masuk", toolbar.getTitle().toString());
        BottomNavigationView tabs = home(AppTest.signIn(app, "aina", "garden42")).findViewById(R.id.bottom_navigation);
        assertEquals("Utama", tabs.getMenu().findItem(R.id.navigation_home).getTitle().toString());

        toolbar.getMenu().performIdentifierAction(R.id.login_language, 0);
        // Position 0 switches back, and the next login screen shows the English title.
        awaitDialog().getListView().performItemClick(null, 0, 0);
        started(MainActivity.class);
        assertEquals("Sign in", ((Toolbar) Robolectric.buildActivity(LoginActivity.class).setup().get().findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void guideCloseMarksItSeenAndOpensHome() {
        Account aina = AppTest.signIn(app, "aina", "garden42");
        GuidePageActivity guide = Robolectric.buildActivity(GuidePageActivity.class,
                AppTest.withUser(new Intent(app, GuidePageActivity.class), aina)).setup().get();
        // Closing the guide sets the per-account guideClicked flag and opens home with the same
        // account.
        guide.findViewById(R.id.guide_close).performClick();
        assertEquals("101", account(started(BooklistActivity.class)).username);
        assertTrue(PreferenceUtils.getBoolean(app, "guideClicked", "101"));
    }

    /**
     * Returns without waiting; callers read the outcome through started() or awaitDialog().
     */
    private LoginActivity signInOnScreen(String username, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.login_edittext_username)).setText(username);
        ((TextView) login.findViewById(R.id.login_edittext_password)).setText(password);
        login.findViewById(R.id.login_button_signin).performClick();
        return login;
    }

    private PasswordRecoveryActivity requestReset(String email) {
        PasswordRecoveryActivity recovery = Robolectric.buildActivity(PasswordRecoveryActivity.class).setup().get();
        ((TextView) recovery.findViewById(R.id.recovery_password_edittext_email)).setText(email);
        recovery.findViewById(R.id.password_recovery_button).performClick();
        return recovery;
    }

    /**
     * Order matches register's parameters, so FORM[i] receives values[i] and tests name fields by
     * index.
     */
    private static final int[] FORM = {R.id.login_newuser_edittext_password, R.id.login_newuser_edittext_password_confirm,
            R.id.login_newuser_edittext_fullname, R.id.login_newuser_edittext_email, R.id.login_newuser_edittext_contact};

    private NewUserActivity register(String password, String confirm, String name, String email, String contact) {
        NewUserActivity form = Robolectric.buildActivity(NewUserActivity.class).setup().get();
        String[] values = {password, confirm, name, email, contact};
        for (int i = 0; i < FORM.length; i++) ((TextView) form.findViewById(FORM[i])).setText(values[i]);
        ((Toolbar) form.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.login_newuser_submit, 0);
        return form;
    }

    private BooklistActivity home(Account account) {
        return Robolectric.buildActivity(BooklistActivity.class, AppTest.withUser(new Intent(app, BooklistActivity.class), account)).setup().get();
    }

    private Intent started(Class<?> screen) {
        // Matches on the full class name of the started component.
        return started(i -> i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName()));
    }

    /** Waits for the app to start an activity matching the test, skipping the others it started. */
    private Intent started(Predicate<Intent> test) {
        // A one-element array, since the lambda cannot assign a local variable.
        Intent[] found = new Intent[1];
        AppTest.waitUntil(() -> {
            // Stops at the first match, so later starts stay queued for the next call;
            // non-matching starts before it are consumed and lost.
            for (Intent i; found[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (test.test(i)) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static Account account(Intent intent) {
        return new Gson().fromJson(intent.getStringExtra(LoginHelper.LOGIN_EXTRA), Account.class);
    }

    /** Clicks a dialog button; the dialog runs the click and its dismissal on the main looper. */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog awaitDialog() {
        // Polls until the most recently created dialog is a showing AlertDialog, then returns it.
        AppTest.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String error(Activity activity, int field) {
        // A field with no error makes getError return null and this call throw.
        return ((TextView) activity.findViewById(field)).getError().toString();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
