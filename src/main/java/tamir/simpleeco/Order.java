package tamir.simpleeco;

/** A buy order; the orders page only lists what economy.json holds. */
public class Order {
    public long id;
    public String itemId;
    public String ownerName;
    public String ownerUuid;
    public int remaining;
    public long priceEach;
    public long reservedMoney;
}
