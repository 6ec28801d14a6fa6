/*
 * Host of an episode's comments page: the data is the comment URL and the extra
 * CommentFragment.COMMENT_TITLE the episode title.
 */
package tv.wizzard.podcastapp.Views;

import androidx.fragment.app.Fragment;

public class CommentActivity extends SingleFragmentActivity {
    @Override
    protected Fragment createFragment() {
        if (getIntent().getData() == null)
            return null;

        String title = getIntent().getStringExtra(CommentFragment.COMMENT_TITLE);
        return CommentFragment.newInstance(getIntent().getData(), title == null ? "" : title);
    }
}
