/*
 * Fetches Google News RSS feeds on background tasks, turns each feed item into an RSSFeedMessage,
 * filters items by source site and optional subject, and keeps the accepted ones sorted by
 * publication time. A constructor fills the feed URL queue and the allowed-site list, sets how
 * many feeds must finish, and then starts ProcessInBackground tasks. Each task removes the head of
 * the shared URL queue, parses that feed, and inserts accepted items into the shared article list.
 * In onPostExecute each task bumps a done counter, and once that counter equals the expected count
 * the list is handed to StiriSkill.prepareListOfArticles. Subject and category are static, so
 * every instance shares them.
 */
package allview.allviewassistant.util.rssfeed;

import allview.allviewassistant.skills.StiriSkill;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class RSSFeed
{
    private static final String TAG = "RSSFeed";
    /**
     * Used only as the loop counter that starts tasks in the constructors; tasks never read it and
     * always take index 0 of the URL queue instead.
     */
    private int mCurrentPosition;
    private ArrayList<RSSFeedMessage> mListOfArticles;
    /**
     * Queue of feed URLs; each task reads and removes element 0, so feeds are consumed in the
     * order they were added.
     */
    private ArrayList<String> mListOfRsssToParse;
    /**
     * Incremented once per finished task in onPostExecute; the hand-over happens when it equals
     * mNumberOfRss, so a target of -1 is never reached because this starts at 0 and only grows.
     */
    private int mNumberOfRssDone;
    private int mNumberOfRss;
    /**
     * Lowercase source names that items may come from; the entry "everything" lets items from any
     * site pass.
     */
    private ArrayList<String> mListOfSites;
    private Context mContext;
    /**
     * Static, so constructing another RSSFeed overwrites the subject and category that running
     * tasks of an earlier instance read while parsing.
     */
    private static String mSubject;
    private static String mCategory;
    
    /**
     * Category mode queues at most one feed, so the target is fixed at 1 before populating. The
     * category must be non-null because equalsIgnoreCase is called on it, and an unrecognised
     * category queues nothing, so no task starts and the hand-over never happens.
     */
    public RSSFeed(Context context, String category, boolean iscategory)
    {
        mListOfSites = new ArrayList<String>();
        mListOfRsssToParse = new ArrayList<String>();
        mContext = context;
        setNumberOfRssDone(0);
        setNumberOfRss(1);
        setMcategory(category);
        setMsubject(null);
        populateListOfRsssToParse(category);
        mListOfArticles = new ArrayList<RSSFeedMessage>();
        mCurrentPosition = 0;
        // Starts one task per pass while the position is below the queue's current size; the task
        // picks its URL by removing index 0, not by this position.
        while(mCurrentPosition < mListOfRsssToParse.size())
        {
            new ProcessInBackground().execute();
            mCurrentPosition ++;
        }
    }
    
    /**
     * The target starts at -1 and is replaced by the number of queued topic feeds; it stays -1 if
     * the context is null or the preference JSON fails, and then the list is never handed over.
     */
    public RSSFeed(Context context, String subject)
    {
        mListOfSites = new ArrayList<String>();
        mListOfRsssToParse = new ArrayList<String>();
        mContext = context;
        setNumberOfRssDone(0);
        setNumberOfRss(-1);  
        setMsubject(subject);
        setMcategory(null);
        populateListOfRsssToParse();
        mListOfArticles = new ArrayList<RSSFeedMessage>();
        mCurrentPosition = 0;
        while(mCurrentPosition < mListOfRsssToParse.size())
        {
            new ProcessInBackground().execute();
            mCurrentPosition ++;
        }
    }
    
    /**
     * Same flow as subject mode but with no subject, so every item from an allowed site is kept.
     */
    public RSSFeed(Context context)
    {
        mListOfSites = new ArrayList<String>();
        mListOfRsssToParse = new ArrayList<String>();
        mContext = context;
        setNumberOfRssDone(0);
        setNumberOfRss(-1);  
        setMsubject(null);
        setMcategory(null);
        populateListOfRsssToParse();
        mListOfArticles = new ArrayList<RSSFeedMessage>();
        mCurrentPosition = 0;
        while(mCurrentPosition < mListOfRsssToParse.size())
        {
            new ProcessInBackground().execute();
            mCurrentPosition ++;
        }
    }
    
    private void setMsubject(String subject)
    {
        mSubject = subject;
    }
    
    private String getMsubject()
    {
        return mSubject;
    }
    
    private void setMcategory(String category)
    {
        mCategory = category;
    }
    
    private String getMcategory()
    {
        return mCategory;
    }
    
    // Keeps the list ordered from newest to oldest
    private void insertIntoList(RSSFeedMessage rssFeedMessage)
    {
        // Inserts before the first article with a smaller epoch, so equal epochs land after
        // existing ones. Example: epochs [300, 200, 100] with a new 250 inserts at index 1 giving
        // [300, 250, 200, 100]; a new 50 finds nothing smaller and is appended.
        if(mListOfArticles.size() != 0)
        {
            for(int i=0;i<mListOfArticles.size();i++)
            {
                if((mListOfArticles.get(i).getPublicationDateEpoch()) < (rssFeedMessage.getPublicationDateEpoch()))
                    {
                        mListOfArticles.add(i,rssFeedMessage);
                        return;
                    }
            }
            mListOfArticles.add(rssFeedMessage);
        }
        else
            mListOfArticles.add(rssFeedMessage);
    }
    
    /**
     * An IOException is swallowed and null is returned instead, and doInBackground passes whatever
     * comes back straight to the parser.
     */
    private InputStream getInputStream(URL url)
    {
          try
          {
              return url.openConnection().getInputStream();
          } 
          catch (IOException e)
          {
              return null;
          }
    }
    
    private void setNumberOfRss(int numberOfRss)
    {
        mNumberOfRss = numberOfRss;
    }
    
    private int getNumberOfRss()
    {
        return mNumberOfRss;
    }
    
    private void setNumberOfRssDone(int number)
    {
        mNumberOfRssDone = number;
    }
    
    private int getNumberOfRssDone()
    {
        return mNumberOfRssDone;
    }
    
    /**
     * Returns the same list object the tasks insert into, not a copy.
     */
    public ArrayList<RSSFeedMessage> getListOfArticles()
    {
        return mListOfArticles;
    }
    
    /**
     * One task per queued feed; the Integer params are ignored and the String result is always
     * empty.
     */
    public class ProcessInBackground extends AsyncTask<Integer, Void, String>
    {
        int eventType;
        /**
         * The article being built between an item's start and end tags; isInsideItem keeps
         * channel-level title, link and description out of it.
         */
        RSSFeedMessage rfm;
        boolean isInsideItem = false;
        
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }
        
        private String parseUrlForCategory(String url)
        {
            // Feeds without "/topic/" in their URL, such as the general headlines feed, get the
            // fixed label returned in the else branch.
            if(url.contains("/topic/"))
            {
                // The +1 skips the leading slash, so the first token is "topic" and the second is
                // the section segment.
                String summary = url.substring((url.lastIndexOf("/topic/")+1));
                StringTokenizer tokenizer = new StringTokenizer(summary,"/");
                
                if(tokenizer.hasMoreElements())
                {
                    String temp = tokenizer.nextToken(); //topic
                    
                    if(tokenizer.hasMoreElements())
                    {
                        String category = tokenizer.nextToken();
                        
                        // Cuts the segment at its first dot and capitalises it. Example:
                        // ".../topic/BUSINESS.ro_ro/Afaceri?..." gives "BUSINESS.ro_ro", then
                        // "BUSINESS", then "Business".
                        if(category.contains("."))
                            category = category.substring(0, category.indexOf("."));
                        category = category.substring(0, 1).toUpperCase() + category.substring(1).toLowerCase();
                        return category;
                    }
                }
                // Reached when nothing follows "topic" in the URL.
                return "";
            }
            else
                return "Subiecte populare";
        }
        
        private String parseUrlForSite(String url)
        {
            String site = "";
            if(url.contains("www."))
            {
                String summary = url.substring((url.lastIndexOf("www.")+1));
                StringTokenizer tokenizer = new StringTokenizer(summary,".");
               
                if (tokenizer.hasMoreElements())
                {
                    String temp = tokenizer.nextToken(); //www
                   
                    if (tokenizer.hasMoreElements())
                    {
                        site = tokenizer.nextToken();
                        site = site.substring(0, 1).toUpperCase() + site.substring(1).toLowerCase();
                        return site;
                    }
                } 
                return "";
            }
            
            if(url.contains("http://"))
            {
                String summary = url.substring((url.indexOf("http://")+1));
                StringTokenizer tokenizer = new StringTokenizer(summary,"/");
               
                if (tokenizer.hasMoreElements())
                {
                    String temp = tokenizer.nextToken(); //http
                   
                    if (tokenizer.hasMoreElements())
                    {
                        site = tokenizer.nextToken();
                        if(site.contains("."))
                            site = site.substring(0, site.indexOf("."));
                        site = site.substring(0, 1).toUpperCase() + site.substring(1).toLowerCase();
                        return site;
                    }
                } 
                return "";
            }
             
            if(url.contains("https://"))
            {
                // Same as the http branch, with "ttps:" as the skipped first token.
                String summary = url.substring((url.indexOf("https://")+1));
                StringTokenizer tokenizer = new StringTokenizer(summary,"/");
               
                if (tokenizer.hasMoreElements())
                {
                    String temp = tokenizer.nextToken(); //https
               
                    if (tokenizer.hasMoreElements())
                    {
                        site = tokenizer.nextToken();
                        if(site.contains("."))
                            site = site.substring(0, site.indexOf("."));
                        site = site.substring(0, 1).toUpperCase() + site.substring(1).toLowerCase();
                        return site;
                    }
                } 
            }   
            return "";
        }
        
        
        @Override
        protected String doInBackground(Integer... params)
        {
            try
            {
                // The head URL is read before it is removed; its string is also kept so
                // parseUrlForCategory can label the items.
                URL url = new URL(mListOfRsssToParse.get(0));
                InputStream inputStream = getInputStream(url);
                
                String category = mListOfRsssToParse.get(0);
                // Removing the head consumes this feed, so the next task to run gets the following
                // URL.
                mListOfRsssToParse.remove(0);

                XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
                // With namespaces off, tag names are compared as written, e.g. "pubDate".
                xmlFactoryObject.setNamespaceAware(false);
                XmlPullParser myparser = xmlFactoryObject.newPullParser();
                
                myparser.setInput(inputStream, "UTF_8");
                
                isInsideItem = false;
                eventType = myparser.getEventType();
                String site = ""; 
                while(eventType != XmlPullParser.END_DOCUMENT)
                {
                    if(eventType == XmlPullParser.START_TAG)
                    {
                        // Each item start creates a fresh article labelled from the feed URL, and
                        // resets site so an item without a link keeps an empty site.
                        if(myparser.getName().equalsIgnoreCase("item"))
                        {
                            isInsideItem = true;
                            rfm = new RSSFeedMessage();
                            rfm.setCategory(parseUrlForCategory(category));
                             site = "";
                        }
                        else if(myparser.getName().equalsIgnoreCase("title"))
                        {
                            if(isInsideItem)
                                rfm.setTitle(myparser.nextText());
                        }
                        else if(myparser.getName().equalsIgnoreCase("link"))
                        {
                            if(isInsideItem)
                            {   
                                // The site is taken from the link right away; the article keeps
                                // the capitalised form, while the filter compares it lowercased.
                                rfm.setLink(myparser.nextText());
                                site = parseUrlForSite(rfm.getLink());
                                rfm.setSite(site);
                            }
                        }
                        else if(myparser.getName().equalsIgnoreCase("description"))
                        {
                            if(isInsideItem)
                                rfm.setDescription(myparser.nextText());
                        }
                        else if(myparser.getName().equalsIgnoreCase("pubDate"))
                        {
                            if(isInsideItem)
                                rfm.setPubDate(myparser.nextText());
                        }
                    }
                    else if(eventType == XmlPullParser.END_TAG)
                    {
                        if(myparser.getName().equalsIgnoreCase("item"))
                        {
                            isInsideItem = false;
                            if(mListOfSites.contains(site.toLowerCase()) || mListOfSites.contains("everything"))
                            {
                                if(getMsubject()!= null)
                                {
                                    // Strip Romanian diacritics before matching the subject
                                    String temp_title = rfm.getTitle().toLowerCase().replace('\u0103', 'a').replace('\u00e2', 'a').replace('\u00ee', 'i').replace('\u0219', 's').replace('\u021b', 't');
                                    // Only lowercased, then matched as a substring of the title.
                                    // Example: subject "romania" matches the title "România azi"
                                    // because the title becomes "romania azi".
                                    String temp_subject = getMsubject().toLowerCase();
                                    if(temp_title.contains(temp_subject))
                                        insertIntoList(rfm);
                                }
                                else
                                    insertIntoList(rfm);
                            }
                            else
                            {
                                // Items from sites not in the list are still kept whenever the
                                // shared category is non-null.
                                if(getMcategory() != null)
                                    insertIntoList(rfm);
                            }
                        }                 
                    }
                    eventType = myparser.next();
                }
            }
            catch(Exception e)
            {
                // Any exception, whether from the network, the parser or an item without a title,
                // ends this feed's loop. Articles already inserted stay, and onPostExecute still
                // runs because the method returns normally.
                Log.e("ALLVIEW " + TAG, e.toString());
            }
            return "";
        }
        
        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            // AsyncTask runs this on the main thread, so the counter is only changed there. A feed
            // that failed still counts as done, and the hand-over fires once, when the count
            // reaches the target.
            setNumberOfRssDone(getNumberOfRssDone() + 1);
            if(getNumberOfRss() == getNumberOfRssDone())
            {
                StiriSkill.prepareListOfArticles(getListOfArticles());
            }
        }
    }
    
    /**
     * Fills mListOfSites from the "publicatii" preference; the URL list is left as it is. Each
     * key enables one source name.
     */
    private void populateListOfSites()
    {
        // Reads the private "avi" preferences; a missing "publicatii" key parses as an empty
        // object, enables nothing, and falls back to addAllSites.
        SharedPreferences prefs = mContext.getSharedPreferences("avi", Context.MODE_PRIVATE);
      
        JSONObject publications;
        
        try
        {
            publications = new JSONObject(prefs.getString("publicatii", "{}"));
            // A key that is present and false adds nothing. A non-boolean value makes getBoolean
            // throw, which skips the remaining keys and the fallback.
            if(publications.has("unu"))
                if(publications.getBoolean("unu"))
                    mListOfSites.add("hotnews");
            if(publications.has("doi"))
                if(publications.getBoolean("doi"))
                    mListOfSites.add("zf");
            if(publications.has("trei"))
                if(publications.getBoolean("trei"))
                    mListOfSites.add("digi24");
            if(publications.has("patru"))
                if(publications.getBoolean("patru"))
                    mListOfSites.add("stirileprotv");
            if(publications.has("cinci"))
                if(publications.getBoolean("cinci"))
                    mListOfSites.add("ziare");
            if(publications.has("sase"))
                if(publications.getBoolean("sase"))
                    mListOfSites.add("mediafax");
            if(publications.has("sapte"))
                if(publications.getBoolean("sapte"))
                    mListOfSites.add("libertatea");
            if(publications.has("opt"))
                if(publications.getBoolean("opt"))
                    mListOfSites.add("realitatea");
            if(publications.has("noua"))
                if(publications.getBoolean("noua"))
                    mListOfSites.add("romanialibera");
            if(publications.has("zece"))
                if(publications.getBoolean("zece"))
                    mListOfSites.add("romaniatv");
            if(publications.has("unsprezece"))
                if(publications.getBoolean("unsprezece"))
                    mListOfSites.add("business24");
            if(publications.has("doisprezece"))
                if(publications.getBoolean("doisprezece"))
                    mListOfSites.add("evz");
            if(publications.has("treisprezece"))
                if(publications.getBoolean("treisprezece"))
                    mListOfSites.add("e-politic");
            if(publications.has("paisprezece"))
                if(publications.getBoolean("paisprezece"))
                    mListOfSites.add("activenews");
            if(publications.has("cincisprezece"))
                if(publications.getBoolean("cincisprezece"))
                    mListOfSites.add("forbes");
            // The fallback runs only when no source is enabled, and it adds "everything", so all
            // sites pass.
            if(mListOfSites.size() == 0)
                addAllSites();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Adds the fifteen source names plus "everything"; that last entry alone makes the site filter
     * accept any site, listed or not.
     */
    private void addAllSites()
    {
        mListOfSites.add("hotnews");      
        mListOfSites.add("zf");
        mListOfSites.add("digi24");
        mListOfSites.add("stirileprotv");
        mListOfSites.add("ziare");
        mListOfSites.add("mediafax");
        mListOfSites.add("libertatea");
        mListOfSites.add("realitatea");
        mListOfSites.add("romanialibera");
        mListOfSites.add("romaniatv");
        mListOfSites.add("business24");
        mListOfSites.add("evz");
        mListOfSites.add("e-politic");
        mListOfSites.add("activenews");
        mListOfSites.add("forbes");
        mListOfSites.add("everything");
    }
    
    private void populateListOfRsssToParse(String category)
    {
        // equalsIgnoreCase lets "Sport" or "SPORT" match; a name outside these eight adds no feed.
        if(category.equalsIgnoreCase("business"))
            mListOfRsssToParse.add("https://news.google.com/news/rss/headlines/section/topic/BUSINESS.ro_ro/Afaceri?ned=ro_ro&hl=ro&gl=RO");
        else if(category.equalsIgnoreCase("entertainment"))
            mListOfRsssToParse.add("https://news.google.com/news/rss/headlines/section/topic/ENTERTAINMENT.ro_ro/Divertisment?ned=ro_ro&hl=ro&gl=RO");
        else if(category.equalsIgnoreCase("health"))
            mListOfRsssToParse.add("https://news.google.com/news/rss/headlines/section/topic/HEALTH.ro_ro/S%C4%83n%C4%83tate?ned=ro_ro&hl=ro&gl=RO");
        else if(category.equalsIgnoreCase("local"))
            mListOfRsssToParse.add("https://news.google.com/news/rss/?ned=ro_ro&gl=RO&hl=ro");
        else if(category.equalsIgnoreCase("science"))
            mListOfRsssToParse.add("https://news.google.com/news/rss/headlines/section/topic/SCIENCE.ro_ro/Science?ned=ro_ro&hl=ro&gl=RO");
        else if(category.equalsIgnoreCase("sport"))
            mListOfRsssToParse.add("https://news.google.com/news/rss/headlines/section/topic/SPORTS.ro_ro/Sport?ned=ro_ro&hl=ro&gl=RO");
        else if(category.equalsIgnoreCase("technology"))
            mListOfRsssToParse.add("https://news.google.com/news/rss/headlines/section/topic/TECHNOLOGY.ro_ro/Tehnologie?ned=ro_ro&hl=ro&gl=RO");
        else if(category.equalsIgnoreCase("world"))
            mListOfRsssToParse.add("https://news.google.com/news/rss/headlines/section/topic/WORLD.ro_ro/Interna%C8%9Bional?ned=ro_ro&hl=ro&gl=RO");
        // Added for every category, so category mode applies no site filter.
        mListOfSites.add("everything");
    }
    
    private void populateListOfRsssToParse()
    {
        // With a null context nothing is queued and the target stays -1.
        if(mContext!= null)
        {
            SharedPreferences prefs = mContext.getSharedPreferences("avi", Context.MODE_PRIVATE);
          
            JSONObject publications = null;
            
            try
            {
                // Each key set to true in "topicuri" queues one feed, in the order of the checks
                // below.
                publications = new JSONObject(prefs.getString("topicuri", "{}"));
                if(publications.has("unu"))
                    if(publications.getBoolean("unu"))
                        mListOfRsssToParse.add("https://news.google.com/news/rss/?ned=ro_ro&gl=RO&hl=ro");
                if(publications.has("doi"))
                    if(publications.getBoolean("doi"))
                        mListOfRsssToParse.add("https://news.google.com/news/rss/headlines/section/topic/WORLD.ro_ro/Interna%C8%9Bional?ned=ro_ro&hl=ro&gl=RO");
                if(publications.has("trei"))
                    if(publications.getBoolean("trei"))
                        mListOfRsssToParse.add("https://news.google.com/news/rss/headlines/section/topic/NATION.ro_ro/Rom%C3%A2nia?ned=ro_ro&hl=ro&gl=RO");
                if(publications.has("patru"))
                    if(publications.getBoolean("patru"))
                        mListOfRsssToParse.add("https://news.google.com/news/rss/headlines/section/topic/BUSINESS.ro_ro/Afaceri?ned=ro_ro&hl=ro&gl=RO");
                if(publications.has("cinci"))
                    if(publications.getBoolean("cinci"))
                        mListOfRsssToParse.add("https://news.google.com/news/rss/headlines/section/topic/TECHNOLOGY.ro_ro/Tehnologie?ned=ro_ro&hl=ro&gl=RO");
                if(publications.has("sase"))
                    if(publications.getBoolean("sase"))
                        mListOfRsssToParse.add("https://news.google.com/news/rss/headlines/section/topic/ENTERTAINMENT.ro_ro/Divertisment?ned=ro_ro&hl=ro&gl=RO");
                if(publications.has("sapte"))
                    if(publications.getBoolean("sapte"))
                        mListOfRsssToParse.add("https://news.google.com/news/rss/headlines/section/topic/SPORTS.ro_ro/Sport?ned=ro_ro&hl=ro&gl=RO");
               if(publications.has("opt"))
                    if(publications.getBoolean("opt"))
                        mListOfRsssToParse.add("https://news.google.com/news/rss/headlines/section/topic/SCIENCE.ro_ro/Science?ned=ro_ro&hl=ro&gl=RO");
                if(publications.has("noua"))
                   if(publications.getBoolean("noua"))
                        mListOfRsssToParse.add("https://news.google.com/news/rss/headlines/section/topic/HEALTH.ro_ro/S%C4%83n%C4%83tate?ned=ro_ro&hl=ro&gl=RO");
                // When no topic is enabled, all nine feeds are queued instead.
                if(mListOfRsssToParse.size() == 0)
                    addAllTopics();
                   
                // Set after the fallback so the target equals the number of queued feeds. The site
                // list is filled afterwards because it affects only filtering.
                setNumberOfRss(mListOfRsssToParse.size());
                populateListOfSites();
            }
            catch (JSONException e)
            {
                // On a JSON error neither the target nor the site list is set, so the target stays
                // -1 and items are kept only when a category is set.
                e.printStackTrace();
            }
          }     
    }
    
    /**
     * Queues the nine topic feeds in the same order as the preference keys unu through noua.
     */
    private void addAllTopics()
    {
        mListOfRsssToParse.add("https://news.google.com/news/rss/?ned=ro_ro&gl=RO&hl=ro");
        mListOfRsssToParse.add("https://news.google.com/news/rss/headlines/section/topic/WORLD.ro_ro/Interna%C8%9Bional?ned=ro_ro&hl=ro&gl=RO");
        mListOfRsssToParse.add("https://news.google.com/news/rss/headlines/section/topic/NATION.ro_ro/Rom%C3%A2nia?ned=ro_ro&hl=ro&gl=RO");
        mListOfRsssToParse.add("https://news.google.com/news/rss/headlines/section/topic/BUSINESS.ro_ro/Afaceri?ned=ro_ro&hl=ro&gl=RO");
        mListOfRsssToParse.add("https://news.google.com/news/rss/headlines/section/topic/TECHNOLOGY.ro_ro/Tehnologie?ned=ro_ro&hl=ro&gl=RO");
        mListOfRsssToParse.add("https://news.google.com/news/rss/headlines/section/topic/ENTERTAINMENT.ro_ro/Divertisment?ned=ro_ro&hl=ro&gl=RO");
        mListOfRsssToParse.add("https://news.google.com/news/rss/headlines/section/topic/SPORTS.ro_ro/Sport?ned=ro_ro&hl=ro&gl=RO");
        mListOfRsssToParse.add("https://news.google.com/news/rss/headlines/section/topic/SCIENCE.ro_ro/Science?ned=ro_ro&hl=ro&gl=RO");
        mListOfRsssToParse.add("https://news.google.com/news/rss/headlines/section/topic/HEALTH.ro_ro/S%C4%83n%C4%83tate?ned=ro_ro&hl=ro&gl=RO");
    }
    
}
