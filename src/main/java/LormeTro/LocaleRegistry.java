/*
 * Holds one process-wide Formatter, so a setLocale call changes number formatting for every caller
 * that uses it.
 */
package LormeTro;

import java.text.NumberFormat;
import java.util.Locale;

final class LocaleRegistry
{
    public static final Formatter FORMATTER = new Formatter();

    private LocaleRegistry()
    {
    }

    /**
     * Formats values as text in its locale: numbers by the locale's rules, anything else as its
     * own text.
     */
    public static final class Formatter
    {
        private Locale locale = Locale.getDefault();

        public void setLocale(Locale locale)
        {
            this.locale = locale;
        }

        public String format(Object value)
        {
            // Numbers follow the locale, so 1234.5 gives 1.234,5 in a German locale; null gives
            // the text null.
            return value instanceof Number ? NumberFormat.getInstance(locale).format(value) : String.valueOf(value);
        }
    }
}
