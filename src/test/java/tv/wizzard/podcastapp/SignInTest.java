/*
 * Drives the app's premium sign-in, registration, sign-out and help flows under Robolectric and
 * checks what reaches the server and what stays locked. Two recorders capture the traffic. A
 * ResponseCache installed before each test logs every URL the Java HTTP client looks up. A shadow
 * of UrlEncodedFormEntity logs each form parameter list as a POST body is built. Every test starts
 * the synced app through AppStart, then drives screens with SettingsTest's click, follow and
 * waitFor helpers and reads the latest dialog's message; tearDown removes the JVM-wide cache so
 * later tests record nothing here.
 */
package tv.wizzard.podcastapp;

import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.mobeta.android.dslv.DragSortListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowLooper;

import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import tv.wizzard.podcastapp.DB.LibsynCursorAdapter;
import tv.wizzard.podcastapp.MainViews.MainActivity;
import tv.wizzard.podcastapp.MainViews.SettingsFragment;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Views.ItemPagerActivity;
import tv.wizzard.podcastapp.Views.LoginActivity;
import tv.wizzard.podcastapp.Views.LoginFragment;
import tv.wizzard.podcastapp.Views.RegisterActivity;
import tv.wizzard.podcastapp.Views.WebViewActivity;
import tv.wizzard.podcastapp.Widgets.WorkingDialogFragment;

import static org.junit.Assert.*;
import static tv.wizzard.podcastapp.SettingsTest.click;
import static tv.wizzard.podcastapp.SettingsTest.follow;
import static tv.wizzard.podcastapp.SettingsTest.waitFor;

/** Premium sign-in against the stand-in, which grants nobody anything, and what stays locked. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SignInTest.ShadowRecordedForm.class, instrumentedPackages = "org.apache.http.client.entity")
public class SignInTest {
    /**
     * Id of an episode in the synced show that these tests expect to stay locked without a
     * sign-in; it is checked through ItemManager and also used to find its row in the episode
     * list.
     */
    private static final long LOCKED = 100128;
    /** Every URL the app GETs: Java's HTTP client consults the response cache on each request. */
    private final List<Uri> mRequests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Set when a test starts the app; openSettings reads it, so startSynced or openLogin must run
     * before any settings lookup.
     */
    private MainActivity mMain;

    /** Every form the app POSTs, as its entity is built. */
    @Implements(UrlEncodedFormEntity.class)
    public static class ShadowRecordedForm {
        /**
         * Static because Robolectric keeps one shadow per entity, so per-instance state could not
         * be collected; setUp clears it so each test sees only its own forms, and the synchronized
         * list keeps appends from other threads intact.
         */
        static final List<String> sForms = Collections.synchronizedList(new ArrayList<>());
        /**
         * Robolectric injects the real entity under construction here, which the replaced
         * constructor then initialises.
         */
        @RealObject private UrlEncodedFormEntity mEntity;

        /**
         * Replaces the constructor that takes a parameter list: the list's text, such as
         * "[email=..., password=..., encrypted=true]", is recorded for verbatim comparison, then
         * the real constructor runs so the entity still carries its body; without that call the
         * POST would go out unbuilt.
         */
        @Implementation
        protected void __constructor__(List<? extends NameValuePair> parameters) {
            sForms.add(parameters.toString());
            Shadow.invokeConstructor(UrlEncodedFormEntity.class, mEntity, ClassParameter.from(List.class, parameters));
        }
    }

    @Before
    public void setUp() {
        ShadowRecordedForm.sForms.clear();
        // Setting a default cache makes HttpURLConnection call get for each request, which is how
        // every requested URL is seen without touching the network code.
        ResponseCache.setDefault(new ResponseCache() {
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                // Converted to an android Uri so tests can use getQueryParameter and getPath on
                // it.
                mRequests.add(Uri.parse(uri.toString()));
                // Null is a cache miss, so the request still goes to the server unchanged.
                return null;
            }

            @Override
            public CacheRequest put(URI uri, URLConnection connection) {
                // Null declines to store anything, so no later request is ever answered from this
                // cache.
                return null;
            }
        });
    }

    @After
    public void tearDown() {
        // The default cache is process-wide; leaving it set would keep recording into this test's
        // list during later tests.
        ResponseCache.setDefault(null);
    }

    @Test
    public void signInKeepsTheCredentialsOutOfTheUrlAndShowsTheRefusal() throws Exception {
        LoginActivity login = openLogin();
        ((EditText) login.findViewById(R.id.email)).setText("listener@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("secret word");
        login.findViewById(R.id.login).performClick();

        // The sign-in answer arrives after the click returns, so the check waits for the refusal
        // text instead of asserting at once.
        waitFor(() -> message().startsWith("Your email and/or password is incorrect."));
        // The email and password go in a POST body: no URL the app GETs carries them.
        assertEquals(List.of("[email=listener@example.com, password=" + md5("secret word") + ", encrypted=true]"), ShadowRecordedForm.sForms);
        // Each recorded GET is checked for both parameter names, so neither credential appears in
        // any query string.
        assertTrue(mRequests.stream().noneMatch(r -> r.getQueryParameter("email") != null || r.getQueryParameter("password") != null));
        // After a refusal the user is still signed out, no working dialog tagged "Dialog" remains,
        // the login screen stays open and the locked episode stays locked.
        assertFalse(LoginFragment.isLoggedIn());
        assertNull(login.getSupportFragmentManager().findFragmentByTag("Dialog"));
        assertFalse(login.isFinishing());
        assertTrue(ItemManager.get().getItem(LOCKED).locked());
    }

    @Test
    public void registerChecksItsFieldsThenShowsTheServersAnswer() throws Exception {
        LoginActivity login = openLogin();
        // Tapping register finishes the login screen and starts RegisterActivity, which follow
        // then builds.
        login.findViewById(R.id.register).performClick();
        assertTrue(login.isFinishing());
        RegisterActivity register = follow(login, RegisterActivity.class);

        ((EditText) register.findViewById(R.id.email)).setText("listener");
        ((EditText) register.findViewById(R.id.password)).setText("a b/");
        register.findViewById(R.id.register).performClick();
        // Email "listener", password "a b/", an empty confirmation and the unchecked terms box
        // fail every rule at once; the messages come in this order, each ending in a newline.
        assertEquals("Passwords do not match\nPassword must be at least 6 characters\nPassword cannot contain spaces\n"
                + "Password cannot contain slashes\nInvalid email\nTerms of Service must be acknowledged\n", message());
        // Validation failed, so nothing was posted.
        assertTrue(ShadowRecordedForm.sForms.isEmpty());

        ((EditText) register.findViewById(R.id.email)).setText("listener@example.com");
        ((EditText) register.findViewById(R.id.password)).setText("secret1");
        ((EditText) register.findViewById(R.id.passwordConfirm)).setText("secret1");
        ((CheckBox) register.findViewById(R.id.myibsyn_agree)).setChecked(true);
        register.findViewById(R.id.register).performClick();
        waitFor(() -> message().equals("Registration is not available on this stand-in server."));
        // A valid registration posts the same three fields as sign-in, with the password in its
        // digest form.
        assertEquals(List.of("[email=listener@example.com, password=" + md5("secret1") + ", encrypted=true]"), ShadowRecordedForm.sForms);
        assertTrue(mRequests.stream().noneMatch(r -> r.getQueryParameter("password") != null));
    }

    @Test
    public void signOutClearsTheToken() throws Exception {
        // A token that an earlier sign-in stored.
        LoginFragment.updateLoginToken("token-of-an-earlier-sign-in", null);
        // The token is stored before the app starts, so the first push-notifications request
        // already carries it as auth_token.
        mMain = AppStart.startSynced();
        assertEquals("token-of-an-earlier-sign-in", requests("/app/push-notifications/").get(0).getQueryParameter("auth_token"));
        ListView settings = openSettings();

        click(settings, "ACCOUNTS", "Premium Sign Out");
        assertFalse(LoginFragment.isLoggedIn());
        // The stored token for show 1001 becomes the empty string rather than being absent.
        assertEquals("", LoginFragment.getLoginToken(1001));
        assertNotNull(SettingsTest.row(settings, "ACCOUNTS", "Premium Sign In"));
        // A dialog stays up while sign-out is still being completed by the backend.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Cleared so that only requests made after sign-out are checked.
        mRequests.clear();
        AppHarness.runBackend();
        // Running the backend work dismisses the dialog and sends push-notifications again, this
        // time with no auth_token on any request.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(requests("/app/push-notifications/").isEmpty());
        assertTrue(mRequests.stream().noneMatch(r -> r.getQueryParameter("auth_token") != null));
    }

    @Test
    public void aLockedEpisodeStaysLocked() throws Exception {
        mMain = AppStart.startSynced();
        ListView list = mMain.findViewById(R.id.elemList);
        // List positions count header rows but the inner adapter's do not, so the header count is
        // added; with one header and the episode at adapter position 27, the row is 28.
        int position = list.getHeaderViewsCount() + ((LibsynCursorAdapter) ((DragSortListView) list).getInputAdapter()).getPositionWithLibsynId(LOCKED);
        View row = list.getAdapter().getView(position, null, list);
        // A locked row shows the premium button and hides download and favorite.
        assertEquals(View.VISIBLE, row.findViewById(R.id.premiumButton).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.downloadButton).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.favoriteButton).getVisibility());

        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        ItemPagerActivity pager = follow(mMain, ItemPagerActivity.class);
        waitFor(() -> pager.findViewById(R.id.playImageButton) != null);
        pager.findViewById(R.id.playImageButton).performClick();
        // Lets the play tap take effect; it opens LoginActivity for show 1001 rather than starting
        // playback.
        AppHarness.run(100);
        assertEquals("1001", follow(pager, LoginActivity.class).getIntent().getStringExtra(LoginActivity.DEST_ID));
        assertFalse(AppStart.player.isPlaying() || AppStart.player.isPreparing());
    }

    @Test
    public void needHelpOpensTheShowsHelpPageInTheAppsWebView() throws Exception {
        LoginActivity login = openLogin();
        login.findViewById(R.id.needHelp).performClick();
        WebViewActivity web = follow(login, WebViewActivity.class);
        WebView view = web.findViewById(R.id.webView);
        // The help page is built from the server address and the show's dest id.
        assertEquals("http://localhost:8380/my/show/help/did/1001", org.robolectric.Shadows.shadowOf(view).getLastLoadedUrl());
        // The PDF image stays hidden when the page is a web page.
        assertEquals(View.INVISIBLE, web.findViewById(R.id.pdfImage).getVisibility());
    }

    @Test
    public void aWorkingDialogStoppedRightAfterItStartsIsGone() throws Exception {
        LoginActivity login = openLogin();
        Fragment form = login.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        WorkingDialogFragment.startWorkingFragment(form, "SsoLoad");
        // Stopping reports true right after the start, before the main looper has run.
        assertTrue(WorkingDialogFragment.stopWorkingFragment(form, "SsoLoad"));
        // Idling runs any pending fragment transactions, so the check sees the final state after
        // both the start and the stop.
        ShadowLooper.idleMainLooper();
        assertNull(login.getSupportFragmentManager().findFragmentByTag("SsoLoad"));
    }

    // ---- the app, as the user drives it

    private ListView openSettings() throws Exception {
        // Finds the page index of the Settings fragment, opens that page and returns the list
        // inside its view.
        return AppStart.openPage(mMain, AppStart.position(page -> page instanceof SettingsFragment)).getView().findViewById(R.id.mainListView);
    }

    /** Starts the synced app and taps Premium Sign In on the Settings page. */
    private LoginActivity openLogin() throws Exception {
        mMain = AppStart.startSynced();
        click(openSettings(), "ACCOUNTS", "Premium Sign In");
        LoginActivity login = follow(mMain, LoginActivity.class);
        // Sign-in is opened for show 1001 as its destination.
        assertEquals("1001", login.getIntent().getStringExtra(LoginActivity.DEST_ID));
        return login;
    }

    private List<Uri> requests(String path) {
        // Streaming a synchronized list is not itself synchronized, so the lock keeps the cache
        // callback from adding while the filter iterates.
        synchronized (mRequests) {
            return mRequests.stream().filter(r -> path.equals(r.getPath())).collect(Collectors.toList());
        }
    }

    /** The message of the dialog shown last, or "" while it has none. */
    private static String message() {
        // Idling first lets any dialog the app has posted be shown before it is read.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as no dialog, so its old text is not returned.
        TextView text = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return text == null ? "" : text.getText().toString();
    }

    /** The form in which a password goes to the server: its MD5 digest, in Base64, marked {md5}. */
    private static String md5(String password) throws Exception {
        // Hashing the UTF-8 bytes keeps the digest independent of the JVM's default charset; the
        // padded standard Base64 text must match the app's encoding exactly for the recorded form
        // to compare equal.
        return "{md5}" + Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8)));
    }
}
