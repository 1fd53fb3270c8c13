/*
 * Collects sign-up details (password twice, full name, email, contact and an optional e-library
 * choice) and sends them to LoginHelper.registerNewUser. onCreate sets the layout, forces light
 * mode, gets the analytics instance and then wires the toolbar and fields. A submit can come from
 * the toolbar's submit item or from the send key on the contact field, and both call submitSignUp.
 * The listener given to the helper shows and hides a progress dialog. On success it logs a sign-up
 * event and shows a success message; on failure it puts the message on the matching field, or logs
 * a failure event and shows a dialog.
 */
package com.bramelia.android.login.Activities;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.bramelia.android.R;
import com.bramelia.android.login.Models.Account;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.login.helper.LoginHelper;
import app.util.DialogHelper;

public class NewUserActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate before any view is wired, because the registration listener uses it to
     * log both success and failure events.
     */
    FirebaseAnalytics analytics;

    protected EditText passwordField;
    protected EditText passwordConfirmField;
    protected EditText fullNameField;
    protected EditText emailField;
    protected EditText contactField;
    private Spinner elibSpinner;
    /**
     * Holds the text of the last item the spinner reported as selected, including the hint text at
     * position 0, and is null until the first selection callback.
     */
    private String selectedElib;

    /**
     * Builds the e-library spinner from a two-entry list whose first entry serves as a hint rather
     * than a real choice.
     */
    protected void setupElibSpinner() {
        elibSpinner = findViewById(R.id.elib_spinner);
        String[] elibs = {
          "Choose ELibrary(Optional)",
          "Perpustakaan Negara Malaysia"
        };
        // Copied into an ArrayList so the adapter gets a resizable list; the list returned by
        // Arrays.asList alone has a fixed size.
        List<String> elibList = new ArrayList<>(Arrays.asList(elibs));
        ArrayAdapter<String> elibAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, elibList) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                // The hint row is drawn light gray. Every other row is set back to black
                // explicitly because dropdown views are recycled and could keep the gray from the
                // hint row.
                if(position == 0){
                    // Set the hint text color gray
                    tv.setTextColor(Color.LTGRAY);
                }
                else {
                    tv.setTextColor(Color.BLACK);
                }
                return view;
            }
        };
        // The same item layout is used for the closed spinner and for each dropdown row.
        elibAdapter.setDropDownViewResource(R.layout.spinner_item);
        elibSpinner.setAdapter(elibAdapter);
        elibSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the row's text: choosing position 1 stores the second string, while
                // position 0 stores the hint text itself rather than null.
                selectedElib = (String) parent.getItemAtPosition(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Must run after setContentView, since each findViewById reads from the inflated layout; it
     * also sets up the spinner.
     */
    protected void bindViews() {

        passwordField = findViewById(R.id.login_newuser_edittext_password);
        passwordConfirmField = findViewById(R.id.login_newuser_edittext_password_confirm);
        fullNameField = findViewById(R.id.login_newuser_edittext_fullname);
        emailField = findViewById(R.id.login_newuser_edittext_email);
        contactField = findViewById(R.id.login_newuser_edittext_contact);
        // Labels the keyboard's action key with the sign-up button text, so the last field can
        // submit the form directly.
        contactField.setImeActionLabel(
                getString(R.string.login_button_signup_text),
                EditorInfo.IME_ACTION_SEND);
        contactField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the send action submits and reports the event as handled; any other action
                // returns false, so the system's default handling still applies.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    submitSignUp();
                    handled = true;
                }
                return handled;
            }
        });
        setupElibSpinner();
    }

    protected void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getTitle());
        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The menu's submit item calls submitSignUp; any other item returns false so it is not
        // treated as consumed.
        toolbar.inflateMenu(R.menu.login_newuser_menu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.login_newuser_submit) {
                    submitSignUp();
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Clears errors on all five fields first, so only errors from this attempt are shown. The text
     * is read untrimmed and passed in the order password, confirmation, email, full name, contact,
     * which differs from the order it is read.
     */
    protected void submitSignUp() {
        passwordField.setError(null);
        passwordConfirmField.setError(null);
        fullNameField.setError(null);
        emailField.setError(null);
        contactField.setError(null);

        String password = passwordField.getText().toString();
        String passwordConfirm = passwordConfirmField.getText().toString();
        String fullName = fullNameField.getText().toString();
        String email = emailField.getText().toString();
        String contact = contactField.getText().toString();

        LoginHelper.registerNewUser(this, new LoginHelper.LoginListener() {
            // Created in showProgress and dismissed in hideProgress, so the helper has to call
            // showProgress before hideProgress.
            private Dialog progressDialog;

            @Override
            public void showProgress() {
                progressDialog = DialogHelper.createProgressDialog(
                        NewUserActivity.this,
                        NewUserActivity.this.getString(R.string.login_authenticate_loading)
                );
                progressDialog.show();
            }

            @Override
            public void hideProgress() {
                progressDialog.dismiss();
            }

            @Override
            public void showUser(Account account, String message) {
                // track analytic
                Bundle bundle = new Bundle();
                // Records the sign-up method as "username" in the standard SIGN_UP event.
                bundle.putString(FirebaseAnalytics.Param.METHOD, "username");
                analytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);

                // Shows the server's message under the common success title through the helper's
                // show-and-exit dialog.
                DialogHelper.showMessageAndExit(NewUserActivity.this,
                        getString(R.string.common_success),
                        message);
            }

            @Override
            public void showError(int errorCode, String message) {
                // error codes: 2 password, 4 email, 5 full name, 6 contact
                if (errorCode == 2) {
                    // setError shows the message on the field, and requestFocus moves the cursor
                    // there so that entry is corrected first.
                    passwordField.setError(message);
                    passwordField.requestFocus();
                }
                else if (errorCode == 4) {
                    emailField.setError(message);
                    emailField.requestFocus();
                }
                else if (errorCode == 5) {
                    fullNameField.setError(message);
                    fullNameField.requestFocus();
                }
                else if (errorCode == 6) {
                    contactField.setError(message);
                    contactField.requestFocus();
                }
                else {
                    // track error analytic
                    Bundle bundle = new Bundle();
                    // Reached for any code other than 2, 4, 5 or 6, such as 3. The message is
                    // stored under the key msg in a custom failed_sign_up event and then shown in
                    // a dialog, with no field focused.
                    bundle.putString("msg", message);
                    analytics.logEvent("failed_sign_up", bundle);

                    DialogHelper.showMessage(NewUserActivity.this,
                            getString(R.string.common_unsuccess),
                            message);
                }
            }

        }, password, passwordConfirm, email, fullName, contact);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_newuser);
        // The default night mode applies to every AppCompat activity in the process, not just this
        // screen.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        // initialize analytics
        analytics = FirebaseAnalytics.getInstance(this);

        // Both run after setContentView and after analytics is assigned, because they look up
        // views and install listeners that use analytics.
        setupToolbar();
        bindViews();
    }

}
