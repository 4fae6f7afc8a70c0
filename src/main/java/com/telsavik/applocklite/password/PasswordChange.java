package com.telsavik.applocklite.password;

import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.TextView;

import com.telsavik.applocklite.R;
import com.telsavik.applocklite.preference.StoredPreference;
import com.telsavik.applocklite.utils.Constants;
import com.telsavik.applocklite.utils.ToastMessage;

/**
 * The app's password screen. It sets the password while none is stored or when the menu asks for
 * a change, and otherwise checks it, both when the app is opened and, from LockerService, over a
 * locked app.
 */
public class PasswordChange extends AppCompatActivity {

    private StoredPreference storedPreference;
    private EditText passwordField;
    // True when LockerService opened this screen over a locked app.
    private boolean fromService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_change);
        storedPreference = new StoredPreference(this);
        passwordField = (EditText) findViewById(R.id.passwordField);
        fromService = getIntent().getBooleanExtra("LockerService", false);
        ((TextView) findViewById(R.id.passwordTitle)).setText(isSetMode() ? "Type a new password" : "Type your password");
    }

    /**
     * Set mode is a change asked for from the menu, or no password stored yet, because the stored
     * value still equals the default.
     */
    private boolean isSetMode() {
        // A change asked for from the menu never applies over a locked app.
        return (Constants.DEFAULT_CHANGE_PASSWORD && !fromService) || storedPreference.getPassword().equals(Constants.DEFAULT_PASSWORD);
    }

    // Bound to the OK button in the layout.
    public void submit(View view) {
        String password = passwordField.getText().toString();
        // An empty entry is never saved or compared, and the screen stays open.
        if (password.equals("")) {
            ToastMessage.show(this, "Please type a password");
        } else if (isSetMode()) {
            storedPreference.savePassword(password);
            // Cleared so the next time this screen opens it checks the password rather than
            // setting it.
            Constants.DEFAULT_CHANGE_PASSWORD = false;
            ToastMessage.show(this, "Password saved");
            finish();
        } else if (password.equals(storedPreference.getPassword())) {
            // Only a screen opened by the service clears the lock flags. Opened from the app, it
            // just closes.
            if (fromService) {
                Constants.APP_IS_LOCKED = false;
                Constants.FROM_SERVICE_PAGE = false;
            }
            finish();
        } else {
            ToastMessage.show(this, "Wrong password");
            // Each try starts from an empty field.
            passwordField.setText("");
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(Constants.SHREAD_PREF_VIBRATE, false)) {
                ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(Constants.VIBRATE_TIME);
            }
            // Fades the field in from fully transparent over BLINK_TIME to mark the failed try.
            AlphaAnimation blink = new AlphaAnimation(0.0f, 1.0f);
            blink.setDuration(Constants.BLINK_TIME);
            passwordField.startAnimation(blink);
        }
    }

    @Override
    public void onBackPressed() {
        if (Constants.DEFAULT_CHANGE_PASSWORD && !fromService) {
            // Leaving a password change returns to the list.
            Constants.DEFAULT_CHANGE_PASSWORD = false;
            super.onBackPressed();
            return;
        }
        // Without the right password nothing is revealed: go home, and ask again next time.
        Constants.DEFAULT_OPEN_HOME_PAGE = false;
        // Home is started in a new task, as usual for sending the user to the launcher.
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(home);
        finish();
    }
}
