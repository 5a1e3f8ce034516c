/*
 * Every day gets the same per-channel programme from tv.json, only re-dated to the requested day
 * in Backend.zone(), so schedules for different days differ in their times alone, and every row
 * except "urmeaza" is a fixed list.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * TV data for the backend stand-in, from stubs/data/tv.json: today's schedule per channel
 * (api/get_tv_schedule), movie info (api/get_movie_info) and the nine rows the TV screen shows
 * (rows(), for the assistant's TV replies). Items carry the keys TvManager and ProgramTvActivity read.
 */
class Tv {
    static final String[] ROWS = {"urmeaza", "filme", "seriale", "emisiuni", "stiri", "sport", "muzica", "desene", "retete"};

    static JsonObject item(String name, String elasticId, String youtubeId) {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        o.addProperty("elastic_id", elasticId);
        o.addProperty("youtube_id", youtubeId);
        o.addProperty("high_img_url", "http://localhost:" + Backend.PORT + "/img/tv.png");
        o.addProperty("default_img_url", "http://localhost:" + Backend.PORT + "/img/tv.png");
        return o;
    }

    /** [{"name": channel, "schedule": [items with time_start, time_stop, location]}] for the day. */
    static JsonArray schedule(LocalDate day) {
        JsonArray out = new JsonArray();
        for (JsonElement c : Backend.tv.getAsJsonArray("channels")) {
            JsonObject ch = c.getAsJsonObject();
            JsonArray items = new JsonArray();
            for (JsonElement p : ch.getAsJsonArray("schedule")) {
                JsonArray a = p.getAsJsonArray();
                ZonedDateTime start = day.atTime(LocalTime.parse(a.get(0).getAsString())).atZone(Backend.zone());
                JsonObject o = item(a.get(2).getAsString(), a.get(3).getAsString(), a.get(4).getAsString());
                o.addProperty("time_start", Backend.tvTime(start));
                o.addProperty("time_stop", Backend.tvTime(start.plusMinutes(a.get(1).getAsInt())));
                o.addProperty("location", ch.get("location").getAsString());
                items.add(o);
            }
            JsonObject o = new JsonObject();
            o.addProperty("name", ch.get("name").getAsString());
            o.add("schedule", items);
            out.add(o);
        }
        return out;
    }

    /** {"results": [9 rows {row_id, results}]}; "urmeaza" holds the programmes running now (first)
     * and those starting in the next three hours (the schedules of yesterday, today and tomorrow,
     * so that it holds around midnight too), or [{}] (the empty row) when there are none. */
    static JsonObject rows(ZonedDateTime now) {
        JsonArray rows = new JsonArray();
        for (String id : ROWS) {
            JsonArray items = new JsonArray();
            if (id.equals("urmeaza")) {
                List<JsonObject> found = new ArrayList<>();
                for (int d = -1; d <= 1; d++) {
                    for (JsonElement c : schedule(now.toLocalDate().plusDays(d))) {
                        for (JsonElement p : c.getAsJsonObject().getAsJsonArray("schedule")) {
                            ZonedDateTime start = ZonedDateTime.parse(p.getAsJsonObject().get("time_start").getAsString(), Backend.TV_TIME);
                            ZonedDateTime stop = ZonedDateTime.parse(p.getAsJsonObject().get("time_stop").getAsString(), Backend.TV_TIME);
                            if (stop.isAfter(now) && start.isBefore(now.plusHours(3))) found.add(p.getAsJsonObject());
                        }
                    }
                }
                found.sort(Comparator.comparing(p -> p.get("time_start").getAsString()));
                for (JsonObject p : found) items.add(p);
                if (items.size() == 0) items.add(new JsonObject());
            } else {
                for (JsonElement p : Backend.tv.getAsJsonObject("rows").getAsJsonArray(id)) {
                    JsonArray a = p.getAsJsonArray();
                    items.add(item(a.get(0).getAsString(), a.get(1).getAsString(), a.get(2).getAsString()));
                }
            }
            JsonObject row = new JsonObject();
            row.addProperty("row_id", id);
            row.add("results", items);
            rows.add(row);
        }
        JsonObject o = new JsonObject();
        o.add("results", rows);
        return o;
    }

    static void movieInfo(Backend.Ex e) throws IOException {
        JsonObject m = Backend.tv.getAsJsonObject("movies").getAsJsonObject(e.p("elastic_id"));
        if (m == null) {
            e.text(404, "no movie " + e.p("elastic_id"));
            return;
        }
        JsonObject o = new JsonObject();
        o.addProperty("desc", m.get("desc").getAsString());
        if (m.has("actors")) {
            JsonArray actors = new JsonArray();
            for (JsonElement a : m.getAsJsonArray("actors")) {
                JsonObject actor = new JsonObject();
                actor.addProperty("name", a.getAsString());
                actor.addProperty("image", "http://localhost:" + Backend.PORT + "/img/actor.png");
                actors.add(actor);
            }
            o.add("actor", actors);
        }
        JsonArray related = new JsonArray();
        for (JsonElement p : Backend.tv.getAsJsonObject("rows").getAsJsonArray(m.get("related").getAsString())) {
            JsonArray a = p.getAsJsonArray();
            if (!a.get(1).getAsString().equals(e.p("elastic_id"))) related.add(item(a.get(0).getAsString(), a.get(1).getAsString(), a.get(2).getAsString()));
        }
        o.add("youtube_suggestions", related);
        e.json(200, o);
    }
}
