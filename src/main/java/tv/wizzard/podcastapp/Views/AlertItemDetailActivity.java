/*
 * Opens one alert from the alert list: the alert id comes as the list's element id.
 */
package tv.wizzard.podcastapp.Views;

import androidx.fragment.app.Fragment;

public class AlertItemDetailActivity extends SingleFragmentActivity {
    @Override
    protected Fragment createFragment() {
        Object id = getIntent().getSerializableExtra("tv.wizzard.podcastapp.list_element_id");
        if (!(id instanceof Number))
            return null;
        return AlertDetailFragmentFactory.newInstance(((Number) id).longValue());
    }
}
