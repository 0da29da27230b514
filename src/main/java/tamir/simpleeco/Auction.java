package tamir.simpleeco;

/** An auction listing; the auction page only lists what economy.json holds. */
public class Auction {
    public long id;
    public SimpleStack stack;
    public String sellerName;
    public String sellerUuid;
    public long price;
}
