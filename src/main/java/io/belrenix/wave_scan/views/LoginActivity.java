/*
 * Login screen that sends the entered username and password through ApiClient to the environment
 * set in AppPrefs, and on success opens MainActivity with the returned token. onCreate wires up
 * the views, fills in remembered credentials, and keeps the login button enabled only while both
 * fields contain text. A hidden staging button switches the environment on a long press. While a
 * request runs, the form is disabled; both callbacks re-enable it before going on or showing the
 * failure, and any later edit clears the failure display.
 */
package io.belrenix.wave_scan.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;

import io.belrenix.wave_scan.R;
import io.belrenix.wave_scan.VcpScannerApp;
import io.belrenix.wave_scan.api.ApiClient;
import io.belrenix.wave_scan.data.AppPrefs;
import io.belrenix.wave_scan.model.LoginResponse;

import java.util.Date;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends BaseActivity implements TextWatcher {
    public EditText usernameView;
    public EditText passwordView;
    public CheckBox rememberMeCheckBox;
    public Button loginButton;
    public Button stagingButton;
    public TextView loginFailedView;
    public ProgressBar loginProgress;

    /**
     * Set after a failed attempt. It controls the red borders and the error text until the user
     * edits a field.
     */
    private boolean loginFailed;


    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_login;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        loginFailedView = findViewById(R.id.login_error_view);
        usernameView = findViewById(R.id.username_edit_text);
        passwordView = findViewById(R.id.password_edit_text);
        rememberMeCheckBox = findViewById(R.id.remember_me_checkbox);
        loginButton = findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });
        loginProgress = findViewById(R.id.login_progress_bar);

        usernameView.addTextChangedListener(this);
        // The listeners are added before the fields are filled below, so restored credentials run
        // onTextChanged and enable the login button.
        passwordView.addTextChangedListener(this);

        // If the flag is set but either stored value is empty, both fields stay blank.
        rememberMeCheckBox.setChecked(VcpScannerApp.doesRememberMe());
        if (rememberMeCheckBox.isChecked()) {
            String username = VcpScannerApp.fetchUsername();
            String password = VcpScannerApp.fetchPassword();

            if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                usernameView.setText(username);
                passwordView.setText(password);
            }
        }

        stagingButton  = findViewById(R.id.staging_button);
        // A long press flips the stored flag, so the next login call goes to the other server.
        stagingButton.setOnLongClickListener(view -> {
            AppPrefs appPrefs = new AppPrefs(getApplicationContext());
            boolean isStaging = appPrefs.isStaging();
            appPrefs.setStaging(!isStaging);

            updateRedButton();
            return true;
        });

        updateRedButton();
    }

    private void updateRedButton(){
        AppPrefs appPrefs = new AppPrefs(getApplicationContext());
        // Alpha 0 only hides the button; it stays in the layout and still takes long presses, so
        // staging can be switched back off.
        stagingButton.setAlpha(appPrefs.isStaging()?1:0);
    }

    private void updateViews() {
        loginFailedView.setVisibility(loginFailed ? View.VISIBLE : View.INVISIBLE);

        usernameView.setBackgroundResource(loginFailed ? R.drawable.shape_red_border_round_corner : R.drawable.shape_grey_border_round_corner);
        // Same choice as the line above with the condition inverted, so both fields turn red after
        // a failure and grey otherwise.
        passwordView.setBackgroundResource(!loginFailed ? R.drawable.shape_grey_border_round_corner : R.drawable.shape_red_border_round_corner);
    }


    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Runs for edits to either field; for example, clearing the password disables the button.
        loginButton.setEnabled(usernameView.getText().length() > 0 && passwordView.getText().length() > 0);
        if (loginFailed) {
            loginFailed = false;
            updateViews();
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    public void login() {
        displayProgress();
        AppPrefs appPrefs = new AppPrefs(getApplicationContext());
        // A new client is built for every attempt, so a changed staging flag takes effect on the
        // next login.
        ApiClient.getInstance(appPrefs.isStaging()).login(
                usernameView.getText().toString(),
                passwordView.getText().toString(),
                new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        hideProgress();
                        try {
                            if (response.isSuccessful() && response.body() != null) {
                                // The JSON is parsed here rather than by Retrofit. Any exception
                                // while reading or parsing the body reaches the catch below and
                                // counts as a failure.
                                LoginResponse loginResponse = (new Gson()).fromJson(response.body().string(), LoginResponse.class);
                                userLoggedIn(loginResponse.getSecretTokenObj().getToken());
                            }

                            // Handles the unsuccessful and empty-body cases that the branch above
                            // skips.
                            if (!response.isSuccessful() || response.body() == null) {
                                onLoginFailure();
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                            onLoginFailure();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        hideProgress();
                        onLoginFailure();
                    }
                }
        );
    }

    private void userLoggedIn(String userToken) {
        // If checked, stores the credentials, token and login time for the next launch; if not,
        // erases any login stored earlier.
        if (rememberMeCheckBox.isChecked()) {
            VcpScannerApp.storeLoginData(
                    usernameView.getText().toString(),
                    passwordView.getText().toString(),
                    userToken,
                    (new Date()).getTime()
            );
        } else {
            VcpScannerApp.clearLoginData();
        }

        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        // Clears the task, so Back from MainActivity does not return to this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(MainActivity.USER_TOKEN, userToken);
        intent.putExtra(MainActivity.USERNAME, usernameView.getText().toString());
        startActivity(intent);
    }

    private void displayProgress() {
        usernameView.setAlpha(0.5f);
        usernameView.setEnabled(false);
        passwordView.setAlpha(0.5f);
        passwordView.setEnabled(false);
        // The button is made unclickable rather than disabled, so its enabled state stays under
        // the control of onTextChanged; the transparent text hides the label while the progress
        // bar is visible.
        loginButton.setClickable(false);

        loginButton.setBackgroundResource(R.drawable.shape_blue_round_corner);
        loginButton.setTextColor(Color.TRANSPARENT);

        loginProgress.setVisibility(View.VISIBLE);

        // Hide the keyboard if a view has focus
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Called first in both callbacks, so the form is usable again whether the login succeeded or
     * failed.
     */
    private void hideProgress() {
        usernameView.setAlpha(1);
        usernameView.setEnabled(true);
        passwordView.setAlpha(1);
        passwordView.setEnabled(true);
        loginProgress.setVisibility(View.GONE);
        loginButton.setTextColor(Color.WHITE);
        loginButton.setBackgroundResource(R.drawable.button_background);
        loginButton.setClickable(true);
    }

    /**
     * Only switches on the error display; the entered text stays in place to be corrected.
     */
    public void onLoginFailure() {
        loginFailed = true;
        updateViews();
    }
}
