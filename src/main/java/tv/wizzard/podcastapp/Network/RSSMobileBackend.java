/*
 * Turns a podcast RSS feed into the maps and lists this backend hands on. fetchShow looks up the
 * feed URL for a show id, downloads it and runs it through an XmlPullParser, sending start tags to
 * processElement and end tags to endElement. Channel values collect in the inherited
 * parsedResponse map, and item values collect in parsedItems, one map per item at itemIndex. Flags
 * for being inside an item, the channel owner or the channel image decide where a title, link or
 * image goes. fetchItems depends on a prior fetchShow, since it reads parsedItems, cutoffTime and
 * rssDestId.
 */
package tv.wizzard.podcastapp.Network;

import android.util.Log;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.ItemDatabase;
import tv.wizzard.podcastapp.DB.PodcastAppDatabaseHelper;
import tv.wizzard.podcastapp.Managers.ExternalShowManager;
import tv.wizzard.podcastapp.Utils.Utils;

public class RSSMobileBackend extends MobileBackend {
    private static final String TAG = "RSSMobileBackend";

    /**
     * Context flags, set by opening tags and cleared by closing ones; insideItem is set by
     * prepareItemUpdate and cleared by completeItemUpdate.
     */
    private boolean insideItem = false;
    private boolean insideChannelOwner = false;
    private boolean insideChannelImage = false;
    /**
     * Moment the last fetch began; the deleted pass asks the database for this show's items not
     * updated since then.
     */
    private Date cutoffTime;
    /**
     * Position in parsedItems of the item being parsed; it goes up by one at each closing item
     * tag.
     */
    private int itemIndex;
    private ArrayList<Map> parsedItems = null;
    /**
     * Role map of the current item, filled from its enclosure and duration and wrapped into the
     * item's "roles" list when the item closes.
     */
    private HashMap<String, Object> itemRole = null;
    /**
     * Show id of the last fetch that did not throw; it is 0 after a failure, so a retry of the
     * same id is not skipped.
     */
    private long rssDestId = 0;

    @Override
    public boolean fetchShow(String appDestId) {
        try {
            long show_id = Long.parseLong(appDestId);
            // The same show id as the last successful fetch is skipped, so the parse done earlier
            // stays in parsedItems and parsedResponse.
            if (show_id == rssDestId) {
                return true;
            }
            rssDestId = show_id;
            // Taken before the download, so the deleted pass compares against the moment this
            // fetch began.
            cutoffTime = new Date(System.currentTimeMillis());
            String rss_url = PodcastAppDatabaseHelper.get().queryExternalShowFeed(rssDestId);
            // With no feed URL stored, nothing is parsed, yet the call reports success and any
            // earlier parse results stay.
            if (rss_url != null) {
                String response = getUrl(rss_url);
                Log.i(TAG, "response is " + response);
                ParseRss(response);
                addToParsedResponseDict("item_count", parsedItems.size());
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to fetch show", e);
            rssDestId = 0;
            return false;
        }
    }

    @Override
    public boolean fetchItems(String itemsUrl, int page, boolean processingDeleted) {
        // fetchShow parses the whole feed at once, so only page 1 has content and any other page
        // gives false.
        if (1 != page) {
            return false;
        }
        // Each of the show's items not updated since cutoffTime becomes a map of its item_id and
        // the current UTC time in "yyyy-MM-dd HH:mm:ss" form as last_updated.
        if (processingDeleted) {
            ItemDatabase.ItemCursor unupdatedItems = PodcastAppDatabaseHelper.get().queryUnupdatedItems(cutoffTime, rssDestId);
            unupdatedItems.moveToFirst();
            parsedResponse = new ArrayList<>();
            Item item = unupdatedItems.getItem();
            // A null item from the cursor marks its end.
            while (null != item) {
                Map itemObj = new HashMap();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                String date = sdf.format(Calendar.getInstance().getTime());
                itemObj.put("item_id", (int) item.getItemId());
                itemObj.put("last_updated", date);
                ((ArrayList) parsedResponse).add(itemObj);
                unupdatedItems.moveToNext();
                item = unupdatedItems.getItem();
            }
            unupdatedItems.close();
        }
        else {
            // The list from the last parse is handed over as is; it stays null when the feed had
            // no items.
            parsedResponse = parsedItems;
        }
        return true;
    }

    private void ParseRss(String response) throws Exception {
        XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();

        // With namespaces off, getName returns prefixed names such as "itunes:image" whole, which
        // the comparisons in processElement depend on.
        parserFactory.setNamespaceAware(false);

        XmlPullParser xpp = parserFactory.newPullParser();
        xpp.setInput(new StringReader(response));
        // Flags, index, items and the show's dict restart per parse.
        insideItem = false;
        itemIndex = 0;
        parsedItems = null;
        parsedResponse = null;

        int eventType = xpp.getEventType();
        // Only tags trigger work; text is read inside processElement with nextText, which leaves
        // the parser on that tag's end, so next() skips past it and endElement never sees it.
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                processElement(xpp);
            } else if (eventType == XmlPullParser.END_TAG) {
                endElement(xpp);
            }
            eventType = xpp.next();
        }
    }

    private void processElement(XmlPullParser xpp) throws Exception {
        // Tag names are matched without regard to case.
        if (xpp.getName().equalsIgnoreCase("item")) {
            prepareItemUpdate();
        }
        else if (xpp.getName().equalsIgnoreCase("itunes:owner")) {
            if (!insideItem) {
                insideChannelOwner = true;
            }
        }
        else if (xpp.getName().equalsIgnoreCase("itunes:image")) {
            int attrCount = xpp.getAttributeCount();
            for (int i = 0; i < attrCount; i++) {
                String attrName = xpp.getAttributeName(i);
                String attrValue = xpp.getAttributeValue(i);
                Log.i(TAG, "Attribute name:" + attrName + "value:" + attrValue);
                if (attrName.equalsIgnoreCase("href")) {
                    // An href inside an item sets the item's image_url; otherwise it sets the
                    // show's image_url, which a channel image url can also write, the later one
                    // winning.
                    if (insideItem) {
                        addToParsedItemArray("image_url", attrValue);
                    }
                    else {
                        addToParsedResponseDict("image_url", attrValue);
                    }
                }
            }
        } else if (xpp.getName().equalsIgnoreCase("image")) {
            if (!insideItem) {
                insideChannelImage = true;
            }
        } else if (xpp.getName().equalsIgnoreCase("title")) {
            String text = xpp.nextText();
            if (insideItem) {
                addToParsedItemArray("item_title", text);
            }
            else if (!insideChannelImage) {
                addToParsedResponseDict("title", text);
            }
        } else if (xpp.getName().equalsIgnoreCase("description")) {
            String text = xpp.nextText();
            if (insideItem) {
                addToParsedItemArray("item_body", text);
                addToParsedItemArray("item_body_full", text);
            }
            else {
                addToParsedResponseDict("show_description", text);
            }
        } else if (xpp.getName().equalsIgnoreCase("link")) {
            String text = xpp.nextText();
            if (insideItem) {
                addToParsedItemArray("permalink_url", text);
            }
            else if (!insideChannelImage) {
                addToParsedResponseDict("contact_website", text);
            }
        } else if (xpp.getName().equalsIgnoreCase("itunes:email")) {
            String text = xpp.nextText();
            // Only an email inside the channel's itunes:owner counts.
            if (insideChannelOwner) {
                addToParsedResponseDict("contact_email", text);
            }
        } else if (xpp.getName().equalsIgnoreCase("url")) {
            String text = xpp.nextText();
            if (insideChannelImage) {
                addToParsedResponseDict("image_url", text);
            }
        } else if (xpp.getName().equalsIgnoreCase("pubDate")) {
            if (insideItem) {
                // The RFC 822 pubDate is rewritten as UTC "yyyy-MM-dd HH:mm:ss" for release_date.
                Date parsedDate = Utils.parseRfc822DateString(xpp.nextText());
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                String date = sdf.format(parsedDate);
                addToParsedItemArray("release_date", date);
            }
        } else if (xpp.getName().equalsIgnoreCase("enclosure")) {
            if (insideItem) {
                int attrCount = xpp.getAttributeCount();
                for (int i = 0; i < attrCount; i++) {
                    String attrName = xpp.getAttributeName(i);
                    String attrValue = xpp.getAttributeValue(i);
                    Log.i(TAG, "Attribute name:" + attrName + "value:" + attrValue);
                    if (attrName.equalsIgnoreCase("url")) {
                        // The enclosure url fills both content_url and clean_url of the role.
                        itemRole.put("content_url", attrValue);
                        itemRole.put("clean_url", attrValue);
                    } else if (attrName.equalsIgnoreCase("type")) {
                        String file_type = null;
                        // The MIME type is matched by substring, e.g. "audio/mpeg" gives "audio"
                        // and "application/pdf" gives "pdf"; other types keep the default empty
                        // file_class.
                        if (attrValue.contains("audio")) {
                            file_type = "audio";
                        } else if (attrValue.contains("video")) {
                            file_type = "video";
                        } else if (attrValue.contains("pdf")) {
                            file_type = "pdf";
                        }
                        if (file_type != null) {
                            itemRole.put("file_class", file_type);
                        }
                    }
                }
            }
        } else if (xpp.getName().equalsIgnoreCase("itunes:duration")) {
            String text = xpp.nextText();
            if (insideItem) {
                try {
                    double secondsDuration = secondsForTimeString(text);
                    itemRole.put("duration", secondsDuration);
                } catch (NumberFormatException e) {
                    // An empty or non-numeric duration is left out, as when the item gives none.
                }
            }
        } else if (xpp.getName().equalsIgnoreCase("guid")) {
            String text = xpp.nextText();
            if (insideItem) {
                addToParsedItemArray("item_guid", text);
            }
        }
    }

    /**
     * Splits on colons and weighs the parts from the right, e.g. "1:02:03" gives 3600+120+3 =
     * 3723, "45:30" gives 2730 and "90" gives 90; four or more parts give 0, and an empty or
     * non-numeric part throws NumberFormatException.
     */
    private double secondsForTimeString(String text) {
        double totalSeconds = 0;
        String[] parts = text.split(":");

        switch (parts.length) {
            case 1: {
                double seconds = Double.parseDouble(parts[0]);
                totalSeconds = seconds;
                break;
            }
            case 2: {
                double minutes = Double.parseDouble(parts[0]);
                double seconds = Double.parseDouble(parts[1]);
                totalSeconds = 60.0 * minutes + seconds;
                break;
            }
            case 3: {
                double hours = Double.parseDouble(parts[0]);
                double minutes = Double.parseDouble(parts[1]);
                double seconds = Double.parseDouble(parts[2]);
                totalSeconds = 3600.0 * hours + 60.0 * minutes + seconds;
                break;
            }
            default: {
                totalSeconds = 0.0;
            }
        }
        return totalSeconds;
    }

    private void prepareItemUpdate() {
        // Every item starts a fresh role with empty URLs and file class, a file_size of 0 and the
        // role_tag "high_quality".
        insideItem = true;
        itemRole = new HashMap<>();
        itemRole.put("content_url", "");
        itemRole.put("clean_url", "");
        itemRole.put("file_class", "");
        itemRole.put("file_size", new Double(0.0));
        itemRole.put("role_tag", "high_quality");
    }

    /**
     * Pads the list with empty maps up to itemIndex, so a value lands on the current item even
     * when none was stored for it yet; strings are trimmed.
     */
    private void addToParsedItemArray(String key, Object value) {
        if (null == parsedItems) {
            parsedItems = new ArrayList<Map>();
        }
        while (parsedItems.size() <= itemIndex) {
            parsedItems.add(new HashMap());
        }
        Map itemMap = parsedItems.get(itemIndex);
        Object valueObject = value;
        if (null != itemMap) {
            if (value instanceof  String) {
                valueObject = ((String) value).trim();
            }
            itemMap.put(key, valueObject);
        }
    }

    private void addToParsedResponseDict(String key, Object value) {
        // Made lazily; a value that is not a Map is left alone and the write is dropped.
        if (null == parsedResponse) {
            parsedResponse = new HashMap<String, Object>();
        }
        if (parsedResponse instanceof Map) {
            Object valueObject = value;

            if (value instanceof  String) {
                valueObject = ((String) value).trim();
            }
            ((Map) parsedResponse).put(key, valueObject);
        }
    }

    private void endElement(XmlPullParser xpp) {
        if (xpp.getName().equalsIgnoreCase("item")) {
            // completeItemUpdate writes at the current index, so the increment has to come after
            // it.
            completeItemUpdate();
            itemIndex++;
        }
        else if (xpp.getName().equalsIgnoreCase("itunes:owner")) {
            if (!insideItem) {
                insideChannelOwner = false;
            }
        } else if (xpp.getName().equalsIgnoreCase("image")) {
            if (!insideItem) {
                insideChannelImage = false;
            }
        }
    }

    private void completeItemUpdate() {
        // The roles go in first, which also makes the item's map when none of its tags did.
        ArrayList<HashMap<String, Object>> rolesArray = new ArrayList<>();
        rolesArray.add(itemRole);
        addToParsedItemArray("roles", rolesArray);
        Map itemMap = parsedItems.get(itemIndex);
        // A tag the item lacks, such as an optional guid, is passed on as an empty string.
        String body = itemMap.containsKey("item_body") ? (String) itemMap.get("item_body") : "";
        String title = itemMap.containsKey("item_title") ? (String) itemMap.get("item_title") : "";
        String guid = itemMap.containsKey("item_guid") ? (String) itemMap.get("item_guid") : "";
        // The item id comes from the guid, title and body together and is stored as an int.
        long item_id = ExternalShowManager.retrieveItemId(guid, title, body);

        Log.i(TAG, "item is:" + item_id);
        addToParsedItemArray("item_id", (int) item_id);
        insideItem = false;
    }
}
