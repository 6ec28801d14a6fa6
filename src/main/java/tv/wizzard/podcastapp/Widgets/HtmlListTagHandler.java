/*
 * Renders HTML lists for WebTextView: each <li> starts a new line with a bullet, or with its number
 * inside an <ol>. Newer Html versions handle <ul> and <li> themselves and pass only unknown tags
 * such as <ol> here, so both cases are covered.
 */
package tv.wizzard.podcastapp.Widgets;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Deque;

public class HtmlListTagHandler implements Html.TagHandler
{
    /**
     * One entry per open list: the next number of an ordered list, or -1 for a bullet list.
     */
    private final Deque<Integer> mLists = new ArrayDeque<>();

    public HtmlListTagHandler()
    {
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader)
    {
        if (tag.equalsIgnoreCase("ul") || tag.equalsIgnoreCase("ol"))
        {
            if (opening)
                mLists.push(tag.equalsIgnoreCase("ol") ? 1 : -1);
            else if (!mLists.isEmpty())
                mLists.pop();
            newLine(output);
        }
        else if (tag.equalsIgnoreCase("li"))
        {
            if (opening)
            {
                newLine(output);
                Integer number = mLists.peek();
                if (number != null && number > 0)
                {
                    output.append(number + ". ");
                    mLists.pop();
                    mLists.push(number + 1);
                }
                else
                    output.append("\u2022 ");
            }
            else
                newLine(output);
        }
    }

    private void newLine(Editable output)
    {
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n')
            output.append("\n");
    }
}
