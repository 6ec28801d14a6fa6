/*
 * Lists share targets for one show, or for the application, and starts the share the user taps.
 * onResume picks the record: a descriptor with a positive dest id selects that show. A missing
 * descriptor, or a dest id of 0 or less, selects the application record. The tapped ShareItem is
 * remembered in mLastSharedItem so that onStop can tell it the activity is stopping and then
 * forget it.
 */
package tv.wizzard.podcastapp.MainViews;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import tv.wizzard.podcastapp.DB.BaseContactElem;
import tv.wizzard.podcastapp.Managers.ApplicationManager;
import tv.wizzard.podcastapp.Managers.ShowDescriptor;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.R;

public class ShowShareFragment extends MainFragment {

    private ListView mShareListView;
    private BaseContactElem mContactElem;
    /**
     * Holds only the most recent tap. A second tap replaces the first before onStop runs.
     */
    private ShareItem mLastSharedItem;

    @Override
    protected void setSecondaryViews(){
        secondaryFragmentClass=null;
        secondaryActivityClass=null;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.listview_main;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        mShareListView = (ListView) v.findViewById(R.id.mainListView);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle args = getArguments();
        ShowDescriptor descriptor = (ShowDescriptor) args.getParcelable("tv.wizzard.podcastapp.fragment_user_object");
        // Starts at 0, so a missing descriptor falls into the application branch below.
        long showId = 0;
        if (descriptor != null){
            showId = descriptor.getDestId();
        }
        // For example, a dest id of 0 or -1 shows the application's share items, and 42 shows show
        // 42's.
        if (showId > 0){
            mContactElem = ShowManager.get().getShow(showId);
        }else{
            mContactElem = ApplicationManager.get().getApplication();
        }
        ShowShareAdapter adapter = new ShowShareAdapter(getActivity(), mContactElem.getShareItems());
        mShareListView.setAdapter(adapter);
        mShareListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                mLastSharedItem = (ShareItem) adapterView.getItemAtPosition(i);
                mLastSharedItem.shareSelected(getActivity());
            }
        });


    }

    @Override
    public void onStop() {
        super.onStop();
        // Only an item tapped since the last stop is notified. Clearing it stops a later onStop
        // from notifying it again.
        if (mLastSharedItem != null){
            mLastSharedItem.activityStopping();
            mLastSharedItem = null;
        }
    }

    /**
     * Rows come from each ShareItem's own inflateAndConfigureView, so the resource id given to the
     * superclass is 0.
     */
    private static class ShowShareAdapter extends ArrayAdapter<ShareItem> {

        private Context mContext;
        private LayoutInflater mLayoutInflater;
        private ArrayList<ShareItem> mShareItems;

        public ShowShareAdapter(Context context, ArrayList<ShareItem> shareItems) {
            super(context, 0, shareItems);
            mContext = context;
            mShareItems = shareItems;
            mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ShareItem c = mShareItems.get(position);
            if (c != null){
                // A fresh row view is inflated each time, and a null item leaves convertView as
                // passed.
                convertView = c.inflateAndConfigureView(mLayoutInflater);
            }
            return convertView;
        }

    }

}
