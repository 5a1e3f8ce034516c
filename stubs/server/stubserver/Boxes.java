/*
 * Answers search, horoscope, calendar, name-day, YouTube, food-order, TV-film and news commands
 * only from fixed data in boxes.json, tv.json and news.json: a search or video request finds only
 * entries whose keys are listed there, and a horoscope is assembled by rotating stored phrases by
 * day of year and sign.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Assistant's rules whose replies carry a chat box (EXTRA_BOX) that MainHistoryAdapter draws:
 * search, horoscope, Christian calendar, name days, YouTube, restaurants (vertical list), a
 * restaurant's menu (menu items), the order (item list, "Sterge produsul N"), films on TV
 * (CINEMAGIA) and the news box. Data: stubs/data/boxes.json, tv.json and news.json; the order is
 * kept on the user (key "cart").
 */
class Boxes {
    static final String[] MONTHS_RO = {"ianuarie", "februarie", "martie", "aprilie", "mai", "iunie", "iulie", "august", "septembrie",
            "octombrie", "noiembrie", "decembrie"};
    static final String[] MONTHS_EN = {"january", "february", "march", "april", "may", "june", "july", "august", "september",
            "october", "november", "december"};

    static JsonObject data() {
        return Backend.read("boxes.json");
    }

    /** The reply: message, open_app 0, state 0, EXTRA_BOX {type, value}; suggestions only when asked
     * for (VoiceManager copies them into the box value, and some boxes iterate its keys). */
    static JsonObject box(Assistant.Cmd c, String message, String type, JsonObject value, boolean suggestions) {
        JsonObject o = Assistant.say(c, message);
        if (!suggestions) o.remove("suggestions");
        JsonObject box = new JsonObject();
        box.addProperty("type", type);
        box.add("value", value);
        o.add("EXTRA_BOX", box);
        return o;
    }

    static String s(JsonElement e) {
        return e.getAsString();
    }

    /** The day a command names: "6 decembrie" / "december 6", "mâine", else today. */
    static LocalDate day(Assistant.Cmd c) {
        for (String a : c.alts) {
            String months = String.join("|", MONTHS_RO) + "|" + String.join("|", MONTHS_EN);
            Matcher m = Pattern.compile("(\\d{1,2}) (" + months + ")|(" + months + ") (\\d{1,2})").matcher(Assistant.fold(a));
            while (m.find()) {
                String month = m.group(2) != null ? m.group(2) : m.group(3);
                int d = Integer.parseInt(m.group(1) != null ? m.group(1) : m.group(4));
                for (int i = 0; i < 12; i++) {
                    if (month.equals(MONTHS_RO[i]) || month.equals(MONTHS_EN[i])) return LocalDate.of(LocalDate.now().getYear(), i + 1, d);
                }
            }
        }
        return LocalDate.now().plusDays(c.has("maine", "tomorrow") ? 1 : 0);
    }

    static String said(Assistant.Cmd c, LocalDate d) {
        if (d.equals(LocalDate.now())) return c.t("azi", "today");
        if (d.equals(LocalDate.now().plusDays(1))) return c.t("mâine", "tomorrow");
        return c.t("pe " + d.getDayOfMonth() + " " + MONTHS_RO[d.getMonthValue() - 1], "on " + MONTHS_EN[d.getMonthValue() - 1] + " " + d.getDayOfMonth());
    }

    static String md(LocalDate d) {
        return d.format(DateTimeFormatter.ofPattern("MM-dd"));
    }

    /** The calendar entry of that day, or null. */
    static JsonObject feast(LocalDate d) {
        for (JsonElement e : data().getAsJsonArray("calendar")) if (s(e.getAsJsonObject().get("date")).equals(md(d))) return e.getAsJsonObject();
        return null;
    }

    /** "caută Dunărea", "ce este Castelul Bran", "cine a fost Eminescu", "search the Danube". */
    static JsonObject search(Assistant.Cmd c) {
        String q = Assistant.find(c, "^(?:cauta(?: pe internet)?|ce este|cine a fost|cine este|spune-mi despre|search(?: for)?|what is|who was|tell me about) (.+)$");
        if (q == null) return null;
        for (JsonElement e : data().getAsJsonArray("search")) {
            JsonObject r = e.getAsJsonObject();
            for (JsonElement k : r.getAsJsonArray("keys")) {
                if ((" " + Assistant.norm(q) + " ").contains(s(k))) {
                    JsonObject v = new JsonObject();
                    v.add("url", r.get("url"));
                    v.add("title", r.get("title"));
                    v.add("text", r.get("text"));
                    return box(c, c.t("Iată ce am găsit despre " + s(r.get("title")) + ".", "Here is what I found about " + s(r.get("title")) + "."),
                            "SEARCH_BOX", v, true);
                }
            }
        }
        return c.has("cauta", "search") ? Assistant.say(c, c.t("Nu am găsit nimic despre " + q + ".", "I found nothing about " + q + ".")) : null;
    }

    /** "horoscop berbec", "arata horoscop" (the sign of the user's birthday), "horoscope leo". */
    static JsonObject horoscope(Assistant.Cmd c) {
        if (!c.has("horoscop", "zodia")) return null;
        JsonArray signs = data().getAsJsonArray("signs");
        int sign = -1;
        for (int i = 0; i < signs.size(); i++) {
            if (c.has(" " + s(signs.get(i).getAsJsonArray().get(0)) + " ", " " + s(signs.get(i).getAsJsonArray().get(1)) + " ")) sign = i;
        }
        JsonElement birthday = c.user == null ? null : c.user.getAsJsonObject("personal").get("birthday");
        if (sign < 0 && birthday != null && !birthday.isJsonNull()) {
            String born = md(Instant.ofEpochSecond(Long.parseLong(s(birthday))).atZone(java.time.ZoneOffset.UTC).toLocalDate());
            String best = "";
            for (int i = 0; i < signs.size(); i++) {
                String from = s(signs.get(i).getAsJsonArray().get(2));
                if (from.compareTo(born) <= 0 && from.compareTo(best) > 0) {
                    best = from;
                    sign = i;
                }
            }
            if (sign < 0) sign = 0; // before 20 January: Capricorn, which began on 22 December
        }
        if (sign < 0) return Assistant.say(c, c.t("Spune-mi zodia ta, de exemplu „horoscop berbec”.", "Tell me your sign, e.g. \"horoscope aries\"."));
        LocalDate today = LocalDate.now();
        StringBuilder text = new StringBuilder();
        JsonArray parts = data().getAsJsonArray("horoscope");
        for (int i = 0; i < parts.size(); i++) {
            JsonArray p = parts.get(i).getAsJsonArray();
            text.append(i == 0 ? "" : "\n").append(s(p.get((today.getDayOfYear() + sign * (i + 1)) % p.size())));
        }
        String name = s(signs.get(sign).getAsJsonArray().get(0));
        JsonObject v = new JsonObject();
        v.addProperty("title", name + ", " + today.getDayOfMonth() + " " + MONTHS_RO[today.getMonthValue() - 1]);
        v.addProperty("content", text.toString());
        return box(c, c.t("Iată horoscopul zilei pentru zodia " + name + ".", "Here is today's horoscope for " + name + "."), "HOROSCOPE_BOX", v, true);
    }

    /** "ce sfânt e azi", "sfântul zilei", "ce sfânt e pe 6 decembrie": that day's feast, else the next one. */
    static JsonObject calendar(Assistant.Cmd c) {
        if (!c.has("ce sfant", "sfantul zilei", "sfintii zilei", "calendar crestin", "calendar ortodox", "saint of the day")) return null;
        LocalDate d = day(c), at = d;
        JsonObject f = feast(d);
        while (f == null) f = feast(at = at.plusDays(1));
        JsonObject v = new JsonObject();
        v.add("url", f.get("url"));
        v.add("title", f.get("title"));
        v.addProperty("date", at.toString());
        String title = s(f.get("title"));
        return box(c, at.equals(d) ? c.t("Sărbătoarea " + said(c, d) + ": " + title + ".", "The feast " + said(c, d) + ": " + title + ".")
                : c.t("Nu e o sărbătoare mare " + said(c, d) + ". Următoarea este " + said(c, at) + ": " + title + ".",
                "No great feast " + said(c, d) + ". The next one is " + said(c, at) + ": " + title + "."), "CALENDAR_BOX", v, true);
    }

    /** "cine își serbează onomastica azi / pe 6 decembrie": the contacts named for that day's feast. */
    static JsonObject onomastic(Assistant.Cmd c) {
        if (!c.has("onomastic", "isi serbeaza", "isi sarbatoreste", "ziua numelui", "name day")) return null;
        LocalDate d = day(c);
        JsonObject f = feast(d);
        JsonObject v = new JsonObject();
        List<String> who = new ArrayList<>();
        for (JsonElement e : data().getAsJsonArray("contacts")) {
            JsonObject p = e.getAsJsonObject();
            String first = Assistant.fold(s(p.get("name")).split(" ")[0]);
            for (JsonElement n : f == null ? new JsonArray() : f.getAsJsonArray("names")) {
                if (Assistant.fold(s(n)).equals(first)) {
                    v.add(String.valueOf(v.size() + 1), p.deepCopy());
                    who.add(s(p.get("name")));
                }
            }
        }
        // ListGeneratorOnomasticView takes every key of the value for a contact: no suggestions here.
        return box(c, who.isEmpty() ? c.t("Niciun contact nu își serbează onomastica " + said(c, d) + ".", "None of your contacts has a name day " + said(c, d) + ".")
                : c.t("Își serbează onomastica " + said(c, d) + ": " + String.join(", ", who) + ".", "Name day " + said(c, d) + ": " + String.join(", ", who) + "."),
                "ONOMASTIC_BOX", v, false);
    }

    /** "pune Hora Unirii pe YouTube", "youtube ciocârlia", "play doina on youtube". */
    static JsonObject youtube(Assistant.Cmd c) {
        String q = Assistant.find(c, "^(?:pune|canta|reda|asculta|play|porneste)(?: melodia| piesa| cantecul| videoclipul| the song)? (.+?)(?: pe youtube| on youtube)?$");
        if (q == null) q = Assistant.find(c, "^youtube (.+)$");
        if (q == null) return null;
        for (JsonElement e : data().getAsJsonArray("videos")) {
            JsonObject r = e.getAsJsonObject();
            for (JsonElement k : r.getAsJsonArray("keys")) {
                if ((" " + Assistant.norm(q) + " ").contains(s(k))) {
                    JsonObject v = new JsonObject();
                    v.add("song", r.get("id"));
                    v.addProperty("thumbnail", "http://localhost:" + Backend.PORT + "/img/tv.png");
                    v.add("title", r.get("title"));
                    return box(c, c.t("Pornesc „" + s(r.get("title")) + "” pe YouTube.", "Playing \"" + s(r.get("title")) + "\" on YouTube."), "YOUTUBE_BOX", v, true);
                }
            }
        }
        return c.has("youtube") ? Assistant.say(c, c.t("Nu am găsit „" + q + "” pe YouTube.", "I found no \"" + q + "\" on YouTube.")) : null;
    }

    static JsonArray cart(Assistant.Cmd c) {
        return c.user == null ? new JsonArray() : Backend.array(c.user, "cart");
    }

    /** The order as ITEM_LIST_BOX (command_confirmation [{title, extra, price}]), or no box when empty. */
    static JsonObject order(Assistant.Cmd c, String said) {
        JsonArray items = cart(c);
        int total = 0;
        for (JsonElement e : items) total += Integer.parseInt(s(e.getAsJsonObject().get("price")).split(" ")[0]);
        if (items.size() == 0) return Assistant.say(c, said + c.t("Comanda ta este goală.", "Your order is empty."));
        JsonObject v = new JsonObject();
        v.add("command_confirmation", items.deepCopy());
        return box(c, said + c.t("Comanda ta: " + items.size() + (items.size() == 1 ? " produs" : " produse") + ", " + total + " lei.",
                "Your order: " + items.size() + (items.size() == 1 ? " item" : " items") + ", " + total + " lei."), "ITEM_LIST_BOX", v, true);
    }

    /** Food: "comandă mâncare" lists the restaurants; a restaurant's name shows its menu; a product's
     * name adds it to the order; "Sterge produsul N" removes the Nth; "comanda mea" shows the order. */
    static JsonObject food(Assistant.Cmd c) {
        String n = Assistant.find(c, "^(?:sterge|elimina|delete|remove)(?: produsul| item)? (\\d+)$");
        if (n != null) {
            JsonArray items = cart(c);
            int i = Integer.parseInt(n) - 1;
            if (i < 0 || i >= items.size()) return order(c, c.t("Nu există produsul " + n + ". ", "There is no item " + n + ". "));
            String title = s(items.remove(i).getAsJsonObject().get("title"));
            return order(c, c.t("Am șters " + title + ". ", "Removed " + title + ". "));
        }
        if (c.has("comanda mea", "cosul meu", "ce am comandat", "my order")) return order(c, "");
        JsonArray restaurants = data().getAsJsonArray("restaurants");
        for (JsonElement e : restaurants) {
            JsonObject r = e.getAsJsonObject();
            for (JsonElement p : r.getAsJsonArray("products")) {
                JsonArray a = p.getAsJsonArray();
                if (!c.has(s(a.get(0)))) continue;
                JsonObject item = new JsonObject();
                item.add("title", a.get(0));
                item.add("extra", r.get("name"));
                item.addProperty("price", s(a.get(2)) + " lei");
                cart(c).add(item);
                return order(c, c.t("Am adăugat " + s(a.get(0)) + ". ", "Added " + s(a.get(0)) + ". "));
            }
        }
        for (JsonElement e : restaurants) {
            JsonObject r = e.getAsJsonObject();
            if (!c.has(s(r.get("name")))) continue;
            JsonArray list = new JsonArray();
            for (JsonElement p : r.getAsJsonArray("products")) {
                JsonArray a = p.getAsJsonArray();
                JsonObject o = new JsonObject();
                o.addProperty("img", "http://localhost:" + Backend.PORT + "/img/tv.png");
                o.add("title", a.get(0));
                o.add("description", a.get(1));
                o.add("price", a.get(2));
                list.add(o);
            }
            JsonObject v = new JsonObject();
            v.add("product_list", list);
            return box(c, c.t("Meniul " + s(r.get("name")) + ". Alege un produs.", s(r.get("name")) + " menu. Pick a product."), "MENU_ITEMS_BOX", v, true);
        }
        if (!c.has("comand mancare", "comanda mancare", "comanda de mancare", "mi e foame", "restaurant", "order food", "hungry")) return null;
        JsonArray names = new JsonArray();
        for (JsonElement e : restaurants) {
            JsonObject o = new JsonObject();
            o.add("text", e.getAsJsonObject().get("name"));
            names.add(o);
        }
        JsonObject v = new JsonObject();
        v.add("vertical_suggestions", names);
        return box(c, c.t("De la ce restaurant comanzi?", "Which restaurant do you order from?"), "GENERIC_VERTICAL_BOX", v, true);
    }

    static final DateTimeFormatter CINEMA_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx");

    /** "ce filme sunt la TV (mâine)", "movies on TV": that day's films of the TV schedule (tv.json). */
    static JsonObject cinema(Assistant.Cmd c) {
        if (!c.has("filme", "movies")) return null;
        LocalDate d = day(c);
        JsonArray list = new JsonArray();
        for (JsonElement ch : Tv.schedule(d)) {
            for (JsonElement p : ch.getAsJsonObject().getAsJsonArray("schedule")) {
                JsonObject item = p.getAsJsonObject(), movie = Backend.tv.getAsJsonObject("movies").getAsJsonObject(s(item.get("elastic_id")));
                if (movie == null || !s(movie.get("related")).equals("filme")) continue;
                JsonObject src = new JsonObject();
                src.addProperty("start", CINEMA_TIME.format(ZonedDateTime.parse(s(item.get("time_start")), Backend.TV_TIME)));
                src.addProperty("stop", CINEMA_TIME.format(ZonedDateTime.parse(s(item.get("time_stop")), Backend.TV_TIME)));
                src.addProperty("title", s(item.get("name")).replaceFirst("^Film: ", ""));
                JsonObject o = new JsonObject();
                o.add("stationName", ch.getAsJsonObject().get("name"));
                o.add("_source", src);
                list.add(o);
            }
        }
        JsonObject v = new JsonObject();
        v.add("movie_list", list);
        return box(c, c.t("Filme la TV " + said(c, d) + ": " + list.size() + ".", "Films on TV " + said(c, d) + ": " + list.size() + "."), "CINEMAGIA", v, true);
    }

    /** "ce s-a mai întâmplat", "titlurile zilei", "headlines": how many top stories there are, and the
     * news box that starts them. */
    static JsonObject newsBox(Assistant.Cmd c) {
        if (!c.has("ce s a intamplat", "ce s a mai intamplat", "titlurile zilei", "headlines", "what happened")) return null;
        int n = Backend.news.getAsJsonArray("TOP").size();
        return box(c, c.t("Am " + n + " știri noi pentru tine. Apasă pe „Știri” ca să le asculți.", "I have " + n + " new stories for you. Tap \"News\" to hear them."),
                "STIRI_BOX", new JsonObject(), true);
    }
}
