/*
 * Builds each feed from the fixed articles in news.json rather than live news, with the topic
 * taken from the path after "/topic/" (TOP when absent), a 404 text reply for an unknown topic,
 * and every pubDate set to the current UTC time minus the article's stored hours.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * The Google News RSS feeds RSSFeed reads (https://news.google.com/news/rss/... on port 443),
 * built from stubs/data/news.json: one feed per topic ("/topic/BUSINESS.ro_ro/..." -> BUSINESS,
 * no topic -> TOP). Items are dated relative to now; links are https://www.<site>.ro/... so that
 * RSSFeed finds the site name.
 */
class News {
    static final DateTimeFormatter RFC822 = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);

    static void feed(Backend.Ex e) throws IOException {
        String topic = "TOP";
        int i = e.path.indexOf("/topic/");
        if (i >= 0) topic = e.path.substring(i + 7).split("[./]")[0].toUpperCase(Locale.ROOT);
        JsonArray articles = Backend.news.getAsJsonArray(topic);
        if (articles == null) {
            e.text(404, "no topic " + topic);
            return;
        }
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>");
        sb.append("<title>").append(topic).append(" - Google News</title><link>https://news.google.com</link><language>ro</language>\n");
        for (JsonElement a : articles) {
            JsonArray art = a.getAsJsonArray();
            String site = art.get(0).getAsString(), title = art.get(1).getAsString();
            String link = "https://www." + site + ".ro/articol/" + Math.abs(title.hashCode());
            sb.append("<item><title>").append(xml(title)).append("</title><link>").append(link).append("</link><guid>").append(link)
                    .append("</guid><pubDate>").append(RFC822.format(now.minusHours(art.get(3).getAsInt()))).append("</pubDate><description>")
                    .append(xml(art.get(2).getAsString())).append("</description><source url=\"https://www.").append(site).append(".ro\">")
                    .append(site).append("</source></item>\n");
        }
        sb.append("</channel></rss>\n");
        e.send(200, "application/rss+xml; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
