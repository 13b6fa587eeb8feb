package unnamed;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Gives a screen the app's own locale, whatever the device's language: the app is written in UK
 * English (its strings and its date formats), so the resources it reads through the wrapped
 * context are the UK English ones too.
 */
public class LocaleContextWrapper extends ContextWrapper {

    private static final Locale APP_LOCALE = Locale.UK;

    private LocaleContextWrapper(Context base) {
        super(base);
    }

    /**
     * Returns a context like the given one whose configuration names the app's locale. Used from
     * attachBaseContext.
     */
    public static Context wrap(Context context) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(APP_LOCALE);
        return new LocaleContextWrapper(context.createConfigurationContext(configuration));
    }
}
