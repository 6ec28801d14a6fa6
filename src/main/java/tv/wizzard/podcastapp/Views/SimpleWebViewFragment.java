/*
 * Hosts a WebView that loads the URI passed in the arguments and shows a progress bar while pages
 * load. Inside WebViewActivity it also puts each page title in the action bar. Links stay in the
 * same WebView, except mailto links, which become an email send intent. Subclasses can change the
 * layout through getLayoutResId.
 */
package tv.wizzard.podcastapp.Views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import tv.wizzard.podcastapp.MainViews.LibsynFragment;
import tv.wizzard.podcastapp.R;

public class SimpleWebViewFragment extends LibsynFragment {
    protected String mUrl;
    protected ViewGroup mContainer;
    protected WebView mWebView;
    public static final String WEBVIEW_URI = "tv.wizzard.podcastapp.webview_uri";

    private ProgressBar mProgressBar;

    public SimpleWebViewFragment() {
    }

    public static SimpleWebViewFragment newInstance(Uri uri) {
        Bundle args = new Bundle();
        args.putParcelable(WEBVIEW_URI, uri);

        SimpleWebViewFragment fragment = new SimpleWebViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceSate) {
        super.onCreate(savedInstanceSate);
        // The argument is stored as a Parcelable Uri, and toString turns it into the URL string.
        mUrl = getArguments().get(WEBVIEW_URI).toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceSate) {
        mContainer = (ViewGroup)inflater.inflate(getLayoutResId(), container, false);

        mProgressBar = (ProgressBar)mContainer.findViewById(R.id.webviewProgressBar);
        // WebChromeClient reports progress from 0 to 100, so a maximum of 100 lets the bar show
        // the reported value directly.
        mProgressBar.setMax(100);

        mWebView = (WebView)mContainer.findViewById(R.id.webView);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebChromeClient(new SimpleWebChromeClient());

        // Instances of the WebViewFragment type skip this first load here.
        if(!(this instanceof WebViewFragment))
            mWebView.loadUrl(mUrl);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // MailTo.parse splits the link into to, subject, body and cc. The mail is handed
                // to an email app and the current page is reloaded. Returning true stops the
                // WebView from loading the mailto URL itself.
                if (url.startsWith("mailto:")) {
                    MailTo mt = MailTo.parse(url);
                    Intent i = newEmailIntent(getActivity(), mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
                    // With no email app the link does nothing.
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                    }
                    view.reload();
                    return true;
                } else {
                    // Every other link loads in this same WebView instead of an outside browser.
                    view.loadUrl(url);
                    return true;
                }
            }

            public Intent newEmailIntent(Context context, String address, String subject, String body, String cc) {
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{address});
                intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                intent.putExtra(android.content.Intent.EXTRA_CC, cc == null ? null : new String[]{cc});
                // The message/rfc822 type limits the chooser to apps that handle email messages.
                intent.setType("message/rfc822");
                return intent;
            }
        });

        return mContainer;
    }

    protected int getLayoutResId() {
        return R.layout.simple_fragment_webview;
    }

    class SimpleWebChromeClient extends WebChromeClient {
        public void onProgressChanged (WebView view, int newProgress) {
            // At 100 the page is done and the bar is hidden. INVISIBLE keeps the bar's space in
            // the layout, so the page does not shift.
            if (newProgress == 100) {
                mProgressBar.setVisibility(View.INVISIBLE);
            } else {
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.setProgress(newProgress);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // Titles are ignored outside WebViewActivity. A custom action bar view gets the title
            // in its actionbar_title text, and otherwise the standard action bar title is set.
            if(getActivity() instanceof WebViewActivity) {
                ActionBar ab = ((WebViewActivity) getActivity()).getSupportActionBar();
                ab.setDisplayShowTitleEnabled(true);

                View customView = ab.getCustomView();
                if (customView != null) {
                    TextView tv = (TextView)customView.findViewById(R.id.actionbar_title);
                    tv.setText(title);
                } else
                    ab.setTitle(title);
            }
        }
    }
}
