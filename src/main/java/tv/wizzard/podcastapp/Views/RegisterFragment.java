/*
 * Shows a sign-up form with email, password, password confirmation and a terms checkbox. On
 * tapping register it checks the inputs locally, then runs RegisterTask in the background to
 * register through MobileBackend. When the task finishes, the callback reports the outcome as a
 * system-message broadcast and, on success, sends the destination id from the arguments to the
 * backend. It then dismisses the working dialog that was shown under the tag "Dialog". Validation
 * always runs first, so no dialog or task is started for invalid input.
 */
package tv.wizzard.podcastapp.Views;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.MainViews.LibsynFragment;
import tv.wizzard.podcastapp.Network.MobileBackend;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Widgets.WebTextView;
import tv.wizzard.podcastapp.Widgets.WorkingDialogFragment;

public class RegisterFragment extends LibsynFragment {

    /**
     * Argument key: newInstance stores the destination id under it and onCreateView reads it back.
     */
    public static final String REGISTER_FRAGMENT_DESTID = "tv.wizzard.podcastapp.register_fragment_destid";

    /**
     * doInBackground performs the registration off the main thread, and onPostExecute runs on the
     * main thread to read the response and call the callback. The MobileBackend object itself is
     * the result, so onPostExecute can read both its response keys and the user object stored on
     * it.
     */
    private static class RegisterTask extends AsyncTask<String, Void, MobileBackend> {

        /**
         * success is true when the backend's "success" value is "1", and message is the backend's
         * "error" value.
         */
        public interface RegisterTaskCompleteCallback {
            void registerComplete(boolean success, String message);
        }

        /**
         * May be null; onPostExecute checks it before calling back.
         */
        private RegisterTaskCompleteCallback mTaskCompleteCallback;

        public RegisterTask(RegisterTaskCompleteCallback taskCompleteCallback) {
            mTaskCompleteCallback = taskCompleteCallback;
        }

        @Override
        protected MobileBackend doInBackground(String... logins) {
            // Expects exactly two values, email then password; any other count returns null
            // without contacting the backend.
            if (logins.length != 2) {
                return null;
            }

            String loginEmail = logins[0];
            String loginPswd = logins[1];

            MobileBackend mb = new MobileBackend();
            mb.doRegistration(loginEmail, loginPswd);
            // Stores the email on the backend object so onPostExecute can read it back on the main
            // thread.
            mb.setUserObject(loginEmail);

            return mb;
        }

        @Override
        protected void onPostExecute(MobileBackend mb) {
            // Only the exact string "1" counts as success; any other value, such as "true", is
            // treated as a failure.
            boolean success = mb.getStringForKey("success").equals("1");
            String email = (String)mb.getUserObject();
            // Hands the email to LoginFragment whether or not registration succeeded; the success
            // callback later reads it back through getLoginEmail.
            if (!Utils.empty(email)) {
                LoginFragment.updateLoginEmail(email);
            }
            if (mTaskCompleteCallback != null) {
                // The error text is passed in both cases; the callback uses it only on failure.
                String message = mb.getStringForKey("error");
                mTaskCompleteCallback.registerComplete(success, message);
            }
        }
    }

    private TextView mEmailTextView;
    private TextView mPasswordTextView;
    private TextView mPasswordConfirm;
    private CheckBox mConfirmTOS;

    /**
     * Returns null when destId is 0, so callers must handle a null fragment; for example, 42 gives
     * a fragment whose arguments hold 42.
     */
    public static Fragment newInstance(Long destId) {

        Bundle bundle = new Bundle();
        bundle.putLong(REGISTER_FRAGMENT_DESTID, destId);

        if (destId == 0) {
            return null;
        }
        RegisterFragment fragment = new RegisterFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // Keeps this fragment instance across configuration changes; the task callback calls this
        // fragment's getActivity and getFragmentManager when it completes.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.register, container, false);
        WebTextView wv = (WebTextView)v.findViewById(R.id.terms_description);
        // The terms text is set as HTML so that its link is rendered as a link.
        wv.setHTMLText("By clicking this box, I agree to the <a href=\"https://static.terms-host.example/p/assets/tos/tos-app.html\">MyLibsyn Terms and Conditions</a>");
        mEmailTextView = (TextView)v.findViewById(R.id.email);
        mPasswordTextView = (TextView)v.findViewById(R.id.password);
        mPasswordConfirm = (TextView)v.findViewById(R.id.passwordConfirm);
        mConfirmTOS = (CheckBox)v.findViewById(R.id.myibsyn_agree);

        Bundle b = getArguments();
        // Declared final so the click listener and task callback can capture it; it is sent to the
        // backend after a successful registration.
        final long destId = b.getLong(REGISTER_FRAGMENT_DESTID);

        Button bt = (Button)v.findViewById(R.id.register);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // fieldsValid broadcasts its own error message, so nothing more is done here when
                // it fails.
                if (fieldsValid()) {
                    final String email = mEmailTextView.getText().toString();
                    String password = mPasswordTextView.getText().toString();
                    FragmentManager fm = getFragmentManager();
                    WorkingDialogFragment f = new WorkingDialogFragment();
                    // The callback finds this dialog again by the tag "Dialog" in order to dismiss
                    // it, so both tags must match.
                    f.show(fm, "Dialog");
                    RegisterTask lt = new RegisterTask(new RegisterTask.RegisterTaskCompleteCallback() {
                        @Override
                        public void registerComplete(boolean success, String message) {
                            if (success) {
                                //  Send a message to the Libsyn backend of the registration
                                //
                                MobileBackend mb = new MobileBackend();
                                // Reads back the email that onPostExecute passed to LoginFragment
                                // just before calling this callback.
                                String loginEmail = LoginFragment.getLoginEmail();

                                // String concatenation turns the id into decimal text; for
                                // example, 42 becomes "42".
                                mb.sendRegistration(loginEmail, destId + "");

                                Bundle b = new Bundle();
                                LibsynBroadcast lb = new LibsynBroadcast(getActivity());
                                b.putString("title", "Registration Complete");
                                b.putString("message", "Please check " + email + " for registration email.");
                                // Only the success message auto-dismisses; the failure bundle
                                // carries no autoDismiss key.
                                b.putBoolean("autoDismiss", true);
                                lb.sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", b);
                            } else {
                                Bundle b = new Bundle();
                                LibsynBroadcast lb = new LibsynBroadcast(getActivity());
                                b.putString("title", "Invalid Registration");
                                b.putString("message", message);
                                lb.sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", b);
                            }
                            // Runs after either broadcast, so the working dialog is closed on both
                            // success and failure.
                            WorkingDialogFragment dialog = (WorkingDialogFragment)getFragmentManager().findFragmentByTag("Dialog");
                            if (dialog != null) {
                                dialog.getDialog().dismiss();
                            }
                        }
                    });
                    // Order must match doInBackground's indices: email at 0, password at 1.
                    lt.execute(new String[] { email, password });
                }
            }
        });

        return v;
    }

    /**
     * Checks every rule and collects each failure as its own newline-terminated line, instead of
     * stopping at the first one. It returns true only when no line was added. Otherwise it
     * broadcasts an "Error" system message through the application context and returns false.
     * Example: password "abc" with confirmation "abd" yields "Passwords do not match" and
     * "Password must be at least 6 characters".
     */
    private boolean fieldsValid() {

        String password = mPasswordTextView.getText().toString();
        String passwordConfirm = mPasswordConfirm.getText().toString();
        String email = mEmailTextView.getText().toString();

        String errorMessage = "";
        if (mEmailTextView.getText().toString().length() == 0) {
            errorMessage += "Email Address is blank\n";
        }
        if (!password.equals(passwordConfirm)) {
            errorMessage += "Passwords do not match\n";
        }
        // Counts characters, so "abcdef" passes and "abcde" fails.
        if (password.length() < 6) {
            errorMessage += "Password must be at least 6 characters\n";
        }
        if (StringHasCharacter(password, ' ')) {
            errorMessage += "Password cannot contain spaces\n";
        }
        if (StringHasCharacter(password, '\\')) {
            errorMessage += "Password cannot contain backslashes\n";
        }
        if (StringHasCharacter(password, '/')) {
            errorMessage += "Password cannot contain slashes\n";
        }
        if (!StringHasCharacter(email, '.') || !StringHasCharacter(email, '@')) {
            errorMessage += "Invalid email\n";
        }
        if (!mConfirmTOS.isChecked()) {
            errorMessage += "Terms of Service must be acknowledged\n";
        }
        if (Utils.empty(errorMessage)) {
            return true;
        }
        Bundle b = new Bundle();
        b.putString("title", "Error");
        b.putString("message", errorMessage);
        LibsynBroadcast lb = new LibsynBroadcast(LibsynApp.getContext());
        lb.sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", b);
        return false;
    }

    /**
     * True when ch occurs anywhere in str.
     */
    private boolean StringHasCharacter(String str, char ch) {
        return (str.indexOf(ch) != -1 ? true : false);
    }
}
