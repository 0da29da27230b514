package tamir.simpleeco;

/** Buy prices and money text by the price tooltip settings. */
public final class TooltipPriceFormatter {
    private TooltipPriceFormatter() {}

    /** Rounded; Math.round saturates at Long.MAX_VALUE. */
    public static long buyPrice(long sellPrice, PriceTooltipManager.Settings settings) {
        return Math.round(sellPrice * settings.buyMultiplier);
    }

    public static String money(long amount, PriceTooltipManager.Settings settings) {
        return settings.compactMoney ? MoneyUtil.shortFormat(amount) : MoneyUtil.money(amount);
    }
}
