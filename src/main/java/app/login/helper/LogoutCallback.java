/*
 * Handles the server's reply to a deactivation request. A null result shows a generic error dialog
 * and keeps the account, while any other reply, whatever its content, starts LogoutRunnable on a
 * new thread to clear the account locally.
 */
package app.login.helper;

import android.content.Context;

import com.bramelia.android.R;
import com.bramelia.android.login.Models.Account;

import app.util.DialogHelper;
import app.util.HttpPostTask;

class LogoutCallback implements HttpPostTask.ResponseCallback {
    final Context context;
    final Account account;

    LogoutCallback(Context context, Account account) {
        this.context = context;
        this.account = account;
    }

    @Override
    public void onResult(String result, String statusCode) {
        if (result == null) {
            DialogHelper.showMessage(context, context.getString(R.string.common_error_title), context.getString(R.string.common_error_msg));
        } else {
            new Thread(new LogoutRunnable(this)).start();
        }
    }
}
