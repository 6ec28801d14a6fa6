/*
 * Robolectric tests that start the app on synced content and check three paths: tapping rows of
 * the Alerts page, a push message with the tap on its notification, and a new push token.
 * Activities the app starts are read back from the shadow application and then built with
 * Robolectric, so the tests can inspect the fragment each one shows. The helpers openedAlert and
 * tap read the started-activity queue in order, so each test clears that queue before the click or
 * send that fills it.
 */
package tv.wizzard.podcastapp;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.GetEndpointAttributesRequest;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import tv.wizzard.podcastapp.Firebase.LibsynMessageService;
import tv.wizzard.podcastapp.MainViews.AlertListMainFragment;
import tv.wizzard.podcastapp.MainViews.MainActivity;
import tv.wizzard.podcastapp.Managers.AlertsDescriptor;
import tv.wizzard.podcastapp.Managers.MainMenuManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.AlertItemDetailActivity;
import tv.wizzard.podcastapp.Views.ItemDetailFragment;
import tv.wizzard.podcastapp.Views.ItemPagerActivity;
import tv.wizzard.podcastapp.Views.WebViewActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The show's alerts: the Alerts page, push messages and the push registration. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    /**
     * Set by each test before it calls openedAlert or tap, which read this application's shadow.
     */
    private Application mApp;

    @Test
    public void alertsPageListsNewestFirstAndOpensEpisodeOrPage() throws Exception {
        MainActivity activity = AppStart.startSynced();
        mApp = RuntimeEnvironment.getApplication();
        Fragment page = AppStart.openPage(activity, MainMenuManager.get().getPageForDescriptor(new AlertsDescriptor()));
        assertTrue(page instanceof AlertListMainFragment);
        ListView list = page.getView().findViewById(R.id.elemList);
        // Waits for at most 100 steps until the sync's three alerts are listed, so the count check
        // does not race the loading.
        for (int i = 0; i < 100 && list.getCount() < 3; i++) AppHarness.run(50);

        assertEquals(3, list.getCount());
        // The titles must come back in this order, so the rows' order is checked along with their
        // text.
        String[] titles = {"New episode: Thank you, listeners", "Our listener survey is open", "Welcome to the app"};
        for (int i = 0; i < 3; i++) {
            TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.alertTitle);
            assertEquals(titles[i], title.getText().toString());
        }

        // Drops activities started before the first click, so openedAlert sees only the one that
        // click starts.
        shadowOf(mApp).clearNextStartedActivities();
        // The first alert names an episode: its detail page shows that episode.
        list.performItemClick(null, 0, 0);
        Fragment detail = openedAlert();
        assertTrue(detail instanceof ItemDetailFragment);
        assertEquals(100130, ((ItemDetailFragment) detail).getItemId());

        // The second has only a link: the web page opens.
        list.performItemClick(null, 1, 1);
        detail = openedAlert();
        assertEquals("http://localhost:8380/troubleshooting/", detail.getArguments().get("tv.wizzard.podcastapp.webview_uri").toString());

        // The third has neither, and opens nothing.
        list.performItemClick(null, 2, 2);
        // openedAlert has taken each earlier start, so an empty queue here means the third click
        // started nothing.
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    /**
     * Takes the next started activity, checks that it is AlertItemDetailActivity, builds it from
     * the same intent and returns the fragment in its container.
     */
    private Fragment openedAlert() {
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(AlertItemDetailActivity.class.getName(), intent.getComponent().getClassName());
        AlertItemDetailActivity detail = Robolectric.buildActivity(AlertItemDetailActivity.class, intent).setup().get();
        return detail.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    @Test
    public void pushMessageNotifiesAndItsTapOpensTheEpisodeOrPage() throws Exception {
        AppStart.startSynced();
        mApp = RuntimeEnvironment.getApplication();
        // setupService returns a created service, so its message callbacks can be called directly.
        LibsynMessageService service = Robolectric.setupService(LibsynMessageService.class);
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);

        service.onMessageReceived(message("item_id", "100130"));
        List<Intent> tap = tap(manager, "New episode");
        // A message with an item id starts two activities: MainActivity first, then the episode's
        // pager.
        assertEquals(MainActivity.class.getName(), tap.get(0).getComponent().getClassName());
        assertEquals(ItemPagerActivity.class.getName(), tap.get(1).getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap.get(0)).setup().get();
        AppHarness.run(100);
        int alerts = MainMenuManager.get().getPageForDescriptor(new AlertsDescriptor());
        // The tapped MainActivity shows the Alerts page, whose fragment is tagged with its page
        // index.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(Integer.toString(alerts)).isVisible());
        ItemPagerActivity pager = Robolectric.buildActivity(ItemPagerActivity.class, tap.get(1)).setup().get();
        AppHarness.run(100);
        assertEquals(100130, pager.getIntent().getLongExtra(ItemDetailFragment.LIST_ELEMENT_ID, 0));
        boolean shown = false;
        // Passes only if a visible fragment in the pager shows item 100130.
        for (Fragment f : pager.getSupportFragmentManager().getFragments())
            shown |= f instanceof ItemDetailFragment && f.isVisible() && ((ItemDetailFragment) f).getItemId() == 100130;
        assertTrue("the episode's page shows", shown);

        service.onMessageReceived(message("url", "http://localhost:8380/about/1001/"));
        // Both messages so far carry the body "New episode", so tap must take the later
        // notification.
        tap = tap(manager, "New episode");
        assertEquals(WebViewActivity.class.getName(), tap.get(1).getComponent().getClassName());
        assertEquals("http://localhost:8380/about/1001/", tap.get(1).getDataString());

        // A message with neither opens the Alerts page.
        Bundle plain = new Bundle();
        plain.putString("title", "The Stand-in Show");
        plain.putString("body", "Welcome");
        service.onMessageReceived(new RemoteMessage(plain));
        tap = tap(manager, "Welcome");
        // A message with neither key starts only MainActivity, with the Alerts page descriptor.
        assertEquals(1, tap.size());
        assertTrue(tap.get(0).getParcelableExtra("pageDescriptor") instanceof AlertsDescriptor);
    }

    /**
     * Builds a data message whose body is "New episode", plus one routing key; tap finds its
     * notification by that body.
     */
    private static RemoteMessage message(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString("title", "The Stand-in Show");
        bundle.putString("body", "New episode");
        bundle.putString(key, value);
        return new RemoteMessage(bundle);
    }

    /** The intents that a tap on the newest notification with the text starts, in their order. */
    private List<Intent> tap(NotificationManager manager, String text) throws Exception {
        Notification found = null;
        // Keeps the last match, so when several notifications share the text the later one in the
        // list is taken.
        for (Notification n : shadowOf(manager).getAllNotifications())
            if (text.equals(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())) found = n;
        assertNotNull("notification posted", found);
        // Clears earlier starts so the list holds only what this tap starts.
        shadowOf(mApp).clearNextStartedActivities();
        found.contentIntent.send();
        AppHarness.run(50);
        // Robolectric hands the started intents back newest first.
        List<Intent> started = new java.util.ArrayList<>();
        // Inserting each intent at index 0 reverses the newest-first queue, so index 0 is the
        // first activity started.
        for (Intent i; (i = shadowOf(mApp).getNextStartedActivity()) != null; ) started.add(0, i);
        return started;
    }

    @Test
    public void newTokenRegistersWithSnsAndSubscribesTheShowsTopic() throws Exception {
        AppStart.startSynced();
        LibsynMessageService service = Robolectric.setupService(LibsynMessageService.class);
        service.onNewToken("token-1");
        String subscription = null;
        // The registration runs in the background, so this polls up to 100 times for the
        // subscription stored on show 1001.
        for (int i = 0; i < 100 && Utils.empty(subscription); i++) {
            AppHarness.run(50);
            subscription = ShowManager.get().getShow(1001).getSNSSubscriptionArn();
        }

        // Looks up the saved endpoint through an SNS client to check that it holds the new token.
        String endpoint = Utils.readStringPreference("LibsynSNSEndpointArn");
        assertEquals("token-1", new AmazonSNSClient(null).getEndpointAttributes(
                new GetEndpointAttributesRequest().withEndpointArn(endpoint)).getAttributes().get("Token"));
        assertNotNull(subscription);
        // The ARN itself is the failure message, so a mismatch shows which topic was subscribed.
        assertTrue(subscription, subscription.contains(":mobilepush_5001:"));
    }
}
