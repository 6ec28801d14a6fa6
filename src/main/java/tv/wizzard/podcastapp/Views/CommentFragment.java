/*
 * A comment web page under a title, where the page's script may open popup windows. onCreate
 * retains the fragment and reads the title argument. onCreateView turns on multi-window support
 * and installs a chrome client whose onCreateWindow adds a full-size popup WebView to mContainer
 * and hands it back through the transport message. The popup is removed once a page it finishes
 * loading has a URL containing close_popup.php?reload.
 */
package tv.wizzard.podcastapp.Views;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import tv.wizzard.podcastapp.R;

public class CommentFragment extends SimpleWebViewFragment {

    /**
     * Argument key for the title text shown in commentTitle.
     */
    public static final String COMMENT_TITLE = "tv.wizzard.podcastapp.comment_title";

    private String mTitle;
    /**
     * The popup currently shown, or null. A second onCreateWindow replaces this reference.
     */
    private WebView mWebviewPop;

    public static CommentFragment newInstance(Uri uri, String title) {
        Bundle args = new Bundle();
        args.putParcelable("tv.wizzard.podcastapp.webview_uri", uri);
        args.putString(COMMENT_TITLE, title);
        CommentFragment fragment = new CommentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mTitle and the popup reference across configuration
        // changes.
        setRetainInstance(true);
        // Precondition: newInstance was given a non-null title, because toString is called on the
        // stored value.
        mTitle = getArguments().get(COMMENT_TITLE).toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, parent, savedInstanceState);
        TextView title = (TextView)v.findViewById(R.id.commentTitle);
        title.setText(mTitle);
        // Enable multiple windows
        WebSettings ws = mWebView.getSettings();
        // Both settings are needed before a script's window.open reaches onCreateWindow.
        ws.setSupportMultipleWindows(true);
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop, mixed content and third-party cookies are blocked by default. Mixed
            // content stays blocked; third-party cookies are enabled here for the comment page.
            ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(mWebView,true);
        }
        // Replaces the chrome client set up by the parent with one that can create popups.
        mWebView.setWebChromeClient(new CommentWebChromeClient());
        return v;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.comment_webview;
    }

    private class CommentWebChromeClient extends SimpleWebChromeClient {
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            mWebviewPop = new WebView(getActivity());
            mWebviewPop.setVerticalScrollBarEnabled(false);
            mWebviewPop.setHorizontalScrollBarEnabled(false);
            mWebviewPop.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    // The null check makes a later finished load after removal do nothing.
                    if (url.contains("close_popup.php?reload") && mWebviewPop != null){
                        mWebviewPop.setVisibility(View.GONE);
                        mContainer.removeView(mWebviewPop);
                        mWebviewPop = null;
                    }
                }

            });

            // The popup runs script, and password saving is turned off for it.
            mWebviewPop.getSettings().setJavaScriptEnabled(true);
            mWebviewPop.getSettings().setSavePassword(false);
            mWebviewPop.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mContainer.addView(mWebviewPop);
            // The new WebView is placed in the transport carried by resultMsg. Sending the message
            // lets the opener load the popup's content into it, and returning true reports that a
            // window was made.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(mWebviewPop);
            resultMsg.sendToTarget();
            return true;
        }
    }
}
