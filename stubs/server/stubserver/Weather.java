package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.Normalizer;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Locale;

/**
 * api/get_forecast for the backend stand-in: a forecast computed from the city and the date
 * (monthly mean and city offset from stubs/data/content.json, a day-to-day variation seeded by
 * city and day), in the shape WeatherSkill, NotificationsManager and AviService read.
 */
class Weather {
    static JsonObject forecast(String city, LocalDate today, LocalTime now) {
        JsonObject w = Backend.content.getAsJsonObject("weather");
        if (city == null || city.trim().isEmpty() || city.equalsIgnoreCase("null")) city = w.get("default_city").getAsString();
        city = city.trim();
        String key = Normalizer.normalize(city.toLowerCase(Locale.ROOT), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        int offset = w.getAsJsonObject("cities").has(key) ? w.getAsJsonObject("cities").get(key).getAsInt() : 0;

        JsonArray days = new JsonArray();
        for (int i = 0; i < 7; i++) {
            LocalDate d = today.plusDays(i);
            long seed = key.hashCode() * 31L + d.toEpochDay();
            int r = new java.util.Random(seed).nextInt(1000);
            double mean = w.getAsJsonArray("monthly_mean").get(d.getMonthValue() - 1).getAsInt() + offset + (r % 7) - 3;
            String icon = w.getAsJsonArray("icons").get(r % w.getAsJsonArray("icons").size()).getAsString();
            if (mean < 2 && (icon.equals("rain") || icon.equals("thunderstorm"))) icon = "snow";
            if (mean >= 4 && icon.equals("snow")) icon = "sleet";
            JsonObject day = new JsonObject();
            day.addProperty("time", d.atStartOfDay(Backend.zone()).toEpochSecond());
            day.addProperty("icon", icon);
            day.addProperty("summary", w.getAsJsonObject("summary").get(icon).getAsString());
            day.addProperty("temperatureLow", round(mean - 4 - (r % 3)));
            day.addProperty("temperatureHigh", round(mean + 4 + (r % 4)));
            days.add(day);
        }
        JsonObject today0 = days.get(0).getAsJsonObject();
        double low = today0.get("temperatureLow").getAsDouble(), high = today0.get("temperatureHigh").getAsDouble();
        // Coldest at 5:00, warmest at 15:00.
        double h = now.getHour() + now.getMinute() / 60.0;
        double f = h >= 5 && h <= 15 ? (1 - Math.cos(Math.PI * (h - 5) / 10)) / 2 : (1 + Math.cos(Math.PI * ((h + 9) % 24) / 14)) / 2;
        boolean night = now.getHour() < 6 || now.getHour() >= 21;
        String icon = today0.get("icon").getAsString();
        if (night) icon = icon.replace("-day", "-night");

        JsonObject currently = new JsonObject();
        currently.addProperty("time", today.atTime(now).atZone(Backend.zone()).toEpochSecond());
        currently.addProperty("icon", icon);
        currently.addProperty("summary", today0.get("summary").getAsString());
        currently.addProperty("temperature", round(low + (high - low) * f));
        JsonObject hourly = new JsonObject();
        hourly.addProperty("summary", today0.get("summary").getAsString());
        hourly.addProperty("icon", today0.get("icon").getAsString());
        JsonObject daily = new JsonObject();
        daily.add("data", days);
        JsonObject o = new JsonObject();
        o.addProperty("cityName", city);
        o.add("currently", currently);
        o.add("hourly", hourly);
        o.add("daily", daily);
        return o;
    }

    static double round(double v) {
        return Math.round(v * 10) / 10.0;
    }
}
