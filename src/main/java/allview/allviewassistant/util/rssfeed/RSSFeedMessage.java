package allview.allviewassistant.util.rssfeed;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * One article of an RSS feed.
 */
public class RSSFeedMessage
{
    private String title;
    private String link;
    private String site;
    private String category;
    private String description;
    private long publicationDateEpoch;

    public RSSFeedMessage()
    {
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getLink()
    {
        return link;
    }

    public void setLink(String link)
    {
        this.link = link;
    }

    public String getSite()
    {
        return site;
    }

    public void setSite(String site)
    {
        this.site = site;
    }

    public String getCategory()
    {
        return category;
    }

    public void setCategory(String category)
    {
        this.category = category;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    /**
     * Takes the RSS pubDate, e.g. "Mon, 06 May 2019 10:15:00 GMT", and keeps it as epoch
     * milliseconds. A date that cannot be parsed gives 0, so the article sorts last.
     */
    public void setPubDate(String pubDate)
    {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        try
        {
            publicationDateEpoch = format.parse(pubDate.trim()).getTime();
        }
        catch (ParseException e)
        {
            publicationDateEpoch = 0;
        }
    }

    public long getPublicationDateEpoch()
    {
        return publicationDateEpoch;
    }
}
