package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.bramelia.android.login.Models.Account;
import com.google.gson.Gson;
import com.squareup.picasso.PicassoProvider;

import java.util.function.BooleanSupplier;

import app.login.helper.LoginHelper;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowStatFs;
import retrofit2.Retrofit;
import stubs.server.StubServer;

/**
 * Shared by the job tests: the server stand-in back at its data, an account signed in through the
 * app's own login, and waiting while the app's background work and main looper run.
 */
public final class AppTest {

    /**
     * The stand-in back at its data, and the host as a device would be: free storage (Robolectric
     * reports none), Picasso's provider from the manifest (Robolectric starts none), and Retrofit
     * answering on the main thread (it decides that by the VM's name, once per sandbox: call this
     * before the app first uses Retrofit).
     */
    public static StubServer server() {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        Robolectric.setupContentProvider(PicassoProvider.class, "com.bramelia.android.com.squareup.picasso");
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        new Retrofit.Builder();
        System.setProperty("java.vm.name", vm);
        StubServer server = StubServer.start();
        server.reset();
        return server;
    }

    /** Signs in through LoginHelper against the stand-in and saves the account, as LoginActivity does. */
    public static Account signIn(Context context, String username, String password) {
        Account[] account = new Account[1];
        LoginHelper.loginWithUsername(context, new LoginHelper.LoginListener() {
            public void showProgress() { }
            public void hideProgress() { }
            public void showUser(Account a, String msg) { account[0] = a; }
            public void showError(int index, String errorMsg) { throw new AssertionError(errorMsg); }
        }, username, password, "test-device");
        waitUntil(() -> account[0] != null);
        account[0].save(context);
        return account[0];
    }

    /** The intent extra under which every screen takes the signed-in account. */
    public static Intent withUser(Intent intent, Account account) {
        return intent.putExtra(LoginHelper.LOGIN_EXTRA, new Gson().toJson(account));
    }

    /** Runs the main looper, letting background threads work, until done holds (at most 20 s). */
    public static void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
