/*
 * Lists the extras attached to one show and opens the one the user taps. onCreateView finds the
 * list view, and onResume later reads the show's dest id from the ShowDescriptor in the fragment
 * arguments. It loads that show and binds a new adapter over its extras. Unlike the contact and
 * share screens, there is no application-level fallback, so a descriptor is required. A tap calls
 * the extra's own extraSelected, and an ActivityNotFoundException becomes a system-message
 * broadcast.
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

import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.ShowDescriptor;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;

public class ShowExtrasFragment extends MainFragment {

    private ListView mExtrasListView;
    private Show mShow;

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

        // Stored so that onResume can attach the adapter and the listener each time the fragment
        // becomes visible.
        mExtrasListView = (ListView) v.findViewById(R.id.mainListView);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle args = getArguments();
        ShowDescriptor descriptor = (ShowDescriptor) args.getParcelable("tv.wizzard.podcastapp.fragment_user_object");
        long showId = descriptor.getDestId();
        // The show is read again on each resume, so changes to its extras show up the next time
        // the screen returns.
        mShow = ShowManager.get().getShow(showId);
        ShowExtrasAdapter adapter = new ShowExtrasAdapter(getActivity(), mShow.getExtras());
        mExtrasListView.setAdapter(adapter);
        mExtrasListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Extra extra = (Extra) adapterView.getItemAtPosition(i);

                try{
                    extra.extraSelected(getActivity());
                } catch (ActivityNotFoundException anex) {
                    Bundle bun = new Bundle();
                    bun.putString("title", "Unable to open");
                    bun.putString("message", "No app found to handle " + extra.getDescription());
                    LibsynBroadcast libsynBroadcast = new LibsynBroadcast(LibsynApp.getContext());
                    libsynBroadcast.sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", bun);

                }
            }
        });


    }


    /**
     * The layout id 0 is never used for inflation, because getView delegates row creation to each
     * Extra.
     */
    private static class ShowExtrasAdapter extends ArrayAdapter<Extra> {
        private Context mContext;
        private LayoutInflater mLayoutInflater;
        private ArrayList<Extra> mExtras;

        public ShowExtrasAdapter(Context context, ArrayList<Extra> extras) {
            super(context, 0, extras);
            mContext = context;
            mExtras = extras;
            mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Extra extra = mExtras.get(position);
            if (extra != null){
                // Each row is inflated fresh from the Extra, without recycling convertView.
                convertView = extra.inflateAndConfigureView(mLayoutInflater);
            }
            return convertView;
        }
    }

}
