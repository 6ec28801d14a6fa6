/*
 * Shows the episode row and opens an episode picker dialog when tapped. The row records the chosen
 * item and destination ids and reports them to the fragment through the shared callback. Which
 * picker opens depends on whether a catalog id resource is set: a single-show picker for the
 * configured destination, or a show-and-episode picker. The row ignores taps while an alarm is
 * pending.
 */
package tv.wizzard.podcastapp.Alarm;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.EpisodeSelectorFragment;
import tv.wizzard.podcastapp.Views.ShowEpisodeSelectorFragment;

class OptionAlarmItem extends AlarmItem implements EpisodeSelectorFragment.EpisodeSelectorListener {
    private String mTitle, mText;
    /**
     * mItemId 0 means the most recent episode. mDestId 0 means no show is chosen, which blocks
     * submitting.
     */
    private long mItemId, mDestId;
    private FragmentActivity mActivity;

    public long getDestId() {
        return mDestId;
    }

    @Override
    public void onEpisodeSelected(long item_id, long dest_id) {
        if (item_id > 0) {
            mText = ItemManager.get().getItem(item_id).getTitle();
        } else {
            if (Utils.empty(mActivity.getResources().getString(R.string.app_catalog_id)))
                mText = "Most Recent Episode";
            else
                mText = "Most Recent " + ShowManager.get().getShow(dest_id).getTitle() + " Episode";
        }

        // Any item id of 0 or less means the most recent episode, stored as 0. The single-show
        // picker reports no destination (-1) for it, so the row keeps its own.
        mItemId = (item_id > 0) ? item_id : 0;
        if (dest_id > 0)
            mDestId = dest_id;

        HashMap<String, Object> info = new HashMap<>();
        info.put("item_id", item_id);
        info.put("dest_id", dest_id);

        mCallback.onAlarmItemSelected(this, info, true);
    }

    public long getItemId() {
        return mItemId;
    }

    public OptionAlarmItem(String title, String text, FragmentActivity activity) {
        super(2); // option item type
        mTitle = title;
        mText = text;
        mActivity = activity;

        mDestId = 0;

        // The destination comes from the app_dest_id resource; a non-numeric value makes parseInt
        // throw NumberFormatException.
        if (!Utils.empty(mActivity.getResources().getString(R.string.app_dest_id)))
            mDestId = Integer.parseInt(mActivity.getResources().getString(R.string.app_dest_id));
    }

    @Override
    protected View inflateAndConfigureView(LayoutInflater layoutInflater, final boolean disable_click) {
        View view = layoutInflater.inflate(R.layout.alarm_option, null);

        TextView option_text = view.findViewById(R.id.alarmOptionText);
        option_text.setText(mTitle);

        TextView option_selection = view.findViewById(R.id.alarmOptionSelection);

        // A null label leaves whatever text the layout provides.
        if (mText != null)
            option_selection.setText(mText);

        // Set up click listener if callback exists
        if (mCallback != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // disable_click is fixed when the view is inflated, so the lock follows the
                    // alarm state from the last list refresh.
                    if (disable_click)
                        return;

                    if (Utils.empty(mActivity.getResources().getString(R.string.app_catalog_id))) {
                        EpisodeSelectorFragment episode_selector = EpisodeSelectorFragment.newInstance(mDestId, "Most Recent Episode");
                        episode_selector.selectorListener = OptionAlarmItem.this;
                        episode_selector.show(mActivity.getSupportFragmentManager(), "Dialog Fragment");
                    } else {
                        ShowEpisodeSelectorFragment episode_selector = new ShowEpisodeSelectorFragment();
                        episode_selector.selectorListener = OptionAlarmItem.this;
                        episode_selector.show(mActivity.getSupportFragmentManager(), "Dialog Fragment");
                    }
                }
            });
        }

        if (disable_click) {
            view.setBackgroundColor(LibsynApp.getContext().getResources().getColor(android.R.color.transparent));
            option_selection.setEnabled(false);
        }

        return view;
    }
}
