package allview.allviewassistant;

import java.nio.charset.Charset;
import java.nio.charset.spi.CharsetProvider;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

/**
 * Android's part under Robolectric: Android finds charsets through ICU, which ignores case, '-',
 * '_' and spaces in a charset name, so "UTF_8" (as RSSFeed asks) is UTF-8 there. The JVM's own
 * lookup is strict; this provider (META-INF/services) gives it the same leniency.
 */
public class AndroidCharsetNames extends CharsetProvider {

    @Override
    public Iterator<Charset> charsets() {
        return Collections.emptyIterator();
    }

    @Override
    public Charset charsetForName(String name) {
        String key = strip(name);
        for (Charset charset : Charset.availableCharsets().values()) {
            if (strip(charset.name()).equals(key)) return charset;
            for (String alias : charset.aliases()) {
                if (strip(alias).equals(key)) return charset;
            }
        }
        return null;
    }

    private static String strip(String name) {
        return name.replaceAll("[-_ ]", "").toLowerCase(Locale.ROOT);
    }
}
