package tamir.simpleeco;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * "money" is the wallet in SimpleEco. Custom currencies are the keys of DATA.currencies, and their
 * balances live in DATA.currencyBalances (currency id → uuid → amount), so they save with DATA.
 */
public final class CurrencyManager {
    private CurrencyManager() {}

    /** Lower-cases the id; null or blank is the built-in "money". Team and shop ids use it too. */
    public static String normalize(String id) {
        return id == null || id.isBlank() ? "money" : id.trim().toLowerCase(Locale.ROOT);
    }

    public static boolean exists(String id) {
        String key = normalize(id);
        return key.equals("money") || SimpleEco.DATA.currencies.containsKey(key);
    }

    public static long balance(UUID uuid, String id) {
        String key = normalize(id);
        if (key.equals("money")) return SimpleEco.balance(uuid);
        Map<String, Long> balances = SimpleEco.DATA.currencyBalances.get(key);
        Long value = balances == null ? null : balances.get(uuid.toString());
        return value == null ? 0L : value;
    }

    /** All or nothing. Nothing counts toward totalSpent here; recordPurchase does that. */
    public static boolean take(UUID uuid, String id, long amount) {
        String key = normalize(id);
        if (key.equals("money")) return SimpleEco.take(uuid, amount);
        long current = balance(uuid, key);
        if (amount <= 0L || current < amount) return false;
        SimpleEco.DATA.currencyBalances.computeIfAbsent(key, k -> new HashMap<>()).put(uuid.toString(), current - amount);
        SimpleEco.save();
        return true;
    }

    /** Gives back or grants an amount, saturating; money is not counted as earned. */
    public static void add(UUID uuid, String id, long amount) {
        if (amount <= 0L) return;
        String key = normalize(id);
        synchronized (SimpleEco.class) {
            long current = balance(uuid, key);
            long next = current > Long.MAX_VALUE - amount ? Long.MAX_VALUE : current + amount;
            if (key.equals("money")) {
                SimpleEco.setBalance(uuid, next);
                return;
            }
            SimpleEco.DATA.currencyBalances.computeIfAbsent(key, k -> new HashMap<>()).put(uuid.toString(), next);
        }
        SimpleEco.save();
    }

    /** Money uses MoneyUtil; other currencies read "<amount> <name>". */
    public static String format(String id, long amount) {
        String key = normalize(id);
        if (key.equals("money")) return MoneyUtil.money(amount);
        CurrencyDefinition currency = SimpleEco.DATA.currencies.get(key);
        String name = currency == null || currency.name == null ? key : currency.name;
        return String.format(Locale.ROOT, "%,d %s", amount, name);
    }

    /** Balances live in DATA, so there is no other state to clear. */
    public static void clearServerState() {
    }
}
