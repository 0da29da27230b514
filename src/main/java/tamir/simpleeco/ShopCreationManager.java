/*
 * Runs a chat-and-menu wizard in which a permitted player builds a marketplace shop with one
 * listing. begin stores a fresh Draft under the player's UUID and asks for a name in chat.
 * acceptName records that name and opens the item menu. The select, adjust and set methods then
 * edit the draft, keeping the amount between 1 and the item's stack size and the price between 0
 * and the configured payment maximum. save checks the draft again, writes a CustomShop into the
 * shared data and drops the draft. Drafts are removed only by a successful save, cancel, clear or
 * clearAll.
 */
package tamir.simpleeco;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Tracks per-player drafts for the shop creation wizard. */
public final class ShopCreationManager {
    /**
     * Holds the in-progress drafts, keyed by player UUID. An entry stays until one of the removal
     * paths above runs.
     */
    private static final Map<UUID, Draft> DRAFTS = new HashMap<>();

    private ShopCreationManager() {}

    /**
     * This check is repeated when the name arrives and again on save, so losing the permission or
     * the module partway through stops the wizard.
     */
    public static boolean canCreate(Player player) {
        return player != null && SimpleEco.moduleEnabled("player_shops")
                && PermissionUtil.admin(player, "simpleeco.admin.shops");
    }

    public static void begin(Player player) {
        if (player == null) return;
        if (!canCreate(player)) {
            SimpleEco.msg(player, "You do not have permission to create marketplace shops.");
            return;
        }
        DRAFTS.put(player.getUniqueId(), new Draft());
        player.closeInventory();
        ChatPrompts.prompt(player, "§eEnter the shop name:", name -> acceptName(player, name));
    }

    private static void acceptName(Player player, String raw) {
        // A player who lost access between the prompt and the answer is dropped without a message.
        if (!canCreate(player)) return;
        String name = cleanName(raw);
        if (name.isBlank()) {
            SimpleEco.msg(player, "Enter a valid shop name.");
            // A blank name re-prompts with the same callback, looping until a usable name is
            // given.
            ChatPrompts.prompt(player, "§eEnter the shop name:", text -> acceptName(player, text));
            return;
        }
        // If the draft was cleared while the prompt was pending, a new one is created here instead
        // of failing.
        Draft draft = DRAFTS.computeIfAbsent(player.getUniqueId(), ignored -> new Draft());
        draft.name = name;
        SimpleEco.msg(player, "Shop name set to §f" + name + "§7. Now choose an item.");
        EcoMenu.openShopCreatorItems(player, 0);
    }

    public static Draft draft(Player player) {
        return player == null ? null : DRAFTS.get(player.getUniqueId());
    }

    public static boolean selectItem(Player player, String itemId) {
        Draft draft = draft(player);
        Material material = Materials.material(itemId);
        // Choosing an item resets the amount to 1 and the price to the suggested buy price.
        if (draft == null || material == Material.AIR || !material.isItem()) return false;
        draft.itemId = Materials.idOf(material);
        draft.amount = 1;
        // The suggested price is at least 1, although setPrice still allows 0.
        draft.price = Math.max(1L, PriceManager.getBuyPrice(material));
        return true;
    }

    public static void adjustAmount(Player player, int delta) {
        Draft draft = draft(player);
        Material material = draft == null ? null : material(draft.itemId);
        if (draft == null || material == null) return;
        int max = Math.max(1, material.getMaxStackSize());
        // The sum is done in long so a large delta cannot overflow int. With a stack size of 64,
        // amount 60 plus 10 gives 64, and amount 60 minus 100 gives 1.
        draft.amount = (int) Math.max(1L, Math.min(max, (long) draft.amount + delta));
    }

    public static void setMaximumAmount(Player player) {
        Draft draft = draft(player);
        Material material = draft == null ? null : material(draft.itemId);
        if (draft == null || material == null) return;
        draft.amount = Math.max(1, material.getMaxStackSize());
    }

    public static void adjustPrice(Player player, long delta) {
        Draft draft = draft(player);
        if (draft == null) return;
        // The cap is at least 1 even if the configured maximum is zero or negative.
        long max = Math.max(1L, EcoConfig.current().maxPaymentAmount);
        long next;
        try {
            next = Math.addExact(draft.price, delta);
        } catch (ArithmeticException ignored) {
            // On overflow the sum saturates in the direction of delta, and the clamp below brings
            // it into range. A price of 5 with delta -10 also ends at 0.
            next = delta > 0 ? Long.MAX_VALUE : Long.MIN_VALUE;
        }
        draft.price = Math.max(0L, Math.min(max, next));
    }

    public static boolean setAmount(Player player, int amount) {
        Draft draft = draft(player);
        Material material = draft == null ? null : material(draft.itemId);
        if (draft == null || material == null || amount < 1) return false;
        int max = Math.max(1, material.getMaxStackSize());
        // Unlike adjustAmount, an out-of-range value is rejected rather than clamped, so callers
        // can report invalid input.
        if (amount > max) return false;
        draft.amount = amount;
        return true;
    }

    public static boolean setPrice(Player player, long price) {
        Draft draft = draft(player);
        long max = Math.max(1L, EcoConfig.current().maxPaymentAmount);
        if (draft == null || price < 0L || price > max) return false;
        draft.price = price;
        return true;
    }

    public static void resetSuggestedPrice(Player player) {
        Draft draft = draft(player);
        Material material = draft == null ? null : material(draft.itemId);
        if (draft == null || material == null) return;
        draft.price = Math.max(1L, PriceManager.getBuyPrice(material));
    }

    public static boolean save(Player player) {
        Draft draft = draft(player);
        // complete() re-checks every bound, because the configured maximum or the permission may
        // have changed since the draft was edited.
        if (draft == null || !draft.complete() || !canCreate(player)) {
            SimpleEco.msg(player, "This shop draft is incomplete or no longer available.");
            return false;
        }
        SimpleEco.DATA.fixNulls();
        CustomShop shop = new CustomShop();
        // For example, the name "My Shop!" becomes the id "my_shop", and uniqueShopId adds a
        // suffix if that id is taken.
        shop.id = uniqueShopId(normalizeId(draft.name));
        shop.name = draft.name;
        shop.currencyId = "money";
        CustomShopItem listing = new CustomShopItem();
        listing.item = new SimpleStack(draft.itemId, draft.amount);
        listing.price = draft.price;
        listing.fix();
        shop.items.add(listing);
        shop.fix();
        SimpleEco.DATA.customShops.put(shop.id, shop);
        // If persisting fails, the new entry is taken back out so memory matches storage. The
        // draft is kept so the player can retry.
        if (!SimpleEco.save()) {
            SimpleEco.DATA.customShops.remove(shop.id);
            SimpleEco.msg(player, "The shop could not be saved. Check the server console and try again.");
            return false;
        }
        DRAFTS.remove(player.getUniqueId());
        // The creation is written either to the admin-action record or to the transaction log
        // followed by another save.
        String message = "Created marketplace shop " + shop.name + " with one listing from the barrel wizard";
        if (PermissionUtil.admin(player, "simpleeco.admin.shops")) SimpleEco.recordAdminAction(player, message);
        else {
            SimpleEco.recordTransaction(player.getName() + ": " + message);
            SimpleEco.save();
        }
        SimpleEco.msg(player, "Created " + shop.name + " and registered its listing in the marketplace.");
        EcoMenu.openShop(player, shop.id);
        return true;
    }

    /**
     * Besides dropping the draft, this cancels any chat prompt still waiting, so a late reply
     * cannot reach acceptName.
     */
    public static void cancel(Player player) {
        if (player == null) return;
        DRAFTS.remove(player.getUniqueId());
        ChatPrompts.cancel(player.getUniqueId());
    }

    public static void clear(UUID playerId) {
        if (playerId == null) return;
        DRAFTS.remove(playerId);
        ChatPrompts.cancel(playerId);
    }

    public static void clearAll() { DRAFTS.clear(); }

    static String normalizeId(String value) {
        // Strips § colour and format codes, lowercases the name and turns spaces into underscores.
        // The next step removes every other character outside a–z, 0–9, underscore and hyphen,
        // falling back to "shop" if nothing is left.
        String id = value == null ? "" : value.replaceAll("(?i)§[0-9A-FK-OR]", "").trim()
                .toLowerCase(Locale.ROOT).replace(' ', '_');
        id = id.replaceAll("[^a-z0-9_\\-]", "");
        return id.isBlank() ? "shop" : id;
    }

    static String uniqueShopId(String base) {
        base = base == null || base.isBlank() ? "shop" : base;
        String out = base;
        // The stored counter advances on every call, even when there is no clash. Tracing "shop"
        // already taken with a counter of 4: the counter becomes 5, the result is "shop_4", and
        // the stored counter stays 5.
        int counter = Math.max(1, SimpleEco.DATA.nextCustomShopId++);
        while (SimpleEco.DATA.customShops.containsKey(out)) out = base + "_" + counter++;
        SimpleEco.DATA.nextCustomShopId = Math.max(SimpleEco.DATA.nextCustomShopId, counter);
        return out;
    }

    private static Material material(String itemId) {
        Material material = Materials.material(itemId);
        // Returns null for air or any material that is not an item, and callers treat null as "no
        // valid item chosen".
        return material != Material.AIR && material.isItem() ? material : null;
    }

    static String cleanName(String value) {
        // Removes colour codes, collapses runs of whitespace to one space and cuts the name to 32
        // characters, trimming again after the cut.
        String out = value == null ? "" : value.replaceAll("(?i)§[0-9A-FK-OR]", "").trim();
        out = out.replaceAll("\\s+", " ");
        if (out.length() > 32) out = out.substring(0, 32).trim();
        return out;
    }

    /**
     * Only the outer class changes these fields. Other code can read them through the accessors
     * but not modify them.
     */
    public static final class Draft {
        private String name = "";
        private String itemId = "";
        private int amount = 1;
        private long price = 1L;

        public String name() { return name; }
        public String itemId() { return itemId; }
        public int amount() { return amount; }
        public long price() { return price; }

        boolean complete() {
            Material material = material(itemId);
            long max = Math.max(1L, EcoConfig.current().maxPaymentAmount);
            return !name.isBlank() && material != null && amount > 0
                    && amount <= Math.max(1, material.getMaxStackSize()) && price >= 0L && price <= max;
        }
    }
}
