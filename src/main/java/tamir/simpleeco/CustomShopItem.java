package tamir.simpleeco;

/** One shop listing. A negative price means the listing is unavailable; 0 is free. */
public class CustomShopItem {
    public SimpleStack item;
    public long price;

    /** Stored ids are kept namespaced, as Materials.idOf writes them. */
    public void fix() {
        if (item != null && item.itemId != null && !item.itemId.isBlank()) item.itemId = Materials.normalizeId(item.itemId);
    }
}
