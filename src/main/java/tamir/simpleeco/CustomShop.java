package tamir.simpleeco;

import java.util.ArrayList;
import java.util.List;

/** A marketplace shop with its listings, priced in currencyId. */
public class CustomShop {
    public String id;
    public String name;
    public String currencyId = "money";
    public List<CustomShopItem> items = new ArrayList<>();

    /** Drops listings without an item, since the menu reads entry.item unchecked. */
    public void fix() {
        if (name == null) name = id == null ? "Shop" : id;
        if (currencyId == null) currencyId = "money";
        if (items == null) items = new ArrayList<>();
        items.removeIf(entry -> entry == null || entry.item == null);
        for (CustomShopItem entry : items) entry.fix();
    }
}
