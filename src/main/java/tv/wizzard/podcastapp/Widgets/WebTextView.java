/*
 * Text view that shows HTML and sends every link tap to WebViewActivity inside the app instead of
 * the default link handling. setHTMLText parses the HTML, then swaps each URL span for a clickable
 * span that starts that activity with the link as its data.
 */
package tv.wizzard.podcastapp.Widgets;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import tv.wizzard.podcastapp.Views.WebViewActivity;

public class WebTextView extends TextView
{
    private final Context mContext;

    public WebTextView(Context context)
    {
        super(context);
        mContext = context;
    }

    public WebTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
    }

    public WebTextView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    public WebTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
    }

    public void setHTMLText (String source) 
    {
		@SuppressWarnings("deprecation")
		Spanned spans = Html.fromHtml(source, null, new HtmlListTagHandler());
		SpannableStringBuilder strBuilder = new SpannableStringBuilder(spans);
		URLSpan[] urls = strBuilder.getSpans(0, spans.length(), URLSpan.class);

		for(final URLSpan span : urls)
		{
			makeLinkClickable(strBuilder, span);
		}
		this.setLinksClickable(true);
		// LinkMovementMethod is what passes taps to the clickable spans; without it the links
		// would not respond.
		this.setMovementMethod(LinkMovementMethod.getInstance());
		this.setText(strBuilder);
	}
	
	/**
	 * The new span covers the same range with the same flags. The URLSpan is removed so only the
	 * in-app handler reacts to a tap. The URL is read from the original span at click time.
	 */
	private void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span)
	{
		int start = strBuilder.getSpanStart(span);
		int end = strBuilder.getSpanEnd(span);
		int flags = strBuilder.getSpanFlags(span);
		ClickableSpan clickable = new ClickableSpan()
		{
			@Override
			public void onClick(View view)
			{
				String url = span.getURL();
				Uri uri = Uri.parse(url);
				Intent it = new Intent(mContext, WebViewActivity.class);
				it.setData(uri);
				mContext.startActivity(it);
			}
		};
		strBuilder.setSpan(clickable, start, end, flags);
		strBuilder.removeSpan(span);
	}
	
}
