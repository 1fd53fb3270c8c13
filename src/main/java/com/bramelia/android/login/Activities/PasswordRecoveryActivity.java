/*
 * Sends a password-reset request for the entered email and shows the server's answer. The submit
 * button passes the email text to requestPasswordReset. That method form-encodes the email and an
 * api_signature, shows a progress dialog and runs HttpPostTask on the thread-pool executor. The
 * callback dismisses the progress dialog. A null result gets a generic error dialog. Otherwise the
 * JSON is parsed into a title and description for a message dialog, and dismissing that dialog
 * finishes the activity.
 */
package com.bramelia.android.login.Activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.bramelia.android.R;

import app.util.HttpPostTask;
import app.util.DialogHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PasswordRecoveryActivity extends AppCompatActivity {

    private EditText emailField;
    private Button submitButton;
    private TextView messageView;

    private void bindViews() {
        emailField = findViewById(R.id.recovery_password_edittext_email);
        submitButton = findViewById(R.id.password_recovery_button);
        messageView = findViewById(R.id.login_textview_recovery_msg);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The raw field text is sent untrimmed, so an empty email still produces a
                // request.
                requestPasswordReset(emailField.getText().toString(), PasswordRecoveryActivity.this);
            }
        });
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getTitle());
        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_recovery);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        setupToolbar();
        bindViews();
    }

    private void requestPasswordReset(String email, Context context) {
        String apiSignature = "abcdefghijklmnopqrstuvwxyz0123456789";
        final String encodedQuery = new Uri.Builder()
                .appendQueryParameter("email", email)
                .appendQueryParameter("api_signature", apiSignature).build().getEncodedQuery();


        // Built with the empty string resource as its text; it is shown only after the callback
        // exists, just before the task starts.
        final ProgressDialog progressDialog = DialogHelper.createProgressDialog(context, context.getString(R.string.empty));
        HttpPostTask.ResponseCallback responseCallback = new HttpPostTask.ResponseCallback() {
            @Override
            public void onResult(String result, String statusCode) {
                progressDialog.dismiss();
                Log.d("PasswordRecoveryActivit", "result : " + result);

                // A null result shows a generic error, and finish is not called, so the user stays
                // on this screen.
                if (result == null) {
                    DialogHelper.showMessage(context,
                            context.getString(R.string.common_error_title),
                            context.getString(R.string.common_error_msg));
                } else {
                    // Both start empty, so a response with none of the expected keys produces a
                    // dialog with a blank title and body.
                    String desc = "";
                    String title = "";
                    try {
                        JSONObject json = new JSONObject(result);
                        if (json.has("status")) {
                            title = json.getString("status");
                            // The title is the raw status text; only "ok" gets the fixed
                            // confirmation text as its description.
                            if (title.equals("ok")) desc = "Email sent. Please check your inbox.";
                        }

                        // An errors object takes precedence, so message is never read when errors
                        // exists. For example, {"status":"error","errors":{"email":["not found"]}}
                        // gives the title "error" and the description "not found".
                        if (json.has("errors")) {
                            JSONObject errors = json.getJSONObject("errors");
                            if (errors.has("email")) {
                                JSONArray errorArray = errors.getJSONArray("email");
                                if (errorArray.length() > 0) {
                                    desc = errorArray.getString(0);
                                }
                            }
                        } else if(json.has("message")) {
                            desc = json.getString("message");
                        }

                    } catch (JSONException e) {
                        // Malformed JSON is only printed; the dialog still shows whatever title
                        // and description were set before parsing failed.
                        e.printStackTrace();
                    }

                    AlertDialog.Builder builder = DialogHelper.createMessageDialog(
                            context,
                            title,
                            desc);

                    // Dismissing the result dialog closes the activity, whether it shows success
                    // or an error.
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            finish();
                        }
                    });
                    builder.show();
                }
            }
        };

        progressDialog.show();
        String url = "https://api.example/legacy/forgot_password";
        // The thread-pool executor lets this task run alongside other AsyncTasks instead of
        // queuing behind them on the serial default.
        new HttpPostTask(encodedQuery, responseCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url});
    }
}
