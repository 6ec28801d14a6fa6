/*
 * Hosts the login screen as a single fragment and routes the result of a sub-activity started with
 * request code 1 back to it. createFragment reads the destination id from the launching intent and
 * hands it to LoginFragment. onActivityResult either tells that fragment to skip login or closes
 * the activity. onStart and onStop keep a shared boolean preference true only while the activity
 * is started.
 */
package tv.wizzard.podcastapp.Views;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

public class LoginActivity extends SingleFragmentActivity {
    /**
     * Intent extra key; the value is read as a string and parsed to a long in createFragment.
     */
    public static String DEST_ID = "tv.wizzard.podcastapp.login_destId";

    //============================================================
    // onActivityResult
    //============================================================
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for any other request code get only the superclass handling.
        if (requestCode == 1) {
            // If user clicked skip, then let the login fragment skip login
            if (resultCode == RESULT_OK) {
                // A result without data means skip was not clicked.
                boolean skipLogin = data != null && data.getBooleanExtra("skipClicked", false);

                if (skipLogin) {
                    FragmentManager fm = getSupportFragmentManager();
                    Fragment fragment = fm.findFragmentById(R.id.fragmentContainer);

                    // instanceof is false for a null or different fragment, so the skip is passed
                    // on only when a LoginFragment fills the container.
                    if (fragment instanceof LoginFragment)
                        ((LoginFragment)fragment).doSkipLogin();
                }
            }

            // If login was cancelled, then finish activity
            if (resultCode == RESULT_CANCELED) {
                finish();
                return;
            }
        }
    }

    //============================================================
    // createFragment
    //============================================================
    @Override
    protected Fragment createFragment(){
        // Get destination id
        String destId = getIntent().getStringExtra(LoginActivity.DEST_ID);

        // The extra must be a decimal number string: "42" gives destination 42, while Long.valueOf
        // throws NumberFormatException on other text. When Utils.empty reports the extra empty, 0
        // is passed instead.
        return LoginFragment.newInstance(!Utils.empty(destId)  ? Long.valueOf(destId) : 0);
    }

    //============================================================
    // onStart - called when activity starts
    //============================================================
    @Override
    protected void onStart (){
        super.onStart();

        Utils.saveBooleanPreference(true, "LoginActivityRunning");
    }

    //============================================================
    // onStop - called when activity stops
    //============================================================
    @Override
    protected void onStop () {
        super.onStop();

        Utils.saveBooleanPreference(false, "LoginActivityRunning");
    }
}
