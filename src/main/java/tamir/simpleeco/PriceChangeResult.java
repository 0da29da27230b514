package tamir.simpleeco;

/** One price change of a market update. */
public class PriceChangeResult {
    public String itemId;
    public long oldPrice;
    public long newPrice;
    public String category;
    /** UP, DOWN or STABLE, from the old and new price. */
    public String trend;

    public PriceChangeResult() {}

    public PriceChangeResult(String itemId, long oldPrice, long newPrice, String category) {
        this.itemId = itemId;
        this.oldPrice = oldPrice;
        this.newPrice = newPrice;
        this.category = category;
        this.trend = newPrice > oldPrice ? "UP" : newPrice < oldPrice ? "DOWN" : "STABLE";
    }
}
