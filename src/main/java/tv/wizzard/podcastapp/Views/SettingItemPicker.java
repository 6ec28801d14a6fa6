/*
 * A settings row that shows one entry from a fixed list of strings. Tapping it opens an
 * AlertDialog list, and the chosen index is stored in mLastSelected and shown in the row. The
 * class itself writes no preference; callers read the choice through getLastSelected.
 */
package tv.wizzard.podcastapp.Views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import tv.wizzard.podcastapp.R;

public class SettingItemPicker extends SettingItem implements MarkPlayedFragment.OnSelectedListener {

    /**
     * An index into mOptions; it must be in range, because inflating the row reads
     * mOptions[mLastSelected].
     */
    private int mLastSelected;
    private String mPickerTitle;
    private String[] mOptions;
    private TextView mSelection;

    public int getLastSelected() {
        return mLastSelected;
    }

    public SettingItemPicker(String title, String settingName, int defaultSelected, String[] stringOptions, String pickerTitle) {
        super(title, 6, settingName);

        // For example, 1 with options {"A","B"} shows "B" until the user picks again.
        mLastSelected = defaultSelected;
        mOptions = stringOptions;
        mPickerTitle = pickerTitle;
    }

    @Override
    public void onSelected(Context ctx) {

            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(mPickerTitle)
                    .setItems(mOptions, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the tapped position in mOptions, so it is always a valid
                            // index.
                            mLastSelected = which;
                            if (mSelection != null) {
                                mSelection.setText(mOptions[which]);
                            }
                        }
                    });

            AlertDialog dialog = builder.create();
            dialog.show();
    }

    @Override
    protected View inflateAndConfigureView(LayoutInflater inflater) {

        View v = inflater.inflate(R.layout.setting_picker, null);
        TextView tv = (TextView)v.findViewById(R.id.settingTextView);
        if (tv != null) {
            tv.setText(getTitle());
        }
        // Kept so the dialog listener can update the shown option after a pick.
        mSelection = (TextView)v.findViewById(R.id.settingTextViewSelection);
        if (mSelection != null) {
            mSelection.setText(mOptions[mLastSelected]);
        }

        return v;
    }
}
