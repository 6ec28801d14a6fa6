package tv.wizzard.podcastapp.Views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.FragmentUtils;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.TempDownloadComplete;
import tv.wizzard.podcastapp.Utils.TempPDFDownloader;
import tv.wizzard.podcastapp.Widgets.LibsynImageView;

public class WebViewFragment extends SimpleWebViewFragment implements TempDownloadComplete {


    private ImageButton mReloadButton;
    private ImageButton mBackButton;
    private ImageButton mForwardButton;
    private ImageButton mOpenInButton;
    private LibsynImageView mPdfImage;

    /**
     * Non-null means PDF mode; the back, forward and open-in handlers all branch on it, and it
     * holds a file path, not a URL.
     */
    private String mPDFFileName;
    /**
     * Written only by pdfRenderPage, so it is 0 until the first page has been drawn.
     */
    private int mPDFPages;
    /**
     * Zero-based index handed to PdfRenderer.openPage.
     */
    private int mPDFCurrentPage;
    private TempPDFDownloader mTempDownloader;

    /**
     * Creates a WebView fragment that loads the given URI.
     */
    public static WebViewFragment newInstance(Uri uri) {

        Bundle args = new Bundle();
        // Keeping the URI in the arguments bundle lets it survive when the system recreates the
        // fragment.
        args.putParcelable("tv.wizzard.podcastapp.webview_uri", uri);

        WebViewFragment fragment = new WebViewFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keep across configuration changes unless nested in another fragment
        if (!(FragmentUtils.getParent(this, null) instanceof Fragment)) {
            // Retaining keeps the PDF path and page index across rotation; Android refuses to
            // retain a fragment nested in another fragment, hence the parent check.
            setRetainInstance(true);
        }

        // Default pdf filename to null
        mPDFFileName = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
            View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Find view objects
        mReloadButton = rootView.findViewById(R.id.webReload);
        mBackButton = rootView.findViewById(R.id.webBack);
        mForwardButton = rootView.findViewById(R.id.webForward);
        mOpenInButton = rootView.findViewById(R.id.webOpenIn);
        mPdfImage = (LibsynImageView)rootView.findViewById(R.id.pdfImage);

        // This client keeps link navigation inside the WebView and refreshes the back and forward
        // buttons after each load.
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                mBackButton.setEnabled(view.canGoBack());
                mForwardButton.setEnabled(view.canGoForward());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // mailto links are turned into a send intent instead of being loaded.
                if (url.startsWith("mailto:")) {
                    MailTo mt = MailTo.parse(url);
                    // MailTo.parse splits the link into address, subject, body and cc, which
                    // become the intent's extras.
                    Intent i = newEmailIntent(getActivity(), mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
                    // With no email app the link does nothing.
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                    }
                    view.reload();
                    return true;
                } else {
                    // Any other link loads in the same WebView; returning true tells the WebView
                    // this method has handled it.
                    view.loadUrl(url);
                }
                return true;
            }

            // ACTION_SEND with type message/rfc822 offers the message to email-capable apps;
            // EXTRA_EMAIL and EXTRA_CC take string arrays, so each carries a single address, and a
            // null cc leaves that extra null.
            public Intent newEmailIntent(Context context, String address, String subject, String body, String cc) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
                intent.putExtra(Intent.EXTRA_TEXT, body);
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.putExtra(Intent.EXTRA_CC, cc == null ? null : new String[]{cc});
                intent.setType("message/rfc822");
                return intent;
            }

        });

        mReloadButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                mWebView.reload();
            }
        });

        mBackButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                if (mPDFFileName != null) {
                    // With 3 pages on page 2, back shows page 1; from page 0 it goes back in
                    // WebView history.
                    if (mPDFCurrentPage > 0) {
                        mPDFCurrentPage--;
                        pdfRenderPage();
                    } else {
                        mWebView.goBack();
                    }
                } else {
                    mWebView.goBack();
                }
            }
        });

        mForwardButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                if (mPDFFileName != null) {
                    // With 5 pages, forward from index 3 shows index 4; at 4 it goes forward in
                    // WebView history.
                    if (mPDFCurrentPage < mPDFPages - 1) {
                        mPDFCurrentPage++;
                        pdfRenderPage();
                    } else {
                        mWebView.goForward();
                    }
                } else {
                    mWebView.goForward();
                }
            }
        });

        mOpenInButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                if (mPDFFileName != null) {
                    File file = new File(mPDFFileName);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The other app reads the file through the app's file provider.
                    intent.setDataAndType(FileProvider.getUriForFile(getActivity(), "tv.wizzard.podcastapp.fileprovider", file), "application/pdf");
                    // NO_HISTORY keeps the viewer out of the back stack; GRANT_READ_URI_PERMISSION
                    // lets the chosen app read the provider URI.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    Intent newIntent = Intent.createChooser(intent, "Open File");
                    try {
                        startActivity(newIntent);
                    } catch (ActivityNotFoundException e) {
                        // With no PDF reader installed, the problem is reported as a system
                        // message broadcast carrying a title and text.
                        Bundle args = new Bundle();
                        args.putString("title", "PDF");
                        args.putString("message", "No PDF reader installed");
                        LibsynBroadcast libsynBroadcast = new LibsynBroadcast(LibsynApp.getContext());
                        libsynBroadcast.sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", args);
                    }
                } else if (mUrl != null) {
                    // Outside PDF mode the current page URL opens in an external app.
                    Uri uri = Uri.parse(mUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mUrl.contains("file://")) {
            mPdfImage.setVisibility(View.VISIBLE);
            // this is a local file, don't download it
            tempDownloadComplete(mUrl.replaceFirst("^file://", ""), 0);
        } else if (mUrl.contains(".pdf")) {
            mPdfImage.setVisibility(View.VISIBLE);
            // The downloader gets this fragment as its completion callback, which leads to
            // tempDownloadComplete and the first page render.
            mTempDownloader = new TempPDFDownloader(this);
            mTempDownloader.startDownload(getActivity(), mUrl);
        } else {
            // INVISIBLE rather than GONE keeps the image's space in the layout.
            mPdfImage.setVisibility(View.INVISIBLE);
            mWebView.loadUrl(mUrl);
        }

        return rootView;
    }

    /**
     * Reopens the file on every call, refreshes the page count, draws the current page into a new
     * ARGB_8888 bitmap sized to the page and shows it; any failure is printed and leaves the image
     * unchanged, and below API 21 nothing is drawn.
     */
    private void pdfRenderPage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                ParcelFileDescriptor mFileDescriptor = ParcelFileDescriptor.open(new File(mPDFFileName), ParcelFileDescriptor.MODE_READ_ONLY);
                PdfRenderer mPdfRenderer = new PdfRenderer(mFileDescriptor);
                mPDFPages = mPdfRenderer.getPageCount();

                PdfRenderer.Page mCurrentPage = mPdfRenderer.openPage(mPDFCurrentPage);

                // PdfRenderer page sizes are in points, so an A4 page gives a 595 by 842 bitmap.
                Bitmap bitmap = Bitmap.createBitmap(mCurrentPage.getWidth(), mCurrentPage.getHeight(), Bitmap.Config.ARGB_8888);

                mCurrentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

                mPdfImage.setImageBitmap(bitmap);

                // The page is closed before its renderer, and the renderer before the descriptor
                // it reads from.
                mCurrentPage.close();
                mPdfRenderer.close();
                mFileDescriptor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void tempDownloadComplete(String filename, int status) {
        mPDFFileName = filename;
        // Each new file starts at the first page; the status value is not used.
        mPDFCurrentPage = 0;
        pdfRenderPage();
    }

    /**
     * Get the layout resource ID for the webview view
     * @return the layout resource ID
     */
    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_webview;
    }
}
