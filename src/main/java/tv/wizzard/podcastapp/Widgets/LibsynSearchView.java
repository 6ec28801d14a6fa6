/*
 * Combines a search field and a segmented row of scope buttons, and passes typed queries and scope
 * choices on to the listeners set on this view. setShow works out which scopes a show offers by
 * calling boolean methods on the Show by name through reflection. When more than five scopes are
 * offered, it splits them into two pages joined by a "More ..." button. Button labels are
 * rewritten in place from the title arrays, so scopes are found by a button's label rather than by
 * a fixed position. setShow must run before setScopeAndSearchText, which picks the page holding
 * the wanted scope and checks it.
 */
package tv.wizzard.podcastapp.Widgets;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;

import java.lang.reflect.Method;

import info.hoang8f.android.segmented.SegmentedGroup;

import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.R;

public class LibsynSearchView extends LinearLayout
        implements RadioGroup.OnCheckedChangeListener, SearchView.OnQueryTextListener
{

    private static final String TAG = "LibsynSearchView";

    private SearchView mSearchBar;
    private SegmentedGroup mScopeBar;

    private OnCheckedChangeListener mListener;
    private OnQueryTextChangeListener mQueryListener;

    private Context mContext;
    private Show mShow;

    private boolean mEnabled = true;

    /**
     * Matches mScopeTitleNames by index. A null entry means the scope is always offered. Otherwise
     * the named no-argument method on Show must return true for the scope to get a button.
     */
    private String mScopeFunctionNames[] = {
            null,
            "hasAudioMulti",
            "hasVideoMulti",
            "hasTextMulti",
            "hasPdfMulti",
            null,
            null,
            "hasBonus",
            "hasPremiumNotAutologinOrPrivate"

    };

    
    private String mScopeTitleNames[] = {
        "All",
        "Audio",
        "Video",
        "Text",
        "PDF",
        "Unplayed",
        "Played",
        "Bonus",
        "Premium"
    };

    /**
     * Stays 0 until setScopeAndSearchText picks page 1, then holds 1 or 2 in two-page mode. While
     * it is 0, setupCurrentScopePage does nothing.
     */
    private int mScopePageNum = 0;
    /**
     * Filled by setupTwoPageScopeButtons and sized to the full list so any split fits. Entries
     * after a page's "More ..." marker are never read, because setupScopeButtons stops at that
     * marker.
     */
    private String[] page1FunctionNames = new String[mScopeFunctionNames.length];
    private String[] page1TitleNames = new String[mScopeFunctionNames.length];
    private String[] page2FunctionNames = new String[mScopeFunctionNames.length];
    private String[] page2TitleNames = new String[mScopeFunctionNames.length];
    private boolean isTwoPage;
    
    public LibsynSearchView(Context context)
    {
        super(context);
        mContext = context;
        init();
    }

    public LibsynSearchView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
        init();
    }

    public LibsynSearchView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }

    public LibsynSearchView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        init();
    }

    /**
     * Inflates the header layout into this view, then points both inner widgets' listeners at this
     * object so their events pass through the methods below.
     */
    private void init()
    {
        LayoutInflater mInflater =
                (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.list_search_header, this);
        mScopeBar = (SegmentedGroup) findViewById(R.id.search_scope);
        mSearchBar = (SearchView) findViewById(R.id.search_bar);

        mSearchBar.setOnQueryTextListener(this);
        mScopeBar.setTintColor(getResources().getColor(R.color.accent));
        mScopeBar.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId)
    {
        if (mListener != null)
        {
            String scopeText = getScopeText(checkedId);
            // Choosing "More ..." is first reported like any other scope. Then the page flips, the
            // buttons are relabelled and the first one is checked. That check fires this method
            // again, so the listener next hears the first scope of the new page.
            if(scopeText != null && scopeText.equals("More ...")) {
                mListener.onCheckedChanged(this, checkedId);
                if(mScopePageNum == 1) {
                    mScopePageNum = 2;
                } else if(mScopePageNum == 2) {
                    mScopePageNum = 1;
                }
                setupCurrentScopePage();
                RadioButton mButton = (RadioButton) mScopeBar.getChildAt(0);
                mButton.setChecked(true);
            } else {
                mListener.onCheckedChanged(this, checkedId);
            }
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query)
    {
        if (mQueryListener == null)
            return false;

        return mQueryListener.onQueryTextSubmit(this, query);
    }

    @Override
    public boolean onQueryTextChange(String query)
    {
        if (mQueryListener == null)
            return false;

        return mQueryListener.onQueryTextChange(this, query);
    }

    public void setText(String query)
    {
        mSearchBar.setQuery(query, false);
    }

    /**
     * Maps a checked id to that button's label. An id not in the bar, such as the -1 a cleared
     * group reports, gives index -1, getChildAt returns null and the result is null.
     */
    private String getScopeText(int id)
    {
        View v = mScopeBar.findViewById(id);
        int index = mScopeBar.indexOfChild(v);
        RadioButton child = (RadioButton) mScopeBar.getChildAt(index);
        if (child != null)
            return child.getText() + "";

        return null;
    }

    public void checkRequestFocus()
    {
        if (!mSearchBar.hasFocus() && mSearchBar.getQuery().length() > 0)
        {
            mSearchBar.requestFocus();
        }
    }

    /**
     * A show whose only true methods are hasAudioMulti and hasBonus gives the 3 always-offered
     * scopes plus 2, so 5, which stays on one page.
     */
    private int getButtonCount()
    {
        int count =0;
        for(int i=0;i<mScopeFunctionNames.length;i++) {
            if (mScopeFunctionNames[i] == null || callNamedMethod(mShow, mScopeFunctionNames[i]))
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Labels buttons from the left with the titles of offered scopes and stops after a "More ..."
     * entry. The bar must hold at least as many buttons as titles filled, since each child is cast
     * and labelled with no null check.
     */
    private void setupScopeButtons(String[] FunctionNames, String[] TitleNames)
    {
        String lastname = null;
        int filled = 0;
        for (int i = 0; i < FunctionNames.length; i++)
        {
            if (FunctionNames[i] == null
                    || callNamedMethod(mShow, FunctionNames[i]))
            {
                RadioButton child = (RadioButton) mScopeBar.getChildAt(filled);
                child.setText(TitleNames[i]);
                child.setVisibility(View.VISIBLE);
                filled++;
                lastname = TitleNames[i];
                if(TitleNames[i] == "More ...") break;
            }
        }

        // Starting at filled-1 rewrites the last filled button as well, so the last title always ends
        // up on the last child of the bar and never in the middle.
        for(int i=filled-1;i<mScopeBar.getChildCount();i++) {
            RadioButton child = (RadioButton) mScopeBar.getChildAt(i);
            if(i == mScopeBar.getChildCount()-1) {
                child.setText(lastname);
                child.setVisibility(View.VISIBLE);
            } else {
                child.setText("");
                child.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Splits the offered scopes in order: the first button_count/2 go to page 1 and the rest to
     * page 2, and each page gets "More ..." after its scopes. With 7 offered scopes, page 1 holds
     * 3 with "More ..." at index 3, and page 2 holds 4 with "More ..." at index 4.
     */
    private void setupTwoPageScopeButtons(int button_count)
    {
        int offered = 0;
        for (int i = 0; i < mScopeFunctionNames.length; i++)
        {
            if (mScopeFunctionNames[i] == null
                    || callNamedMethod(mShow, mScopeFunctionNames[i]))
            {
                if(offered<button_count/2) {
                    page1FunctionNames[offered] = mScopeFunctionNames[i];
                    page1TitleNames[offered] = mScopeTitleNames[i];
                } else {
                    page2FunctionNames[offered-button_count/2] = mScopeFunctionNames[i];
                    page2TitleNames[offered-button_count/2] = mScopeTitleNames[i];
                }
                offered++;
            }
        }
        page1FunctionNames[button_count/2] = null;
        page1TitleNames[button_count/2] = "More ...";
        page2FunctionNames[offered-button_count/2] = null;
        page2TitleNames[offered-button_count/2] = "More ...";
    }

    void setupCurrentScopePage() {
        if(mScopePageNum == 1) setupScopeButtons(page1FunctionNames, page1TitleNames);
        else if(mScopePageNum == 2) setupScopeButtons(page2FunctionNames, page2TitleNames);
    }

    /**
     * In two-page mode only the page arrays are rebuilt here. The buttons keep their old labels
     * until a page is set up.
     */
    public void setShow(Show mShowIn)
    {
        mShow = mShowIn;

        int button_count = getButtonCount();
        if(button_count > 5) {
            setupTwoPageScopeButtons(button_count);
            isTwoPage = true;
        } else {
            setupScopeButtons(mScopeFunctionNames, mScopeTitleNames);
            isTwoPage = false;
        }
    }

    /**
     * Page 1 is tried first, and page 2 only when no button on page 1 carries that label. If
     * neither page has the label, page 2 stays shown and the checked button is left unchanged. The
     * text is put in the field without submitting it.
     */
    public void setScopeAndSearchText(String scope, String searchText)
    {
        if(scope == null) scope = "All";
        if(isTwoPage == true) {
            mScopePageNum = 1;
            setupCurrentScopePage();
            if(!setChecked(scope)) {
                mScopePageNum = 2;
                setupCurrentScopePage();
                setChecked(scope);
            }
        } else setChecked(scope);
        setText(searchText);
    }

    /**
     * Looks up a public no-argument method by name and returns its Boolean result. Any exception,
     * including a null show or a missing method, gives false, so with no show only the
     * always-offered scopes count.
     */
    private boolean callNamedMethod(Show show, String function)
    {
        Method method;
        Boolean ret;

        try
        {
            Class c = show.getClass();

            method = c.getMethod(function);

            ret = (Boolean) method.invoke(show);
        }
        catch (Exception ex)
        {
            return false;
        }

        return ret;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener)
    {
        mListener = listener;
    }

    public void setOnQueryTextListener(OnQueryTextChangeListener listener)
    {
        mQueryListener = listener;
    }

    public void expand()
    {
        mSearchBar.setVisibility(VISIBLE);
        mScopeBar.setVisibility(VISIBLE);
    }

    public void collapse()
    {
        mSearchBar.setVisibility(GONE);
        mScopeBar.setVisibility(GONE);
    }

    /**
     * Checks the first button whose label equals the value and reports whether one was found.
     * Hidden buttons carry an empty label.
     */
    public boolean setChecked(CharSequence value)
    {
        int count = mScopeBar.getChildCount();
        for (int i = 0; i < count; i++)
        {
            View child = mScopeBar.getChildAt(i);
            if (child instanceof RadioButton)
            {
                RadioButton button = (RadioButton) child;
                if (button.getText().equals(value))
                {
                    button.setChecked(true);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Disabling resets the scope to "All", on the first page when there are two, and tells the
     * query listener the text is empty; mEnabled keeps repeated calls from doing this twice.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        if (enabled)
        {
            if (!mEnabled)
            {
                mSearchBar.setInputType(InputType.TYPE_CLASS_TEXT);
                mEnabled = true;
            }
        }
        else
        {
            if (mEnabled)
            {
                mSearchBar.setInputType(InputType.TYPE_NULL);
                if (isTwoPage)
                {
                    // The first button may still be checked from page 2, and checking it again
                    // as "All" would report no change.
                    if (mScopePageNum == 2)
                        mScopeBar.clearCheck();
                    mScopePageNum = 1;
                    setupCurrentScopePage();
                }
                // Index 0 is "All". It always lands on page 1, because the first offered scope
                // always goes there.
                setChecked(mScopeTitleNames[0]);
                // Goes through this view's own handler, so the query listener, if one is set,
                // hears an empty query.
                onQueryTextChange("");
                mEnabled = false;
            }
        }

        // Every scope button follows the new state on each call, even when the guarded block above
        // was skipped.
        for (int i = 0; i < mScopeBar.getChildCount(); i++)
        {
            mScopeBar.getChildAt(i).setEnabled(enabled);
        }

        mSearchBar.clearFocus();
    }

    public interface OnCheckedChangeListener
    {
        void onCheckedChanged(LibsynSearchView libsynSearchView, int checkedId);
    }

    public interface OnQueryTextChangeListener
    {
        boolean onQueryTextSubmit(LibsynSearchView libsynSearchView, String query);

        boolean onQueryTextChange(LibsynSearchView libsynSearchView, String query);
    }
}
