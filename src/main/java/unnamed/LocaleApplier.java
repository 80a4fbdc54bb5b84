/*
 * Sends the device's locale settings over a platform channel and parses locale tags. The
 * constructor installs a message handler on the given MediaBridge; applyLocales flattens the
 * configuration's locales into strings for a setLocale call.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.os.LocaleList;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class LocaleApplier {
    public final Context context;
    public final MediaBridge host;

    public LocaleApplier(Context context, MediaBridge mediaBridge) {
        ImageDecodeState handler = new ImageDecodeState(28, this);
        this.context = context;
        this.host = mediaBridge;
        mediaBridge.messageHandler = handler;
    }

    /**
     * Each locale adds four strings in the order language, country, script, variant, with empty
     * strings for missing parts, so zh-Hans-CN then en-US gives zh, CN, Hans, "", en, US, "", "".
     */
    public final void applyLocales(Configuration configuration) {
        LocaleList localeList = configuration.getLocales();
        List<Locale> locales = new ArrayList<>();
        int localListSize=localeList.size();
        for(int i =0;i<localListSize;i++) {
            locales.add(localeList.get(i));
        }
        List<String> str = new ArrayList<>();
        for(Locale loc:locales) {
            String language = loc.getLanguage();
            String country = loc.getCountry();
            String variant = loc.getVariant();
            str.add(loc.getLanguage());
            str.add(loc.getCountry());
            str.add(loc.getScript());
            str.add(loc.getVariant());
        }
        ((PlatformChannel) this.host.channel).invoke("setLocale", str, null);
    }

    /**
     * Underscores and hyphens are both accepted; a four-letter second part becomes the script and
     * a following two- or three-letter part the region, so zh_Hans_TW gives zh with Hans and TW,
     * and later parts are ignored.
     */
    public static Locale parseLocale(String rawLocale) {
        // normalize separators
        rawLocale = rawLocale.replace('_', '-');

        // split
        String[] parts = rawLocale.split("-");
        Locale.Builder localeBuilder = new Locale.Builder()
                .setLanguage(parts[0]);
        int index = 1;

        // script
        if (parts.length > index && parts[index].length() == 4) {
            localeBuilder.setScript(parts[index]);
            index++;
        }

        // region
        if (parts.length > index
                && parts[index].length() >= 2
                && parts[index].length() <= 3) {
            localeBuilder.setRegion(parts[index]);
        }

        return localeBuilder.build();
    }
}
