/*
 * Lists the contact items of one show, or of the whole application, and opens the item the user
 * taps. onCreateView finds the list view, and onResume later fills it: it reads a ShowDescriptor
 * from the fragment arguments, loads that show by its dest id, or loads the application record
 * when no descriptor was passed. It then builds a new adapter over that record's contact items. A
 * tap hands the item to its own contactSelected. If no installed app can handle the item, a
 * system-message broadcast is sent instead.
 */
package tv.wizzard.podcastapp.MainViews;

import android.content.ActivityNotFoundException;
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
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.ApplicationManager;
import tv.wizzard.podcastapp.Managers.ShowDescriptor;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;

public class ShowContactFragment extends MainFragment {

    private ListView mContactListView;
    private BaseContactElem mContactElem;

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

        // Kept in a field because onResume, which runs after onCreateView, sets the adapter and
        // click listener on it.
        mContactListView = (ListView) v.findViewById(R.id.mainListView);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle args = getArguments();
        // A missing descriptor means the screen shows the application-level contacts rather than a
        // show's.
        ShowDescriptor descriptor = (ShowDescriptor) args.getParcelable("tv.wizzard.podcastapp.fragment_user_object");
        if (descriptor != null){
            long showId = descriptor.getDestId();
            mContactElem = ShowManager.get().getShow(showId);
        }else{
            mContactElem = ApplicationManager.get().getApplication();
        }
        // The adapter is rebuilt on every resume, so the list shows the record as it is stored
        // each time the fragment returns to the front.
        ShowContactAdapter adapter = new ShowContactAdapter(getActivity(), mContactElem.getContactItems());
        mContactListView.setAdapter(adapter);
        mContactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ContactItem item = (ContactItem) adapterView.getItemAtPosition(i);

                try{
                    item.contactSelected(getActivity());
                }catch (ActivityNotFoundException anex) {
                    Bundle bun = new Bundle();
                    bun.putString("title", "Unable to open");
                    bun.putString("message", "No app found to handle " + item.getDescription());
                    LibsynBroadcast libsynBroadcast = new LibsynBroadcast(LibsynApp.getContext());
                    libsynBroadcast.sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", bun);
                }
            }
        });


    }


    /**
     * Passes 0 as the layout resource because getView is overridden and each ContactItem builds
     * its own row view.
     */
    private static class ShowContactAdapter extends ArrayAdapter<ContactItem> {

        private Context mContext;
        private LayoutInflater mLayoutInflater;
        private ArrayList<ContactItem> mContactItems;

        public ShowContactAdapter(Context context, ArrayList<ContactItem> contactItems) {
            super(context, 0, contactItems);
            mContext = context;
            mContactItems = contactItems;
            mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ContactItem c = mContactItems.get(position);
            if (c != null){
                // A new view is inflated for every row and convertView is never reused. When the
                // item is null, the incoming convertView is returned unchanged.
                convertView = c.inflateAndConfigureView(mLayoutInflater);
            }
            return convertView;
        }
    }

}
