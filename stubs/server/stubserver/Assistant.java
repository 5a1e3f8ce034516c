package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.Normalizer;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the assistant's language understanding behind api/send_message: an ordered list of
 * keyword rules (Romanian and English). Each rule looks at the command (the alternatives in
 * message_options, separated by "|") and its context (language, open_app, state, input_type, the
 * user) and either returns the reply JSON VoiceManager, the chat boxes and ComandManager read, or
 * null to let the next rule try. The last rule, chat, always answers.
 * To add a rule: write a method "static JsonObject name(Cmd c)" and add it to RULES before chat.
 */
public class Assistant {
    interface Rule {
        JsonObject reply(Cmd c);
    }

    static final List<Rule> RULES = Collections.unmodifiableList(Arrays.<Rule>asList(
            Assistant::nameListener, Assistant::notificationAnswer, Assistant::savedAddress, Assistant::birthday, Assistant::castDevice, Assistant::call, Assistant::sms, Assistant::suggestContacts, Assistant::addPrompt, Assistant::alarm, Assistant::reminder, Assistant::todo, Assistant::shopping, Assistant::showList,
            Assistant::weather, Boxes::newsBox, Assistant::newsSettings, Assistant::news, Boxes::cinema, Assistant::tv, Assistant::navigate, Assistant::openApp,
            Boxes::food, Boxes::search, Boxes::horoscope, Boxes::calendar, Boxes::onomastic, Boxes::youtube,
            Assistant::contactAnswer, Assistant::chat
    ));

    /** One command and its context. */
    public static final class Cmd {
        public final List<String> alts = new ArrayList<>();
        public final String text, language, inputType;
        public final int openApp, state;
        public final JsonObject user;

        Cmd(Map<String, String> q, JsonObject user) {
            for (String a : get(q, "message_options").split("\\|")) if (!a.trim().isEmpty()) alts.add(a.trim());
            if (alts.isEmpty()) alts.add("");
            text = alts.get(0);
            String l = get(q, "language").toLowerCase(Locale.ROOT);
            language = l.isEmpty() || l.startsWith("rom") ? "ro" : l;
            inputType = get(q, "input_type");
            openApp = num(get(q, "open_app"));
            state = num(get(q, "state"));
            this.user = user;
        }

        /** True when an alternative holds one of the words (case and diacritics ignored). */
        public boolean has(String... words) {
            for (String a : alts) for (String w : words) if ((" " + norm(a) + " ").contains(norm(w))) return true;
            return false;
        }

        /** The Romanian or the English text, by the command's language. */
        public String t(String ro, String en) {
            return language.equals("en") ? en : ro;
        }

        static String get(Map<String, String> q, String k) {
            return q.containsKey(k) ? q.get(k) : "";
        }

        static int num(String s) {
            try {
                return Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    /** Lower case with Romanian diacritics folded, one char for one char (so indexes still fit the original). */
    static String fold(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (char ch : s.toCharArray()) {
            int i = "ăâîșşțţĂÂÎȘŞȚŢ".indexOf(ch);
            b.append(i < 0 ? Character.toLowerCase(ch) : "aaisstt".charAt(i % 7));
        }
        return b.toString();
    }

    /** Group 1 of the first alternative that the pattern (written in folded text) finds, taken from the
     * original text; null when none matches. */
    static String find(Cmd c, String regex) {
        for (String a : c.alts) {
            Matcher m = Pattern.compile(regex).matcher(fold(a));
            if (m.find()) return a.substring(m.start(1), m.end(1)).trim().replaceAll("[.?!]+$", "");
        }
        return null;
    }

    /** The text without diacritics, case kept: names for ContactChooserActivity, which takes them off the contacts' names only. */
    static String plain(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    static String norm(String s) {
        return Normalizer.normalize(s.toLowerCase(Locale.ROOT), Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .replaceAll("[^a-z0-9 ]", " ").replaceAll(" +", " ");
    }

    /** The reply to api/send_message with these query parameters, for this user (may be null). */
    public static JsonObject reply(Map<String, String> query, JsonObject user) {
        Cmd c = new Cmd(query, user);
        // After an add prompt (addPrompt, asked on the main screen: open_app 0) the answer is read as the whole command it asked for.
        for (String[] p : ADD_PROMPTS) {
            if (c.openApp == 0 && c.state == Cmd.num(p[1])) c.alts.replaceAll(a -> p[2].replace("%", a));
        }
        // "... peste 5 secunde" / "... in 5 seconds": the action waits that long (the app shows a cancel circle).
        String wait = find(c, " (?:peste|in) (\\d+) (?:de )?(?:secunde|seconds)$");
        if (wait != null) c.alts.replaceAll(a -> a.replaceFirst("(?i) (?:peste|[iî]n) \\d+ (?:de )?(?:secunde|seconds)$", ""));
        for (Rule r : RULES) {
            JsonObject o = r.reply(c);
            if (o != null) {
                if (!o.has("open_app")) o.addProperty("open_app", 0);
                if (wait != null && o.has("action")) o.addProperty("delay", Integer.parseInt(wait) * 1000);
                return o;
            }
        }
        throw new IllegalStateException("no rule answered");
    }

    /** A plain chat reply: the message, open_app 0, state 0 and three suggestions. */
    static JsonObject say(Cmd c, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("open_app", 0);
        o.addProperty("state", 0);
        o.addProperty("message", message);
        o.add("suggestions", suggestions(c, 3));
        return o;
    }

    /** n suggestions [{"text": ...}] from the data file, starting at a place that follows the command. */
    static JsonArray suggestions(Cmd c, int n) {
        JsonArray all = Backend.byLanguage(Backend.content.getAsJsonObject("suggestions"), c.language).getAsJsonArray();
        JsonArray out = new JsonArray();
        int start = Math.floorMod(c.text.hashCode(), all.size());
        for (int i = 0; i < Math.min(n, all.size()); i++) {
            JsonObject s = new JsonObject();
            s.add("text", all.get((start + i) % all.size()));
            out.add(s);
        }
        return out;
    }

    static String firstName(Cmd c) {
        JsonElement n = c.user == null ? null : c.user.get("first_name");
        return n == null || n.isJsonNull() ? "" : n.getAsString();
    }

    // ---- rules ----

    static JsonObject act(Cmd c, String action, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("open_app", 0);
        o.addProperty("state", 0);
        o.addProperty("action", action);
        o.addProperty("message", message);
        return o;
    }

    /** MainActivity sends "repeta adresa editata" (open_app 35) after AddAddressActivity saved: reads back the
     * address the user saved last (Backend keeps its title). */
    static JsonObject savedAddress(Cmd c) {
        if (c.openApp != 35) return null;
        String title = c.user == null ? "" : Backend.str(c.user, "last_address");
        JsonElement a = title.isEmpty() ? null : c.user.getAsJsonObject("addresses").get(title);
        if (a == null || !a.isJsonObject()) return say(c, c.t("Nu ai nicio adresă salvată.", "You have no saved address."));
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, JsonElement> f : a.getAsJsonObject().entrySet()) if (!f.getValue().isJsonNull()) parts.add(f.getValue().getAsString());
        return say(c, c.t("Am salvat adresa " + title + ": ", "I saved the address " + title + ": ") + String.join(", ", parts) + ".");
    }

    static final int BIRTHDAY_STATE = 25;
    static final String[] MONTHS = {"ianuarie", "februarie", "martie", "aprilie", "mai", "iunie", "iulie", "august", "septembrie",
            "octombrie", "noiembrie", "decembrie", "january", "february", "march", "april", "may", "june", "july", "august",
            "september", "october", "november", "december"};

    /** "setează data de naștere" (MainActivity sends it when the horoscope needs a birthday), "set my birthday": asks
     * for the date and waits in BIRTHDAY_STATE; the answer ("5 mai 1991", "05.05.1991") becomes the user's birthday
     * (local midnight, in seconds, as ProfilActivity saves it); an answer without a date goes to the other rules. */
    static JsonObject birthday(Cmd c) {
        if (c.state != BIRTHDAY_STATE) {
            if (!c.has("data de nastere", "ziua de nastere", "my birthday")) return null;
            JsonObject o = say(c, c.t("Care este data ta de naștere?", "When is your birthday?"));
            o.addProperty("state", BIRTHDAY_STATE);
            o.remove("suggestions");
            return o;
        }
        LocalDate date = null;
        String num = find(c, "(\\d{1,2}[./ -]\\d{1,2}[./ -]\\d{4})");
        String named = find(c, "(\\d{1,2} [a-z]+ \\d{4})");
        try {
            if (num != null) {
                String[] p = num.split("[./ -]");
                date = LocalDate.of(Integer.parseInt(p[2]), Integer.parseInt(p[1]), Integer.parseInt(p[0]));
            } else if (named != null) {
                String[] p = fold(named).split(" ");
                int month = Arrays.asList(MONTHS).indexOf(p[1]);
                if (month >= 0) date = LocalDate.of(Integer.parseInt(p[2]), month % 12 + 1, Integer.parseInt(p[0]));
            }
        } catch (java.time.DateTimeException e) {
            date = null;
        }
        if (date == null) return null;
        if (c.user != null) {
            Backend.object(c.user, "personal").addProperty("birthday", String.valueOf(date.atStartOfDay(Backend.zone()).toEpochSecond()));
        }
        return say(c, c.t("Am notat data ta de naștere: " + date.getDayOfMonth() + " " + MONTHS[date.getMonthValue() - 1] + " " + date.getYear() + ".",
                "Got it, your birthday is " + date.getDayOfMonth() + " " + MONTHS[date.getMonthValue() + 11] + " " + date.getYear() + "."));
    }

    /** "sună-l pe Andrei", "sună pe mama", "call Andrew". */
    static JsonObject call(Cmd c) {
        String name = find(c, "^(?:te rog )?(?:suna(?:-l|-o)?|apeleaza|call|phone)(?: pe| lui)? (.+)$");
        if (name == null) return null;
        JsonObject o = act(c, "CALL", c.t("Apelez: " + name + ".", "Calling " + name + "."));
        o.addProperty("name", plain(name));
        return o;
    }

    /** "trimite un mesaj (pe whatsapp) lui Andrei: vin acasă", "text Maria saying hello". */
    static JsonObject sms(Cmd c) {
        String all = find(c, "^(?:trimite(?: un)? (?:mesaj|sms)|scrie(?: un)? mesaj|send(?: a)? (?:message|text)|text)( .+)$");
        if (all == null) return null;
        Matcher m = Pattern.compile("^(?:(?:pe|on|prin) (?:whatsapp|sms) )?(?:(?:lui|catre|pentru|la|to) )?(.+?)(?:(?::| ca | cu textul | saying | that )(.*))?$").matcher(fold(all));
        if (!m.find()) return null;
        JsonObject o = act(c, "SMS", c.t("Scriu un mesaj către " + all.substring(m.start(1), m.end(1)) + ".", "Writing a message to " + all.substring(m.start(1), m.end(1)) + "."));
        o.addProperty("name", plain(all.substring(m.start(1), m.end(1)).trim()));
        if (m.group(2) != null && !m.group(2).trim().isEmpty()) o.addProperty("text", all.substring(m.start(2), m.end(2)).trim());
        if (fold(all).contains("whatsapp")) o.addProperty("chosen_app", "whatsapp");
        return o;
    }

    /** States of the screens that listen for a name: ContactChooserActivity (SMS 10001, CALL 13217, other 13219;
     * SimChooserActivity listens in 13217 too), SmsActivity (10002 after the read-back, 10003 while dictating). */
    static final List<Integer> NAME_STATES = Arrays.asList(10001, 13217, 13219, 10002, 10003);

    /** The answers those screens (and SmsAppChooserActivity, open_app 1 state 1) listen for: "anulează" is action
     * cancel; after the read-back "trimite" is TRIMITE and "rescrie" RESCRIE; a new call or message command in a
     * chooser is NAME_OVERWRITE with its name; anything else is the name (a contact, an ordinal, a SIM, an app,
     * the dictated text). */
    static JsonObject nameListener(Cmd c) {
        if (c.openApp == 0 || !(NAME_STATES.contains(c.state) || (c.openApp == 1 && c.state == 1))) return null;
        JsonObject o = new JsonObject();
        o.addProperty("open_app", c.openApp);
        o.addProperty("state", c.state);
        JsonObject named = c.state == 13217 || c.state == 10001 || c.state == 13219 ? call(c) : null;
        if (named == null && (c.state == 10001 || c.state == 13219)) named = sms(c);
        if (c.has(" anuleaza", " renunta", " cancel", " stop ", " lasa ")) o.addProperty("action", "cancel");
        else if (c.state == 10002 && c.has(" trimite", " trimit", " send", " da ")) o.addProperty("action", "TRIMITE");
        else if (c.state == 10002 && c.has(" rescrie", " rewrite", " schimba", " alt mesaj")) o.addProperty("action", "RESCRIE");
        else if (named != null) {
            o.addProperty("action", "NAME_OVERWRITE");
            o.add("name", named.get("name"));
        } else o.addProperty("name", c.text);
        return o;
    }

    /** "sună", "trimite un mesaj", "call", "send a message" without a name: asks whom, shows the recent contacts
     * (the app fills them in) and waits for the name in state 13217 (call) or 10001 (message). */
    static JsonObject suggestContacts(Cmd c) {
        String t = norm(c.text).trim();
        boolean call = t.matches("(te rog )?(suna|apeleaza|vreau sa sun|call|make a call|phone)( pe cineva| someone)?");
        if (!call && !t.matches("(te rog )?(trimite|scrie|vreau sa trimit|send|write)( un| a)? (mesaj|sms|message|text)")) return null;
        JsonObject o = act(c, call ? "SUGGEST_LAST_CALL_CONTACTS" : "SUGGEST_LAST_SMS_CONTACTS",
                call ? c.t("Pe cine vrei să suni?", "Who do you want to call?") : c.t("Cui vrei să îi scrii?", "Who do you want to write to?"));
        o.addProperty("state", call ? 13217 : 10001);
        return o;
    }

    /** After suggestContacts, a command no other rule takes is the name to call or to write to. */
    static JsonObject contactAnswer(Cmd c) {
        if (c.openApp != 0 || (c.state != 13217 && c.state != 10001)) return null;
        boolean call = c.state == 13217;
        JsonObject o = act(c, call ? "CALL" : "SMS", call ? c.t("Apelez: " + c.text + ".", "Calling " + c.text + ".")
                : c.t("Scriu un mesaj către " + c.text + ".", "Writing a message to " + c.text + "."));
        o.addProperty("name", plain(c.text));
        return o;
    }

    /** A reply that runs action and shows the whole new list in a box of the given type (no suggestions). */
    static JsonObject listReply(Cmd c, String action, String boxType, JsonObject list, String message) {
        JsonObject o = act(c, action, message);
        JsonObject box = new JsonObject();
        box.addProperty("type", boxType);
        box.add("value", list);
        o.add("EXTRA_BOX", box);
        return o;
    }

    /** The user's stored list with the item added under the next free numeric key; the user keeps the new list. */
    static JsonObject withItem(Cmd c, String listName, JsonObject item) {
        JsonObject list = Backend.list(c.user, listName).deepCopy();
        int next = 1;
        for (String k : list.keySet()) next = Math.max(next, Cmd.num(k) + 1);
        list.add(String.valueOf(next), item);
        if (c.user != null) Backend.object(c.user, "lists").add(listName, list.deepCopy());
        return list;
    }

    /** The app's add commands (strings adauga_*): the state of the question asked, and the command the answer stands for. */
    static final String[][] ADD_PROMPTS = {{"adauga alarma", "21", "pune o alarma la %"}, {"adauga memento", "22", "aminteste-mi %"},
            {"adauga sarcina", "23", "adauga % pe lista de facut"}, {"adauga cumparaturi", "24", "adauga % pe lista de cumparaturi"}};

    /** "adaugă alarmă", "adaugă memento", "adaugă sarcină", "adaugă cumpărături": asks what to add and waits in that state. */
    static JsonObject addPrompt(Cmd c) {
        String[] ro = {"La ce oră să pun alarma?", "Ce să-ți amintesc și la ce oră?", "Ce sarcină adaug?", "Ce adaug pe lista de cumpărături?"};
        String[] en = {"What time should I set the alarm for?", "What should I remind you of, and when?", "What task should I add?", "What should I add to your shopping list?"};
        for (int i = 0; i < ADD_PROMPTS.length; i++) {
            if (norm(c.text).trim().equals(ADD_PROMPTS[i][0])) {
                JsonObject o = say(c, c.t(ro[i], en[i]));
                o.addProperty("state", Cmd.num(ADD_PROMPTS[i][1]));
                o.remove("suggestions");
                return o;
            }
        }
        return null;
    }

    /** "arată lista de cumpărături", "ce alarme am", "show my to-do list": the box of that list as stored. */
    static JsonObject showList(Cmd c) {
        if (!c.has("arata", "ce am pe", "ce alarme", "ce mementouri", "show", "what s on", "what is on")) return null;
        String[][] kinds = {{"alarm", "ALARM", "alarm_list", "alarmele", "alarms"}, {"memento", "REMINDER", "REMINDER_LIST", "mementourile", "reminders"},
                {"reminder", "REMINDER", "REMINDER_LIST", "mementourile", "reminders"}, {"de facut", "TODO", "TODO_LIST", "lista de făcut", "to-do list"},
                {"sarcini", "TODO", "TODO_LIST", "lista de făcut", "to-do list"}, {"to do", "TODO", "TODO_LIST", "lista de făcut", "to-do list"},
                {"cumparaturi", "SHOPPING", "SHOPPING_LIST", "lista de cumpărături", "shopping list"}, {"shopping", "SHOPPING", "SHOPPING_LIST", "lista de cumpărături", "shopping list"}};
        for (String[] k : kinds) {
            if (!c.has(k[0])) continue;
            JsonObject o = listReply(c, k[1], k[1] + "_BOX", Backend.list(c.user, k[2]).deepCopy(), c.t("Iată " + k[3] + ".", "Here are your " + k[4] + "."));
            // the morning reminder (NotificationsManager.getListData) counts the items not done yet
            if (k[1].equals("TODO") || k[1].equals("SHOPPING")) {
                JsonArray open = new JsonArray();
                for (Map.Entry<String, JsonElement> item : Backend.list(c.user, k[2]).entrySet()) {
                    if (!Backend.str(item.getValue().getAsJsonObject(), "done").equals("true")) open.add(Backend.str(item.getValue().getAsJsonObject(), "info"));
                }
                o.add(k[1].equals("TODO") ? "active_TODO" : "active_list", open);
            }
            return o;
        }
        return null;
    }

    /** MediaPlayerService listens (open_app 1) after reading a notification aloud, in the state of its app: Messages
     * 13250, WhatsApp 13246, Calendar 13248, any other app 13244; AviService after announcing a call, 13229.
     * "răspunde" replies (or answers the call), "ignoră" dismisses, "amână" / "anulează" a calendar event, "respinge"
     * declines the call; anything else is the default action (for another app: the action button of that title). */
    static JsonObject notificationAnswer(Cmd c) {
        String app = c.state == 13250 ? "SMS" : c.state == 13246 ? "WHATSAPP" : c.state == 13248 ? "CALENDAR" : null;
        if (c.openApp != 1 || (app == null && c.state != 13244 && c.state != 13229)) return null;
        JsonObject o = new JsonObject();
        o.addProperty("open_app", 0);
        o.addProperty("state", 0);
        String action;
        if (c.state == 13229) {
            action = c.has("raspunde", "answer") ? "ACCEPT_CALL" : c.has("respinge", "refuza", "decline") ? "DENY_CALL" : "DEFAULT_ACTION_CALL";
        } else if (c.state == 13244) {
            action = "GENERAL_NOTIFICATION";
            o.addProperty("notification_text", c.text);
        } else if (app.equals("CALENDAR")) {
            action = "CALENDAR_NOTIFICATION_" + (c.has("amana", "postpone", "snooze") ? "POSTPONE" : c.has("anuleaza", "cancel") ? "CANCEL" : "DEFAULT");
        } else {
            action = app + "_NOTIFICATION_" + (c.has("raspunde", "reply", "answer") ? "REPLY" : c.has("ignora", "ignore", "dismiss") ? "DISMISS" : "DEFAULT");
        }
        o.addProperty("action", action);
        return o;
    }

    /** "pune o alarmă la 7:30", "trezește-mă în 10 minute", "set an alarm for 7". */
    static JsonObject alarm(Cmd c) {
        if (!c.has("alarm", "trezeste")) return null;
        LocalTime now = LocalTime.now(), at;
        String min = find(c, "(?:in|peste) (\\d+) (?:de )?minute"), h = find(c, "(?:la|for|at) (\\d{1,2}(?:[:. ]\\d{2})?)");
        if (min == null) min = find(c, "in (\\d+) minutes");
        if (min != null) at = now.plusMinutes(Integer.parseInt(min));
        else if (h != null) at = LocalTime.of(Integer.parseInt(h.split("[:. ]")[0]) % 24, h.matches("\\d+") ? 0 : Integer.parseInt(h.split("[:. ]")[1]) % 60);
        else return null;
        boolean daily = c.has("in fiecare zi", "zilnic", "every day");
        int today = LocalDate.now().getDayOfWeek().getValue(), day = at.isAfter(now) ? today : today % 7 + 1;
        JsonObject days = new JsonObject();
        for (int d = 1; d <= 7; d++) days.addProperty(String.valueOf(d), daily || d == day);
        JsonObject a = new JsonObject();
        String hour = at.format(DateTimeFormatter.ofPattern("HH:mm"));
        a.addProperty("hour", hour);
        a.addProperty("cancel", false);
        a.addProperty("recurence", daily);
        a.add("recurence_array", days);
        return listReply(c, "ALARM", "ALARM_BOX", withItem(c, "alarm_list", a), c.t("Am pus alarma la " + hour + ".", "Alarm set for " + hour + "."));
    }

    /** "amintește-mi (mâine) (la 9) să sun la bancă", "remind me to call the bank at 9". */
    static JsonObject reminder(Cmd c) {
        String what = find(c, "(?:aminteste-mi|aminteste mi|remind me)(?: maine| tomorrow)?(?: la \\d{1,2}(?:[:.]\\d{2})?| at \\d{1,2}(?:[:.]\\d{2})?)?(?: sa| ca| to| of)? (.+?)(?: (?:la|at) \\d{1,2}(?:[:.]\\d{2})?)?$");
        if (what == null) return null;
        String h = find(c, "(?:la|at) (\\d{1,2}(?:[:.]\\d{2})?)");
        LocalTime at = h == null ? LocalTime.now().plusHours(1).withSecond(0).withNano(0)
                : LocalTime.of(Integer.parseInt(h.split("[:.]")[0]) % 24, h.matches("\\d+") ? 0 : Integer.parseInt(h.split("[:.]")[1]) % 60);
        LocalDate day = c.has("maine", "tomorrow") || (h != null && !at.isAfter(LocalTime.now())) ? LocalDate.now().plusDays(1) : LocalDate.now();
        JsonObject item = new JsonObject();
        item.addProperty("info", what);
        item.addProperty("done", "false");
        item.addProperty("date", day.atTime(at).atZone(Backend.zone()).toEpochSecond());
        return listReply(c, "REMINDER", "REMINDER_BOX", withItem(c, "REMINDER_LIST", item),
                c.t("Îți amintesc " + (day.equals(LocalDate.now()) ? "azi" : "mâine") + " la " + at + ": " + what + ".", "I'll remind you at " + at + ": " + what + "."));
    }

    static JsonObject addToList(Cmd c, String kindRo, String kindEn, String action, String listName, String ro, String en) {
        String what = find(c, "^(?:adauga|pune|scrie|add|put)(?: si)? (.+?) (?:pe|in|la|to|on)(?: my| the)? (?:lista " + kindRo + "|" + kindEn + " list)");
        if (what == null) return null;
        JsonObject item = new JsonObject();
        item.addProperty("info", what);
        item.addProperty("done", "false");
        return listReply(c, action, action + "_BOX", withItem(c, listName, item), c.t("Am adăugat " + what + " " + ro + ".", "Added " + what + " " + en + "."));
    }

    /** "adaugă X pe lista de făcut", "add X to my to-do list". */
    static JsonObject todo(Cmd c) {
        return addToList(c, "(?:de facut|de sarcini)", "(?:to-do|todo|to do)", "TODO", "TODO_LIST", "pe lista de făcut", "to your to-do list");
    }

    /** "adaugă lapte pe lista de cumpărături", "add milk to my shopping list". */
    static JsonObject shopping(Cmd c) {
        return addToList(c, "(?:de cumparaturi|de shopping)", "shopping", "SHOPPING", "SHOPPING_LIST", "pe lista de cumpărături", "to your shopping list");
    }

    /** "vremea în Cluj" answers with the forecast box; "cum e vremea" lets the app find where the user is. */
    static JsonObject weather(Cmd c) {
        if (!c.has("vreme", "weather", "prognoz", "temperatur", "ploua", "ninge")) return null;
        String city = find(c, "(?:^|\\s)(?:in|la|din|pentru|for) ([a-z\\u00c0-\\u024f][^?!.]*?)(?: azi| maine| today| tomorrow)?[?!.]*$");
        if (city == null || city.matches("(?i)(azi|maine|today|tomorrow|acest weekend)")) {
            return act(c, "SHOW-WEATHER-NOW", c.t("Caut vremea pentru locul în care te afli.", "Looking up the weather where you are."));
        }
        JsonObject f = Weather.forecast(city, LocalDate.now(), LocalTime.now());
        JsonObject now = f.getAsJsonObject("currently");
        JsonObject o = say(c, c.t("În " + city + " sunt " + Math.round(now.get("temperature").getAsDouble()) + " grade. ",
                "It is " + Math.round(now.get("temperature").getAsDouble()) + " degrees in " + city + ". ") + f.getAsJsonObject("hourly").get("summary").getAsString());
        JsonObject box = new JsonObject();
        box.addProperty("type", "WEATHER_BOX");
        box.add("value", f);
        o.add("EXTRA_BOX", box);
        return o;
    }

    static final String[][] SECTIONS = {{"sport", "sport"}, {"afaceri", "business"}, {"business", "business"}, {"economi", "business"},
            {"tehnologi", "technology"}, {"technology", "technology"}, {"sanatate", "health"}, {"health", "health"}, {"divertisment", "entertainment"},
            {"entertainment", "entertainment"}, {"stiint", "science"}, {"science", "science"}, {"international", "world"}, {"externe", "world"},
            {"world", "world"}, {"locale", "local"}, {"local", "local"}};

    /** "preferințe știri", "setări știri", "news settings": the news topics and sources screen. */
    static JsonObject newsSettings(Cmd c) {
        if (!c.has("preferinte stiri", "setari stiri", "news settings", "news preferences")) return null;
        return act(c, "NEWS_SETTINGS", c.t("Deschid preferințele de știri.", "Opening the news settings."));
    }

    /** "porneşte ştiri", "ştiri de sport", "ştiri despre buget", "news". */
    static JsonObject news(Cmd c) {
        if (!c.has("stiri", "stirile", "news", "noutati")) return null;
        String subject = "";
        for (String[] s : SECTIONS) if (c.has(" " + s[0])) subject = s[1];
        String about = find(c, "(?:despre|about) (.+)$");
        if (about != null) subject = about;
        JsonObject o = act(c, "NEWS", subject.isEmpty() ? c.t("Iată ultimele știri.", "Here is the latest news.")
                : c.t("Iată știrile: " + subject + ".", "Here is the news: " + subject + "."));
        o.addProperty("subiect", subject);
        return o;
    }

    /** "ce e la TV", "program TV", "what's on TV" (optionally "pe <device>" for a Cast device). */
    static JsonObject tv(Cmd c) {
        if (!c.has(" tv ", "televizor", "program tv", "television")) return null;
        JsonObject o = act(c, "TV", c.t("Iată programul TV.", "Here is what's on TV."));
        o.add("results", Tv.rows(java.time.ZonedDateTime.now(Backend.zone())).get("results"));
        String device = find(c, "(?:pe|on) (?!tv)(.+)$");
        if (device != null) o.addProperty("device", device);
        return o;
    }

    /** CastActivity listens (open_app 49) for the device: "anulează" is action cancel; anything else
     * (an ordinal such as "a doua", or a device's name or nickname) comes back as "device". */
    static JsonObject castDevice(Cmd c) {
        if (c.openApp != 49) return null;
        JsonObject o = new JsonObject();
        o.addProperty("open_app", 0);
        o.addProperty("state", 0);
        if (c.has(" anuleaza", " renunta", " cancel")) o.addProperty("action", "cancel");
        else o.addProperty("device", c.text);
        return o;
    }

    /** "navighează spre Piața Unirii", "du-mă la gară", "navigate to the airport". */
    static JsonObject navigate(Cmd c) {
        String to = find(c, "^(?:navigheaza|condu-ma|du-ma|du ma|navigate|take me|directions)(?: pana)?(?: (?:spre|catre|la|in|to))? (.+)$");
        if (to == null) return null;
        JsonObject o = act(c, "NAVIGATE", c.t("Pornesc navigarea spre " + to + ".", "Starting navigation to " + to + "."));
        o.addProperty("destination", to);
        return o;
    }

    /** "deschide WhatsApp", "open YouTube" (apps named in stubs/data/content.json). */
    static JsonObject openApp(Cmd c) {
        String app = find(c, "^(?:deschide|porneste|open|launch|start)(?: aplicatia| the app)? (.+)$");
        JsonObject apps = Backend.content.getAsJsonObject("apps");
        if (app == null || !apps.has(norm(app).trim())) return null;
        JsonObject o = act(c, "OPEN_APP", c.t("Deschid " + app + ".", "Opening " + app + "."));
        o.add("package", apps.get(norm(app).trim()));
        return o;
    }

    /** The default rule: greetings, time, date, thanks, who am I talking to, otherwise "not understood". */
    static JsonObject chat(Cmd c) {
        String name = firstName(c);
        if (c.has(" salut", " buna", " hello", " hi ", " hey")) {
            return say(c, c.t("Salut" + (name.isEmpty() ? "" : ", " + name) + "! Cu ce te pot ajuta?",
                    "Hello" + (name.isEmpty() ? "" : ", " + name) + "! How can I help?"));
        }
        if (c.has("cat e ceasul", "ce ora e", "cat este ora", "what time")) {
            return say(c, c.t("Este ora ", "It is ") + LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm")) + ".");
        }
        if (c.has("ce zi e", "ce data e", "what day", "what's the date", "what is the date")) {
            Locale l = c.language.equals("en") ? Locale.ENGLISH : new Locale("ro");
            return say(c, c.t("Azi este ", "Today is ") + LocalDate.now().format(DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", l)) + ".");
        }
        if (c.has("multumesc", "mersi", "thank")) {
            return say(c, c.t("Cu plăcere!", "You're welcome!"));
        }
        if (c.has("cine esti", "cum te cheama", "who are you", "your name")) {
            return say(c, c.t("Sunt asistentul tău vocal. Îți pot spune vremea, știrile, pot pune alarme și multe altele.",
                    "I'm your voice assistant. I can tell you the weather and the news, set alarms and more."));
        }
        JsonObject o = say(c, c.t("Nu am înțeles „" + c.text + "”. Încearcă una dintre sugestii.",
                "I didn't understand \"" + c.text + "\". Try one of the suggestions."));
        // and one suggestion that opens a web search for the command
        JsonObject web = new JsonObject();
        web.addProperty("text", c.t("Caută pe web", "Search the web"));
        web.addProperty("url", "https://www.google.com/search?q=" + c.text.trim().replaceAll("\\s+", "+"));
        o.getAsJsonArray("suggestions").add(web);
        return o;
    }
}
