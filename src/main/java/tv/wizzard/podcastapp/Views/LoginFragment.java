/*
 * Runs premium sign-in for the podcast app and keeps the stored auth token, login time and
 * per-show authorization flags in step with the backend. The is_sso resource decides whether the
 * fragment shows a web single-sign-on page or an email/password form. Both paths, and the skip
 * button, hand their input to LoginTask, which calls MobileBackend on a worker thread and then
 * stores the token, the email and the authorized shows. Static helpers let other code test the
 * login, fetch the token, re-check subscriptions and log out. Every rewrite of show flags takes
 * loginLock and, when it is held, retries on a Handler after 100 ms.
 */
package tv.wizzard.podcastapp.Views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.DB.ShowDatabase;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.MainViews.LibsynFragment;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Network.BackendService;
import tv.wizzard.podcastapp.Network.MobileBackend;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Widgets.WorkingDialogFragment;

public class LoginFragment extends LibsynFragment {
  private static final String TAG = "LoginFragment";
  /**
   * Preference key holding the token; an empty string means logged out, as isLoggedIn and both
   * logout methods treat it.
   */
  public static final String authTokenPref = "premium_auth_token";
  private static final String authEmailPref = "premium_auth_email";
  /**
   * Key for the login time, stored in seconds since the epoch by updateLoginToken and compared
   * against the libsyn_login_timeout days in isLoggedIn.
   */
  private static final String authTime = "libsyn_auth_time";

  /**
   * Serializes rewrites of show authorization flags: both logout methods and
   * LoginTask.updateAuthorizedShows use tryLock and, on failure, repost themselves after 100 ms
   * rather than block the calling thread.
   */
  public static final ReentrantLock loginLock = new ReentrantLock();
  private WebView mWebView;
  private String mSSoUrl;
  /**
   * Shows whose update broadcast the form login waits for before closing the activity; filled by
   * createUpdateList and drained by showUpdated.
   */
  private ArrayList<Show> mShowsToRefresh = new ArrayList<>();
  /**
   * Snapshot of authorized shows taken by checkSubscriptions before its login task runs, then
   * reduced in the callback to the shows that lost authorization.
   */
  private static ArrayList<Show> sAuthorizedShows = new ArrayList<>();
  /**
   * True between onActivityCreated and onSaveInstanceState; the web client starts its loading
   * dialog only while this holds, so no dialog is started once the state has been saved.
   */
  private Boolean mFragmentActive = false;

  /**
   * Both receivers pass the broadcast's destId, or -1 when the extra is absent, to showUpdated; -1
   * leaves the pending list unchanged unless a show carries that id.
   */
  private BroadcastReceiver mOnDbUpdateCompleteNotification = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      long destId = intent.getLongExtra("destId", -1);
      showUpdated(destId);
    }
  };

  private BroadcastReceiver mOnPremiumUpdateCompleteNotification = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      long destId = intent.getLongExtra("destId", -1);
      showUpdated(destId);
    }
  };

  /**
   * Removes the first pending show with this destination id; the break right after the removal
   * ends the loop before the iterator can notice the change. When nothing is left pending and the
   * dialog stop call returns true, the activity closes. Example: pending {12, 40}; a broadcast for
   * 12 leaves {40} and nothing closes, a later one for 40 empties the list.
   */
  private void showUpdated(long destId) {
    for (Show show : mShowsToRefresh) {
      if (show.getDestId() == destId) {
        mShowsToRefresh.remove(show);
        break;
      }
    }
    if (mShowsToRefresh.isEmpty() && WorkingDialogFragment.stopWorkingFragment(this, "Dialog")) {
      getActivity().finish();
    }
  }

  /**
   * Collects the shows flagged as authorized, reading every show when app_dest_id is set and only
   * the user's own shows otherwise.
   */
  private static ArrayList<Show> buildAuthorizedShows() {
    ArrayList<Show> shows = new ArrayList<>();
    ShowDatabase.ShowCursor cursor = null;

    if (! Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_dest_id))) {
      cursor = ShowManager.get().getShows();
    }
    else {
      cursor = ShowManager.get().queryMyShows(null);
    }
    // Rewinds before the moveToNext loop so the first row is included; the cursor is closed once
    // all rows are read.
    cursor.moveToPosition(-1);
    while (cursor.moveToNext()) {
      Show show = cursor.getShow();
      if (show.isAuthorized())
        shows.add(show);
    }
    cursor.close();
    return shows;
  }

  /**
   * Re-validates a saved login in the background and compares authorized shows before and after.
   * Returns at once when premium is not installed or no token is live; isLoggedIn may itself log
   * out an expired session here.
   */
  public static void checkSubscriptions() {
    if (! ShowManager.get().premiumInstalled())
      return;

    if (!isLoggedIn())
      return;

    sAuthorizedShows = buildAuthorizedShows();

    // Runs LoginTask with only the third argument set, the stored token from getLoginToken(0), so
    // it takes the token path; destId 0 skips the per-show premium check.
    new LoginTask(new LoginTask.LoginTaskCompleteCallback() {
      @Override
      public void loginComplete(LOGIN_STATUS status) {
        if (status == LOGIN_STATUS.LOGIN_SUCCESS) {
          ArrayList<Show> shows = buildAuthorizedShows();
          // A changed count means the set of authorized shows moved, so the backend service is
          // asked to refresh the shows.
          if (sAuthorizedShows.size() != shows.size()) {
            Intent intent = new Intent(LibsynApp.getContext(), BackendService.class);
            intent.putExtra("tv.wizzard.podcastapp.refresh", true);
            LibsynApp.getContext().startService(intent);
          }
          // Strips from the old snapshot every show still authorized, matched by show id; what
          // remains lost authorization. Example: before {A, B, C}, after {A, C}: the sizes differ
          // so a refresh starts, and B is left.
          for (Show s: shows) {
            for (Show t: sAuthorizedShows) {
              if (s.getShowId() == t.getShowId()) {
                sAuthorizedShows.remove(t);
                break;
              }
            }
          }
          // Only the first expired show is reported, as a system message broadcast after 5 seconds
          // on a Handler bound to the calling thread's looper.
          if (sAuthorizedShows.size() > 0) {
            final Show expiredShow = sAuthorizedShows.get(0);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                Bundle msg = new Bundle();
                msg.putString("title", "Expired Subscription");
                msg.putString("message", "The subscription to \"" + expiredShow.getTitle() + "\" seems to have expired.  Please go to https://my.libsyn.com to re-subscribe.");
                LibsynBroadcast libsynBroadcast = new LibsynBroadcast(LibsynApp.getContext());
                libsynBroadcast.sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", msg);
              }
            }, 5000);
          }
        }
      }
    }).execute(null, null, getLoginToken(0));
  }


  /**
   * Results passed to LoginTaskCompleteCallback: LOGIN_ERROR when the backend reports no success,
   * LOGIN_SUBSCRIPTION_DENIED when a private app's subscription check fails.
   */
  public enum LOGIN_STATUS {
    LOGIN_ERROR,
    LOGIN_SUCCESS,
    LOGIN_SUBSCRIPTION_DENIED,
  }


  /**
   * Treats the user as logged in whenever a non-empty token is stored, after first expiring it:
   * with a timeout of at least one day, a login older than that many days triggers logout and
   * returns false. A timeout below 1 disables expiry.
   */
  public static Boolean isLoggedIn() {
    long loginTs = Utils.readLongPreference(authTime);
    long ttl = Utils.readLongPreference("libsyn_login_timeout");
    String tokenString = Utils.readStringPreference(authTokenPref);

    if (!Utils.empty(tokenString) && ttl >= 1) {
      long now = System.currentTimeMillis()/1000l;
      // The timeout is in days and the timestamp in seconds; for ttl 30 the limit is 30 * 86400 =
      // 2,592,000 seconds, so a login 2,600,000 seconds old is logged out.
      if (now - loginTs > (ttl * 60 * 60 * 24)) {
        logout();
        return false;
      }
    }

    if (! Utils.empty(tokenString))
      return true;
    else
      return false;
  }

  /**
   * Returns the stored token, or an empty string when logged out. For a destination id above 0 it
   * also returns empty when that show exists and its archives state is not premium; an unknown
   * show still gets the token.
   */
  public static String getLoginToken(long destId) {
    if (isLoggedIn()) {
      if (destId > 0) {
        Show show = ShowManager.get().getShow(destId);
        if (show != null && (show.getArchivesState() == null || !show.getArchivesState().equals("premium")))
          return "";
      }
      return Utils.readStringPreference(authTokenPref);
    }
    else
      return "";
  }

  public static String getLoginEmail() {
    return Utils.readStringPreference(authEmailPref);
  }

  /**
   * Clears the token and marks every show unauthorized through the given database, then broadcasts
   * DB_ITEM_UPDATED so views reload. If loginLock is busy the whole call is retried after 100 ms,
   * which needs the caller's thread to have a Looper for new Handler().
   */
  public static void logout(final SQLiteDatabase db) {
    if (loginLock.tryLock()) {
      try {

        // The token is cleared before the show flags are rewritten, so isLoggedIn already reports
        // false while the loop runs.
        Utils.saveStringPreference("", authTokenPref);
        ShowDatabase.ShowCursor cursor = ShowManager.get().getShows(db);
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
          Show show = cursor.getShow();
          show.setIsAuthorized(false);
          ShowManager.get().updateShow(db, show);
        }
        cursor.close();

        new LibsynBroadcast(LibsynApp.getContext()).sendBroadcast("tv.wizzard.podcastapp.DB_ITEM_UPDATED", null);
      } finally {
        loginLock.unlock();
      }
    }
    else {
      Handler handler = new Handler();
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          logout(db);
        }
      }, 100);
    }

  }

  /**
   * Same steps as logout(SQLiteDatabase) but through ShowManager's default database; isLoggedIn
   * calls this when a session expires.
   */
  public static void logout() {
    if (loginLock.tryLock()) {
      try {
        Utils.saveStringPreference("", authTokenPref);
        ShowDatabase.ShowCursor cursor = ShowManager.get().getShows();
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
          Show show = cursor.getShow();
          show.setIsAuthorized(false);
          ShowManager.get().updateShow(show);
        }
        cursor.close();

        new LibsynBroadcast(LibsynApp.getContext()).sendBroadcast("tv.wizzard.podcastapp.DB_ITEM_UPDATED", null);
      } finally {
        loginLock.unlock();
      }
    }
    else {
      Handler handler = new Handler();
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          logout();
        }
      }, 100);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Retaining the instance keeps the receivers registered below alive across configuration
    // changes, paired with the unregister calls in onDestroy.
    setRetainInstance(true);

    // Registered on the application context with the private permission, so only senders holding
    // LibsynBroadcast.PRIVATE_PERMISSION reach showUpdated.
    IntentFilter intentFilter = new IntentFilter("tv.wizzard.podcastapp.DB_UPDATE_COMPLETE");
    LibsynApp.getContext().registerReceiver(mOnDbUpdateCompleteNotification, intentFilter, LibsynBroadcast.PRIVATE_PERMISSION, null);

    intentFilter = new IntentFilter("tv.wizzard.podcastapp.DB_PREMIUM_UPDATED");
    LibsynApp.getContext().registerReceiver(mOnPremiumUpdateCompleteNotification, intentFilter, LibsynBroadcast.PRIVATE_PERMISSION, null);

  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    LibsynApp.getContext().unregisterReceiver(mOnDbUpdateCompleteNotification);
    LibsynApp.getContext().unregisterReceiver(mOnPremiumUpdateCompleteNotification);
  }

  /**
   * Removes all WebView cookies and flushes the change to storage so each SSO page load starts
   * without an earlier session.
   */
  public void clearCookies() {
    Log.d(TAG, "Using clearCookies code for API >=" + String.valueOf(Build.VERSION_CODES.LOLLIPOP));
    CookieManager.getInstance().removeAllCookies(null);
    CookieManager.getInstance().flush();
  }

  /**
   * Runs LoginTask with either email and password or an SSO token and reacts on the main thread.
   * Success starts a show refresh and sets RESULT_OK; the activity closes at once only when no
   * shows are pending, otherwise showUpdated closes it. Failure broadcasts a message, stops the
   * dialog and, in SSO mode, reloads the login page. Either way the catalog shows are told to
   * reload.
   */
  private void doMyLibsynLogin(String email, String password, String sso) {
    new LoginTask(new LoginTask.LoginTaskCompleteCallback() {
      @Override
      public void loginComplete(LOGIN_STATUS status) {

        if (status == LOGIN_STATUS.LOGIN_SUCCESS) {
          // Trigger a refresh of the shows.
          Intent intent = new Intent(getActivity(), BackendService.class);
          intent.putExtra("tv.wizzard.podcastapp.refresh", true);
          getActivity().startService(intent);
          getActivity().setResult(Activity.RESULT_OK, null);
          // mShowsToRefresh is empty in SSO mode, since only the form's login button fills it, so
          // an SSO success always finishes here.
          if (mShowsToRefresh.size() == 0)
            getActivity().finish();
        } else {
          Bundle msg = new Bundle();
          LibsynBroadcast libsynBroadcast = new LibsynBroadcast(getActivity());
          if (status == LOGIN_STATUS.LOGIN_ERROR) {
            msg.putString("title", "Invalid Login");
            msg.putString("message", "Your email and/or password is incorrect.  Please try again or reset your password.");
            libsynBroadcast.sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", msg);
          }
          else if (status == LOGIN_STATUS.LOGIN_SUBSCRIPTION_DENIED) {
            msg.putString("title", "Access Denied");
            msg.putString("message", "Account does not have sufficient privileges.");
            libsynBroadcast.sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", msg);
          }
          WorkingDialogFragment.stopWorkingFragment(LoginFragment.this, "Dialog");
          // In SSO mode the page is loaded again after clearing cookies, so the user can retry
          // without leaving the screen.
          if (LibsynApp.getContext().getResources().getString(R.string.is_sso).equals("1")) {
            retry();
          }
        }
        new LibsynBroadcast(getActivity()).sendBroadcast("tv.wizzard.podcastapp.RELOAD_CATALOG_SHOWS");
      }
    }).execute(email, password, sso);
  }
  /**
   * Shows a working dialog under this tag unless one is already attached, so repeated calls leave
   * a single dialog.
   */
  private void startWorkingFragment(String id) {
    FragmentManager fm = getFragmentManager();
    WorkingDialogFragment workingDialog = (WorkingDialogFragment)fm.findFragmentByTag(id);
    if (workingDialog == null) {
      workingDialog = new WorkingDialogFragment();
      workingDialog.show(fm, id);
    }
  }

  /**
   * Dismisses the dialog found under the tag; when none is found nothing happens.
   */
  private void stopWorkingFragment(String id) {
    WorkingDialogFragment workingDialog = (WorkingDialogFragment)getFragmentManager().findFragmentByTag(id);
    if (workingDialog != null)
      workingDialog.getDialog().dismiss();
  }

  /**
   * Alert whose only button, Retry, clears cookies and reloads the SSO page through retry(); it is
   * raised only from the web client, where mWebView is set.
   */
  private void retryError(String title, String message) {
    new AlertDialog.Builder(getActivity())
        .setTitle(title)
        .setMessage(message)
        .setNegativeButton("Retry", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            retry();
          }
        })
        .show();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    mFragmentActive = true;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    mFragmentActive = false;
  }

  /**
   * Builds one of two screens. With is_sso set to 1 it returns a full-screen WebView on the SSO
   * page; otherwise it inflates the email/password form and wires its buttons from the is_private,
   * app_catalog_id and private_has_public_access resources.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v;
    if (LibsynApp.getContext().getResources().getString(R.string.is_sso).equals("1")) {
      mWebView = new WebView(getActivity());

      /*
       * Clear cookies before using a webview.
      */
      clearCookies();

      mWebView.setLayoutParams(new ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
      ));
      // The client drives the SsoLoad dialog: it opens on page start, closes on finish or error,
      // and errors offer a retry through retryError.
      mWebView.setWebViewClient(new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
          super.onPageStarted(view, url, favicon);
          if (mFragmentActive)
            WorkingDialogFragment.startWorkingFragment(LoginFragment.this, "SsoLoad");
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
          // Only main-frame errors are reported, so a failing image or script inside the page is
          // ignored; status 403 gets its own denied message.
          if (request.isForMainFrame()) {
            WorkingDialogFragment.stopWorkingFragment(LoginFragment.this, "SsoLoad");

            Toast ok = Toast.makeText(view.getContext(), "HTTP error " + errorResponse.getStatusCode(), Toast.LENGTH_LONG);
            ok.show();
            if (errorResponse.getStatusCode() == 403) {
              retryError("Access Denied", "User does not have access");
            }
            else {
              retryError("Login Error", "Error logging in");
            }
          }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
          super.onPageFinished(view, url);
          WorkingDialogFragment.stopWorkingFragment(LoginFragment.this, "SsoLoad");
          // A URL with an auth_token segment marks finished sign-in; the token is the segment
          // after it.
          if (url.contains("/auth_token/")) {
            Log.i(TAG, "Sign in complete");

            // The token is the path segment following "auth_token".
            String sso = null;
            // Walks the URL as a path from the last segment upward, keeping the segment read on
            // the previous pass in sso. Example: for .../auth_token/abc the first pass reads abc
            // and stores it; the next reads auth_token and logs in with abc.
            File f = new File(url);
            while (true) {
              String name = f.getName();
              if (name.equals("auth_token") && !Utils.empty(sso))
                doMyLibsynLogin(null, null, sso);

              f = f.getParentFile();
              // Stops once the current node has no parent above it; sso is only updated after this
              // check.
              if (f.getParentFile() == null)
                break;
              sso = name;
            }
          }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
          super.onReceivedError(view, errorCode, description, failingUrl);
          WorkingDialogFragment.stopWorkingFragment(LoginFragment.this, "SsoLoad");
          retryError("Connect Error", "Error navigating to login page");
        }

        // Returning false lets the WebView follow each navigation itself, so the auth_token URL
        // arrives in onPageFinished.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
          return false;
        }
      });
      // JavaScript is enabled so the login page's scripts can run.
      WebSettings webSettings = mWebView.getSettings();
      webSettings.setJavaScriptEnabled(true);

      // Apps without a catalog id log in against their show id, catalog apps against their network
      // id.
      if (Utils.empty(getResources().getString(R.string.app_catalog_id)) )
        mSSoUrl = getResources().getString(R.string.libsyn_mylibsyn_base_url) + "auth/login/show_id/" + getResources().getString(R.string.app_show_id) + "/app_login/1";
      else
         mSSoUrl = getResources().getString(R.string.libsyn_mylibsyn_base_url) + "auth/login/network_id/" + getResources().getString(R.string.app_network_id) + "/app_login/1";

        mWebView.loadUrl(mSSoUrl);
      // loadUrl returns before the page loads; onPageStarted opens the dialog again once loading
      // begins.
      WorkingDialogFragment.stopWorkingFragment(LoginFragment.this, "SsoLoad");

      // If there is a public content option...start the private/public selector.
      if (LibsynApp.getContext().getResources().getString(R.string.private_has_public_access).equals("1")) {
        // With public access allowed, the selector is started for result with SSO_SELECT_REQUEST
        // through the host activity, so the result goes to the activity, not this fragment.
        Intent intent = new Intent(getActivity(), SSOPrivatePublicSelectorActivity.class);
        getActivity().startActivityForResult(intent, SSO_SELECT_REQUEST);
      }
      return mWebView;
    }
    else {
      v = inflater.inflate(R.layout.login, container, false);

      Button needHelp = (Button) v.findViewById(R.id.needHelp);
      // Destination id from newInstance; it feeds the help link and decides whether registration
      // is offered, where 0 hides it.
      final long destId = getArguments().getLong(LOGIN_FRAGMENT_DESTID);
      final EditText emailView = (EditText) v.findViewById(R.id.email);
      final EditText passwordView = (EditText) v.findViewById(R.id.password);

      // Fill from stored email.
      String email = Utils.readStringPreference(authEmailPref);
      if (! Utils.empty(email)) {
        emailView.setText(email);
      }

      // A private show outside a catalog gets no help link; a private catalog
      // app gets a reset password link.
      if (LibsynApp.getContext().getResources().getString(R.string.is_private).equals("1") && Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_catalog_id))) {
        needHelp.setVisibility(View.GONE);
      }
      else {
        // Same test as in the click handler: private catalog apps get the reset-password target,
        // all others the show help page for destId.
        if (LibsynApp.getContext().getResources().getString(R.string.is_private).equals("1") && !Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_catalog_id)))
          needHelp.setText("Reset Password");
        needHelp.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            if (LibsynApp.getContext().getResources().getString(R.string.is_private).equals("1") && !Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_catalog_id))) {
              String catalogId = LibsynApp.getContext().getResources().getString(R.string.app_catalog_id);
              Intent intent = new Intent(getActivity(), WebViewActivity.class);
              intent.setData(Uri.parse(getResources().getString(R.string.libsyn_mylibsyn_base_url) + "password/reset/catalog_id/" + catalogId));
              getActivity().startActivity(intent);
            }
            else {
              Intent intent = new Intent(getActivity(), WebViewActivity.class);
              intent.setData(Uri.parse(getResources().getString(R.string.libsyn_mylibsyn_base_url) + "show/help/did/" + destId));
              getActivity().startActivity(intent);
            }
          }
        });
      }


      Button skipLogin = (Button) v.findViewById(R.id.skiplogin);

      // The skip button is made visible and wired only when public access is allowed; otherwise it
      // keeps the layout's visibility.
      if (LibsynApp.getContext().getResources().getString(R.string.private_has_public_access).equals("1")) {
        skipLogin.setVisibility(View.VISIBLE);
        skipLogin.setOnClickListener(new View.OnClickListener() {
          public void onClick(View view) {
            doSkipLogin();
          }
        });
      }

      Button login = (Button) v.findViewById(R.id.login);
      login.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          // The pending list is built before the login starts so the update broadcasts that follow
          // a successful login can be matched in showUpdated.
          createUpdateList();
          String emailTxt = emailView.getText().toString();
          String passwordTxt = passwordView.getText().toString();

          WorkingDialogFragment.startWorkingFragment(LoginFragment.this, "Dialog");
          doMyLibsynLogin(emailTxt, passwordTxt, null);
        }
      });

      Button register = (Button) v.findViewById(R.id.register);
      // Registration is offered only for public apps with a non-zero destination id when
      // isADMAvailable returns false; the register screen replaces this one.
      if (!LibsynApp.getContext().getResources().getString(R.string.is_private).equals("1") && destId != 0 && !LibsynApp.isADMAvailable()) {
        register.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Intent intent = new Intent(getActivity(), RegisterActivity.class);
            long destId = getArguments().getLong(LOGIN_FRAGMENT_DESTID);
            intent.putExtra(RegisterActivity.DEST_ID, "" + destId);
            getActivity().startActivity(intent);
            getActivity().finish();
          }
        });
      } else
        register.setVisibility(View.GONE);

      return v;
    }
  }

  /**
   * Continues without credentials: LoginTask gets three nulls, stores the token free and reports
   * success, and the callback ignores the status and runs the same refresh and close steps as a
   * successful login.
   */
  public void doSkipLogin() {
    WorkingDialogFragment.startWorkingFragment(LoginFragment.this, "Dialog");

    new LoginTask(new LoginTask.LoginTaskCompleteCallback() {
      @Override
      public void loginComplete(LOGIN_STATUS status) {
        // Trigger a refresh of the shows.
        Intent intent = new Intent(getActivity(), BackendService.class);
        intent.putExtra("tv.wizzard.podcastapp.refresh", true);
        getActivity().startService(intent);
        getActivity().setResult(Activity.RESULT_OK, null);
        if (mShowsToRefresh.size() == 0)
          getActivity().finish();
        new LibsynBroadcast(getActivity()).sendBroadcast("tv.wizzard.podcastapp.RELOAD_CATALOG_SHOWS");
      }
    }).execute(null, null, null);
  }

  /**
   * Reached only in SSO mode; mWebView is null on the form path.
   */
  private void retry() {
    clearCookies();
    mWebView.loadUrl(mSSoUrl);
    WorkingDialogFragment.startWorkingFragment(LoginFragment.this, "SsoLoad");
  }

  /**
   * Fills mShowsToRefresh with the shows a login is expected to update: only the app's own show
   * when app_dest_id is set, else every row of queryMyShows. Long.valueOf requires app_dest_id to
   * be numeric.
   */
  private void createUpdateList() {
    Boolean refreshMySubscriptions = Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_dest_id));
    mShowsToRefresh.clear();

    if (!refreshMySubscriptions) {
      Show show = ShowManager.get().getShow(Long.valueOf(getResources().getString(R.string.app_dest_id)));
      mShowsToRefresh.add(show);
    }
    else {
      ShowDatabase.ShowCursor cursor = ShowManager.get().queryMyShows("");
      cursor.moveToPosition(-1);

      while (cursor.moveToNext()) {
        Show s = cursor.getShow();
        mShowsToRefresh.add(s);
      }
      cursor.close();
    }
  }

  public static final String LOGIN_FRAGMENT_DESTID = "tv.wizzard.podcastapp.login_fragment_destid";

  /**
   * Stores the destination id in the arguments, where onCreateView reads it on the form path.
   */
  public static Fragment newInstance(long destId) {
    Bundle args = new Bundle();
    args.putLong(LOGIN_FRAGMENT_DESTID, destId);
    Fragment loginFragment = new LoginFragment();
    loginFragment.setArguments(args);
    return loginFragment;
  }

  /**
   * Performs the backend login on a worker thread and applies its result on the main thread. The
   * three string parameters are email, password and SSO token in that order.
   */
  private static class LoginTask extends AsyncTask<String, Void, MobileBackend> {

    public static interface LoginTaskCompleteCallback {
      public void loginComplete(LOGIN_STATUS status);
    }

    /**
     * Records the attempt time in seconds under LibsynLastLogin as soon as the task is built.
     */
    public LoginTask(LoginTaskCompleteCallback taskCompleteCallback) {
      // Stamp with last login attempt.
      Utils.saveLongPreference(System.currentTimeMillis()/1000l, "LibsynLastLogin");
      mTaskCompleteCallback = taskCompleteCallback;
    }

    @Override
    protected MobileBackend doInBackground(String... data) {
      if (data.length != 3)
        return null;
      String email = data[0];
      String password = data[1];
      String sso = data[2];

      // The user object carries the mode to onPostExecute: the email for form logins, null for
      // token logins and the literal free when no credentials were given.
      MobileBackend mobileBackend = new MobileBackend();
      if (email != null && password != null) {
        mobileBackend.doLogin(email, password, null);
        mobileBackend.setUserObject(email);
      }
      else if (sso != null) {
        mobileBackend.doLogin(null, null, sso);
        mobileBackend.setUserObject(null);
      }
      else
        mobileBackend.setUserObject("free");
      return mobileBackend;
    }

    @Override
    protected void onPostExecute(MobileBackend mobileBackend) {
      // Starts from LOGIN_ERROR, which stands unless the backend reports success or the user is
      // free.
      LOGIN_STATUS status = LOGIN_STATUS.LOGIN_ERROR;
      String auth_token = null;

      // Reference comparison with the free literal stored by doInBackground, which marks the
      // no-credentials path.
      Boolean free = ((Object)mobileBackend.getUserObject() == "free");
      if (free) {
        status = LOGIN_STATUS.LOGIN_SUCCESS;
        auth_token = "free";
        // Clear the stored lists of valid shows.
        Utils.saveStringSetPreference(new HashSet<String>(), "LibsynValidShows");
        Utils.saveStringSetPreference(new HashSet<String>(), "LibsynValidShowIds");

        // User object was used by login, clear now.
        mobileBackend.setUserObject("");
      }
      else {
        // Any reply whose success key is not the string 1 is a failure and leaves the token null.
        boolean success = mobileBackend.getStringForKey("success").equals("1");
        if (success) {
          auth_token = mobileBackend.getStringForKey("auth_token");
          // Authorized shows are rewritten from dest_ids, or a retry is scheduled if the lock is
          // busy, before the subscription check, so the flags change even when access ends up
          // denied.
          updateAuthorizedShows(mobileBackend.getObjectForKey("dest_ids"), mobileBackend.getObjectForKey("debug"));

          boolean validSubscription = true;
          // Private apps need a matching subscription: a single-show app needs its app_dest_id
          // among the dest_ids keys, a catalog app needs any entry. Example: keys {"12"} pass for
          // app_dest_id 12 and fail for 40.
          if (LibsynApp.getContext().getResources().getString(R.string.is_private).equals("1")) {
              Object apps = mobileBackend.getObjectForKey("dest_ids");
              if (Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_catalog_id))) {
                if (apps instanceof Map && ((Map) apps).containsKey(LibsynApp.getContext().getResources().getString(R.string.app_dest_id)))
                  validSubscription = true;
                else
                  validSubscription = false;
              } else {
                if (!(apps instanceof Map) || ((Map) apps).size() <= 0)
                  validSubscription = false;
              }
          }

          if (validSubscription)
            status = LOGIN_STATUS.LOGIN_SUCCESS;
          else
            status = LOGIN_STATUS.LOGIN_SUBSCRIPTION_DENIED;
        }
        else {
          auth_token = null;
        }
      }

      // Only a successful login stores the token and login time; a failure leaves any earlier
      // token in place.
      if (status == LOGIN_STATUS.LOGIN_SUCCESS) {
        updateLoginToken(auth_token, null);
      }

      // Save the email if one was used.
      String email = (String) mobileBackend.getUserObject();
      // The email is saved whenever the user object holds one, including failed form logins; the
      // free path emptied it first.
      if (!Utils.empty(email)) {
        updateLoginEmail(email);
      }

      // Callbacks run on the main thread here, after the stored state has been updated.
      if (mTaskCompleteCallback != null)
        mTaskCompleteCallback.loginComplete(status);
    }

    /**
     * Rebuilds every show's authorization flag from the dest_ids map under loginLock, retrying
     * after 100 ms if the lock is held; a value that is not a map changes nothing. Every show is
     * first cleared, or set when the debug flag is true, then the show for each map key is
     * authorized, and each grant is announced with DB_PREMIUM_UPDATED.
     */
    private void updateAuthorizedShows(final Object dest_ids_obj, final Object isDebugObj) {

      if (loginLock.tryLock()) {
        try {
          if (dest_ids_obj instanceof Map) {
            Map dest_ids = (Map) dest_ids_obj;
            ShowDatabase.ShowCursor cursor = ShowManager.get().getShows();
            cursor.moveToPosition(-1);

            while (cursor.moveToNext()) {
              Show show = (Show) cursor.getShow();
              if (isDebugObj instanceof Boolean && ((Boolean) isDebugObj).booleanValue()) {
                show.setIsAuthorized(true);
                LibsynBroadcast libsynBroadcast = new LibsynBroadcast(LibsynApp.getContext());
                Bundle msg = new Bundle();
                msg.putLong("destId", show.getDestId());
                libsynBroadcast.sendBroadcast("tv.wizzard.podcastapp.DB_PREMIUM_UPDATED", msg);
              } else
                show.setIsAuthorized(false);
              ShowManager.get().updateShow(show);
            }
            cursor.close();

            // Keys must be numeric strings for Integer.parseInt; keys with no stored show are
            // skipped.
            for (Map.Entry entry : (Set<Map.Entry>) dest_ids.entrySet()) {
              Show show = (Show) ShowManager.get().getShow(Integer.parseInt((String) entry.getKey()));
              if (show != null) {
                show.setIsAuthorized(true);
                ShowManager.get().updateShow(show);
                LibsynBroadcast libsynBroadcast = new LibsynBroadcast(LibsynApp.getContext());
                Bundle msg = new Bundle();
                msg.putLong("destId", show.getDestId());
                libsynBroadcast.sendBroadcast("tv.wizzard.podcastapp.DB_PREMIUM_UPDATED", msg);
              }
            }
            // Keys and values are saved as two string sets, replacing the earlier ones; the free
            // path empties both.
            Set<String> s = new HashSet<String>();
            Set<String> ids = new HashSet<String>();
            for (Map.Entry<String, String> entry : ((Set<Map.Entry<String, String>>) dest_ids.entrySet())) {
              s.add((String) entry.getKey());
              ids.add((String) entry.getValue());
            }
            Utils.saveStringSetPreference(s, "LibsynValidShows");
            Utils.saveStringSetPreference(ids, "LibsynValidShowIds");
            // A single DB_ITEM_UPDATED after all writes lets views reload once.
            new LibsynBroadcast(LibsynApp.getContext()).sendBroadcast("tv.wizzard.podcastapp.DB_ITEM_UPDATED", null);
          }
        } finally {
          loginLock.unlock();
        }
      }
      else {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            updateAuthorizedShows(dest_ids_obj, isDebugObj);
          }
        }, 100);
      }
    }

    private LoginTaskCompleteCallback mTaskCompleteCallback;
  }

  /**
   * Saves the token together with the current time in seconds, which starts the expiry window
   * checked by isLoggedIn; a non-null show is also marked authorized.
   */
  public static void updateLoginToken(String authToken, Show show) {
    Utils.saveStringPreference(authToken, authTokenPref);
    Utils.saveLongPreference(System.currentTimeMillis()/1000l, authTime);
    if (show != null)
      show.setIsAuthorized(true);
  }

  /**
   * Request code for the public/private selector started from onCreateView.
   */
  static final int SSO_SELECT_REQUEST = 1;

  public static void updateLoginEmail(String email) {
    Utils.saveStringPreference(email, authEmailPref);
  }
}
