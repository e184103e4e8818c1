/*
 * Signs a user in from a domain, user name and password form. attemptLogin checks that each field
 * is filled, then starts AbraLoginTask. Off the main thread, the task loads the domain's
 * configuration, checks the credentials against its base URL and, on success, saves the
 * configuration, the credentials and the last form values to Preferences. While the task runs, the
 * form is disabled and the orientation locked; onPostExecute undoes both, then either offers a
 * retry or opens MainActivity, sets up background sync and closes this screen. A non-null
 * mAbraLoginTask is what keeps a second attempt from starting.
 */
package eu.galrezo.bi.mobile;

import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.snackbar.Snackbar;

import eu.galrezo.bi.mobile.model.Configuration;
import eu.galrezo.bi.mobile.sync.HttpRequests;
import eu.galrezo.bi.mobile.sync.SyncWorker;

import java.io.IOException;

import okhttp3.HttpUrl;

/**
 * A login screen that offers login via domain/username/password.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Input text filed for user domain.
     */
    private EditText mDomainView;

    /**
     * Input text filed for user name (login).
     */
    private EditText mUserView;

    /**
     * Input text filed for user password.
     */
    private EditText mPasswordView;

    /**
     * Log in button.
     */
    private View mLoginButton;

    /**
     * Progress bar.
     */
    private View mProgressView;

    /**
     * Form with all inputs.
     */
    private View mLoginFormView;

    /**
     * Abra log in task.
     */
    private AbraLoginTask mAbraLoginTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mLoginFormView = findViewById(R.id.login_form);

        mDomainView = findViewById(R.id.domain);
        // The domain and user fields start with the values saved after the last successful login.
        mDomainView.setText(Preferences.getFormLastDomain(this));

        mUserView = findViewById(R.id.user);
        mUserView.setText(Preferences.getFormLastUserName(this));

        mPasswordView = findViewById(R.id.password);
        // A password input type sets a monospace font, so the font comes after it.
        mPasswordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mPasswordView.setTypeface(ResourcesCompat.getFont(this, R.font.gotham));
        mPasswordView.setTransformationMethod(new PasswordTransformationMethod());
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // IME_NULL covers the enter key of a hardware keyboard, as well as the Done action
                // of the soft keyboard.
                if (id == EditorInfo.IME_NULL || id == EditorInfo.IME_ACTION_DONE) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        mLoginButton = findViewById(R.id.button_sign_in);
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        mProgressView = findViewById(R.id.login_progress);
    }

    /**
     * Creates a new async task.
     */
    private void attemptLogin() {

        // A login is already in progress; the task clears this field in onPostExecute or
        // onCancelled.
        if (mAbraLoginTask != null) {
            return;
        }

        // Reset errors.
        mDomainView.setError(null);
        mUserView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time.
        String domain = mDomainView.getText().toString();
        String user = mUserView.getText().toString();
        String password = mPasswordView.getText().toString();

        // The checks run from the bottom field up, so focusView ends on the topmost empty field:
        // with user and password both empty, focus goes to the user field.
        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
            cancel = true;
        }

        if (TextUtils.isEmpty(user)) {
            mUserView.setError(getString(R.string.error_field_required));
            focusView = mUserView;
            cancel = true;
        }

        if (TextUtils.isEmpty(domain)) {
            mDomainView.setError(getString(R.string.error_field_required));
            focusView = mDomainView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            showProgress(true);
            // The field is set before execute, so a second tap is already blocked while the task
            // starts.
            mAbraLoginTask = new AbraLoginTask(domain, user, password);
            mAbraLoginTask.execute((Void) null);
        }
    }

    /**
     * Shows the progress UI and disables the login form.
     */
    private void showProgress(final boolean show) {
        // Called with false from both onPostExecute and onCancelled, so the form is usable again
        // however the task ends.
        mDomainView.setEnabled(!show);
        mUserView.setEnabled(!show);
        mPasswordView.setEnabled(!show);
        mLoginButton.setEnabled(!show);
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Represents an asynchronous login task used to authenticate
     * the user.
     */
    public class AbraLoginTask extends AsyncTask<Void, Void, Boolean> {

        private final String mDomain;
        private final String mUser;
        private final String mPassword;
        private String mErrorMessage;
        /**
         * Orientation requested before the task began, restored in onPostExecute.
         */
        private int mOrientation;

        AbraLoginTask(String domain, String user, String password) {
            mDomain = domain;
            mUser = user;
            mPassword = password;
        }

        @Override
        protected void onPreExecute() {
            mOrientation = getRequestedOrientation();
            // A rotation would recreate the activity while this task still points at the old one.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Attempt retrieve instance configuration.
            if (!Utils.isOnline(LoginActivity.this)) {
                // Each early return sets mErrorMessage, which onPostExecute shows instead of the
                // generic failure text.
                mErrorMessage = getString(R.string.error_no_internet);
                return false;
            }
            Configuration configuration = null;
            try {
                configuration = HttpRequests.loadConfiguration(mDomain);
            } catch (IOException e) {
                // An I/O error leaves configuration null, so it ends in the same configuration
                // error as a null result.
                e.printStackTrace();
            }
            if (configuration == null) {
                mErrorMessage = getString(R.string.error_configuration);
                return false;
            }

            // Check base url.
            HttpUrl baseUrl = HttpUrl.parse(configuration.baseUrl);
            // HttpUrl.parse gives null for a string that is not a well-formed http or https URL.
            if (baseUrl == null) {
                mErrorMessage = getString(R.string.error_configuration_base_url);
                return false;
            }

            // Attempt get credentials.
            boolean isLoginSuccess = false;
            try {
                // An I/O failure is told apart from rejected credentials: only the I/O failure
                // sets an error message.
                isLoginSuccess = HttpRequests.checkCredentials(baseUrl, configuration.userPrefix, mUser, mPassword);
            } catch (IOException e) {
                e.printStackTrace();
                mErrorMessage = getString(R.string.error_request_credentials);
                return false;
            }

            if (isLoginSuccess) {
                // Save preferences.
                Preferences.setConfiguration(LoginActivity.this, configuration);
                // Everything is saved on the background thread before returning, so the data is
                // stored before MainActivity starts.
                Preferences.setCredentials(LoginActivity.this, mDomain, configuration.userPrefix, mUser, mPassword);

                Preferences.setFormLastDomain(LoginActivity.this, mDomain);
                Preferences.setFormLastUserName(LoginActivity.this, mUser);

                return true;
            }
            // Rejected credentials return false with no message, so the user sees the generic
            // login-failed text.
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            setRequestedOrientation(mOrientation);
            // Cleared before anything else, so the retry action can start a new task.
            mAbraLoginTask = null;
            showProgress(false);

            if (!success) {
                String error = TextUtils.isEmpty(mErrorMessage) ? getString(R.string.message_login_failed) : mErrorMessage;
                // The snackbar stays until dismissed, and its retry action reads the current form
                // values again.
                Snackbar.make(mLoginFormView, error, Snackbar.LENGTH_INDEFINITE).setAction(R.string.button_retry, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        attemptLogin();
                    }
                }).show();
            } else {
                MainActivity.start(LoginActivity.this, true);

                // Configure background worker.
                SyncWorker.setPeriodicSync(getApplicationContext());
                // The application context is passed to the sync calls, since this activity
                // finishes right after them.
                SyncWorker.run(getApplicationContext());
                // Kill current activity.
                finish();
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task never reaches onPostExecute, so the field and the form are reset
            // here too.
            mAbraLoginTask = null;
            showProgress(false);
        }
    }
}
