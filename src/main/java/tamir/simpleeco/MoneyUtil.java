package tamir.simpleeco;

import java.util.Locale;

/** Display text for money amounts. */
public final class MoneyUtil {
    private static final String[] UNITS = {"", "K", "M", "B", "T", "Qa", "Qi"};

    private MoneyUtil() {}

    /** The currency symbol and a grouped amount, e.g. "$1,234" or "-$50". */
    public static String money(long amount) {
        String digits = String.format(Locale.ROOT, "%,d", amount);
        String symbol = EcoConfig.current().currencySymbol;
        return amount < 0L ? "-" + symbol + digits.substring(1) : symbol + digits;
    }

    /** One decimal, rounded down, with a unit suffix: 1.2K, 3.4M. Below 1000 the plain number. */
    public static String shortFormat(long amount) {
        double value = Math.abs((double) amount);
        int unit = 0;
        while (value >= 1000.0 && unit < UNITS.length - 1) {
            value /= 1000.0;
            unit++;
        }
        if (unit == 0) return Long.toString(amount);
        String text = String.format(Locale.ROOT, "%.1f", Math.floor(value * 10.0) / 10.0);
        if (text.endsWith(".0")) text = text.substring(0, text.length() - 2);
        return (amount < 0L ? "-" : "") + text + UNITS[unit];
    }
}
