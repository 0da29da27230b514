/*
 * Keeps a sell price for every item in a static table keyed by namespaced item id. The table is
 * backed by a pretty-printed JSON file, and admin-set prices live in a second file beside it. load
 * must run first: it sets both paths, reads the files, gives any item without a positive price a
 * handwritten rule price or a hash-based fallback, and on first run moves untouched old defaults
 * to the current ones. setPrice records an admin override and reruns the recipe pass, which
 * derives crafted-item prices and caps prices against recipes while leaving overridden items
 * alone. adjustPricesForEconomy steps prices toward targets scaled by the average player balance.
 */
package tamir.simpleeco;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public class PriceManager {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The LinkedHashMap target type makes Gson keep the file's key order, so a load followed by a
     * save writes entries back in the same order.
     */
    private static final Type PRICE_MAP_TYPE = new TypeToken<LinkedHashMap<String, Long>>() {}.getType();
    /**
     * Live table keyed by normalized ids such as minecraft:diamond. Insertion order is the order
     * written to disk, and after load every entry holds a positive value because priceEveryItem
     * replaces null or non-positive ones.
     */
    private static final LinkedHashMap<String, Long> prices = new LinkedHashMap<>();
    /** Prices an admin has set by hand. Recipe caps and migrations leave these alone. */
    private static final LinkedHashMap<String, Long> overrides = new LinkedHashMap<>();
    /** Per-item prices derived from the server's recipes. Kept in memory only and never written out. */
    private static volatile Map<String, Long> recipeBase = Map.of();
    /**
     * Null until load runs; save and saveOverrides do nothing while their path is null.
     */
    private static Path file;
    private static Path overridesFile;
    private static Runnable changeListener;
    /**
     * Filled on the first call to itemMaterials and never rebuilt afterwards.
     */
    private static List<Material> itemMaterialsCache;

    /**
     * Rebuilds both in-memory maps from disk and fills gaps. It does not run the recipe pass, so
     * recipeBase stays as it was until applyRecipeCaps is called.
     */
    public static void load(Path pricesFile) {
        file = pricesFile;
        overridesFile = pricesFile.resolveSibling("price-overrides.json");
        // Written once the table is on the 2.8 defaults, so migrateOldDefaults runs only once and a
        // price later set to an old default stays.
        Path versionFile = pricesFile.resolveSibling("prices-version.json");
        // A missing version file marks a table that may still hold the old defaults, so migration
        // is needed.
        boolean migrate = !Files.exists(versionFile);
        prices.clear();
        // Overrides load before prices so that migrateOldDefaults can skip every admin-set item.
        loadOverrides();
        try {
            if (Files.exists(file)) {
                String json = Files.readString(file, StandardCharsets.UTF_8);
                // Gson returns null for an empty file, which leaves the table empty so the next
                // steps fill it from defaults.
                Map<String, Long> loaded = GSON.fromJson(json, PRICE_MAP_TYPE);
                if (loaded != null) {
                    prices.putAll(loaded);
                }
            }
            boolean changed = addMissingVanillaItems();
            // Uses |= rather than || so that every step runs even after an earlier one reported a
            // change.
            changed |= priceEveryItem();
            // With && the migration runs only when migrate is true, and its result is then OR-ed
            // into changed.
            changed |= migrate && migrateOldDefaults();
            // Saving when no file existed creates it on the first run, even if nothing changed.
            if (!Files.exists(file) || changed) {
                save();
            }
        } catch (Exception e) {
            // The unreadable file is copied aside before save overwrites it with the rebuilt
            // table.
            Path backup = FileRecovery.backupCorrupt(file, "prices");
            SimpleEco.LOGGER.error("Failed to load prices from {}. Rebuilding safe defaults. Backup: {}", file, backup, e);
            // Clearing drops any entries that were merged in before the failure, so the rebuild
            // starts from nothing.
            prices.clear();
            addMissingVanillaItems();
            priceEveryItem();
            save();
        }
        // The version file is written on the rebuild path too, which is correct because that table
        // was built from the current defaults and needs no migration.
        if (migrate) {
            PriceHistoryStorage.write(versionFile, "2.8");
        }
    }

    /**
     * Lists the materials that count as items: legacy, air and non-item materials are left out.
     * The list is computed once and shared, so callers that sort or filter it must copy it first.
     */
    private static List<Material> itemMaterials() {
        if (itemMaterialsCache != null) {
            return itemMaterialsCache;
        }
        List<Material> out = new ArrayList<>();
        for (Material material : Material.values()) {
            if (material.isLegacy() || material.isAir() || !material.isItem()) {
                continue;
            }
            out.add(material);
        }
        itemMaterialsCache = out;
        return out;
    }

    /**
     * Reads the live price for a material. A missing, zero or negative entry is healed to its
     * default and written to disk, so a read can cause a file write.
     */
    public static long getPrice(Material material) {
        if (material == null || material.isAir() || !material.isItem()) {
            // Null, air and non-item materials have no price and report 0 rather than the floor of
            // 1.
            return 0L;
        }
        String id = Materials.idOf(material);
        Long price = prices.get(id);
        if (price == null || price <= 0) {
            price = defaultPrice(id);
            prices.put(id, price);
            save();
        }
        // Clamped to at least 1, so every real item reports a positive sell price even if its
        // stored default were 0.
        return Math.max(1L, price);
    }

    public static long getPrice(ItemStack stack) {
        if (Materials.isEmpty(stack)) {
            return 0L;
        }
        return getPrice(stack.getType());
    }

    /**
     * Stores an admin price for a material, or returns false when the material is not an item.
     */
    public static boolean setPrice(Material material, long price) {
        if (material == null || material.isAir() || !material.isItem()) {
            return false;
        }
        String id = Materials.idOf(material);
        // The price is clamped to at least 1 in both maps. For example, 0 or -5 is stored as 1.
        prices.put(id, Math.max(1L, price));
        overrides.put(id, Math.max(1L, price));
        save();
        saveOverrides();
        // The recipe pass runs after the override is recorded, so the new item is already exempt
        // from caps. Prices of items crafted from it may still be re-derived or capped.
        applyRecipeCaps();
        notifyPricesChanged();
        return true;
    }

    /**
     * Does the same as the Material overload, starting from an item id string that
     * Materials.material resolves.
     */
    public static boolean setPrice(String itemId, long price) {
        Material material = Materials.material(itemId);
        // An id that resolves to air or to a non-item material is rejected with false.
        if (material == Material.AIR || !material.isItem()) {
            return false;
        }
        String id = Materials.idOf(material);
        prices.put(id, Math.max(1L, price));
        overrides.put(id, Math.max(1L, price));
        save();
        saveOverrides();
        applyRecipeCaps();
        notifyPricesChanged();
        return true;
    }

    /**
     * Discards every admin price and every stored value, then rebuilds the table from rules and
     * hash defaults. The recipe pass and the listener run afterwards, so derived and capped prices
     * come back.
     */
    public static void resetToDefaults() {
        prices.clear();
        overrides.clear();
        addMissingVanillaItems();
        priceEveryItem();
        save();
        saveOverrides();
        applyRecipeCaps();
        notifyPricesChanged();
    }

    /**
     * Moves each item's price one step toward a target set by the average balance. The target is
     * computed from defaultPrice, not from an override or the recipe base. It returns how many
     * prices moved.
     */
    public static int adjustPricesForEconomy(Map<String, Long> balances) {
        long averageBalance = averageBalance(balances);
        // The multiplier is sqrt(average / 1000), clamped to 0.5..8. An average of 4000 gives 2,
        // so an item with default 7 targets 14.
        double multiplier = priceMultiplier(averageBalance);
        boolean changed = addMissingVanillaItems();
        int adjusted = 0;
        for (Material material : itemMaterials()) {
            String id = Materials.idOf(material);
            long basePrice = defaultPrice(id);
            // A stored zero or negative price becomes 0 here, which makes moveToward jump straight
            // to the target.
            long currentPrice = Math.max(0L, prices.getOrDefault(id, basePrice));
            long targetPrice = scaledPrice(basePrice, multiplier);
            // Each call moves at most a quarter of the current price, so large swings take several
            // runs. For example, going from 100 toward 200 gives 125 first.
            long newPrice = moveToward(currentPrice, targetPrice);
            if (newPrice != currentPrice) {
                prices.put(id, newPrice);
                adjusted++;
                changed = true;
            }
        }
        // Heals any entry that is still non-positive, which covers entries moved to a target of 0
        // when their default is 0.
        changed |= priceEveryItem();
        if (changed) {
            save();
            notifyPricesChanged();
        }
        return adjusted;
    }

    /**
     * Fills any gaps, saves only if something was filled, and returns a separate LinkedHashMap, so
     * callers can modify the result without touching the table.
     */
    public static Map<String, Long> allPrices() {
        boolean changed = addMissingVanillaItems();
        changed |= priceEveryItem();
        if (changed) {
            save();
        }
        return new LinkedHashMap<>(prices);
    }

    /** The price an admin set by hand, or -1 when the item still holds a computed default. */
    public static long adminPrice(String itemId) {
        // A null or blank id normalizes to null and falls through to -1.
        itemId = normalizeItemId(itemId);
        Long override = itemId == null ? null : overrides.get(itemId);
        return override == null ? -1L : override;
    }

    /**
     * The admin-set price if there is one, otherwise the recipe-derived base price,
     * otherwise the computed default.
     */
    public static long getBasePrice(String itemId) {
        itemId = normalizeItemId(itemId);
        // normalizeItemId always adds a namespace, so in practice this rejects only null or blank
        // ids.
        if (itemId == null || !itemId.contains(":")) {
            return 0L;
        }
        Long override = overrides.get(itemId);
        if (override != null) {
            return override;
        }
        // recipeBase is empty until the first recipe pass finishes, so before that this falls back
        // to defaultPrice.
        Long base = recipeBase.get(itemId);
        return base != null ? base : defaultPrice(itemId);
    }

    /**
     * Entry point for the recipe pass. It returns 0 when the plugin is missing or disabled, and
     * also when the work is handed to the main thread, because the real count is computed later.
     */
    public static int applyRecipeCaps() {
        // Recipes are read from the Bukkit registry, which must happen on the main thread;
        // calls from other threads are rescheduled there.
        SimpleEcoPlugin plugin = SimpleEcoPlugin.get();
        if (plugin == null || !plugin.isEnabled()) {
            return 0;
        }
        if (!Bukkit.isPrimaryThread()) {
            // The rescheduled call re-enters this method on the main thread, where the thread
            // check passes.
            Bukkit.getScheduler().runTask(plugin, () -> applyRecipeCaps());
            return 0;
        }
        return applyRecipeCaps(RecipePriceCaps.conversions());
    }

    /**
     * Runs the recipe pass for a given list of conversions. It takes the list directly so it can
     * run without reading the registry.
     */
    static int applyRecipeCaps(List<RecipePriceCaps.Conversion> conversions) {
        // A copy of the override keys, so the exemption set stays fixed while this pass changes
        // the maps.
        Set<String> exempt = new HashSet<>(overrides.keySet());
        // Items with neither an admin price nor a handwritten rule only carry a placeholder price.
        Set<String> placeholders = new HashSet<>();
        // Start every item from its admin price or computed default, not from its current price.
        Map<String, Long> defaults = new LinkedHashMap<>();
        for (String id : prices.keySet()) {
            // Starting values ignore the live price. A price moved by adjustPricesForEconomy
            // therefore does not feed into derived recipe prices.
            defaults.put(id, overrides.getOrDefault(id, defaultPrice(id)));
            // An item counts as a placeholder when only the hash fallback prices it, meaning it
            // has no override and no rule.
            if (!exempt.contains(id) && !hasRule(id)) {
                placeholders.add(id);
            }
        }
        // Price crafted items from their recipes before anything is capped.
        Map<String, Long> derived = RecipePriceCaps.derive(conversions, defaults, placeholders);
        // Derived values replace the starting values before caps are computed, so the caps see
        // recipe-based prices for crafted items.
        defaults.putAll(derived);
        // Remember what the recipes alone would charge; getBasePrice reads it.
        Map<String, Long> base = new HashMap<>(derived);
        // recipeBase combines the derived prices with the caps computed over those recipe-based
        // defaults, with cap values winning where both exist.
        base.putAll(RecipePriceCaps.caps(conversions, defaults, exempt));
        // An immutable copy is published through the volatile field in a single assignment, so
        // getBasePrice reads either the old map or the new one, never a mix.
        recipeBase = Map.copyOf(base);

        int changed = 0;
        for (Map.Entry<String, Long> entry : derived.entrySet()) {
            Long now = prices.get(entry.getKey());
            // A derived price is applied only while the live price still equals the computed
            // default. A price changed by an admin or by the economy step stays as it is. The ==
            // compares numbers because the Long is unboxed against a long.
            if (now != null && now == defaultPrice(entry.getKey()) && !now.equals(entry.getValue())) {
                prices.put(entry.getKey(), entry.getValue());
                changed++;
            }
        }
        // Caps run against the live prices with overridden items exempt. Every returned entry is
        // written, and each one adds to the count.
        Map<String, Long> capped = RecipePriceCaps.caps(conversions, prices, exempt);
        prices.putAll(capped);
        changed += capped.size();
        if (changed > 0) {
            save();
            notifyPricesChanged();
            SimpleEco.LOGGER.info("Matched {} sell price(s) to the server's recipes ({} lowered so crafting cannot make free money).", changed, capped.size());
        }
        return changed;
    }

    // Moves prices that an admin has not set and that still sit at the old default to the current default;
    // anything else is kept.
    private static boolean migrateOldDefaults() {
        // Runs the migration over the live table, skipping any item that has an admin price.
        int moved = migrateOldDefaults(prices, overrides.keySet());
        if (moved > 0) {
            SimpleEco.LOGGER.info("Moved {} unchanged sell price(s) to the 2.8 defaults.", moved);
        }
        return moved > 0;
    }

    /**
     * Changes the given map in place through setValue and returns how many entries moved.
     */
    static int migrateOldDefaults(Map<String, Long> table, Set<String> overridden) {
        int moved = 0;
        for (Map.Entry<String, Long> entry : table.entrySet()) {
            String id = entry.getKey();
            if (overridden.contains(id) || entry.getValue() == null) {
                continue;
            }
            long oldDefault = legacyDefaultPrice(id);
            long newDefault = defaultPrice(id);
            // Only a value that still equals the old default moves, and only if the default really
            // changed. Stored 260 for gold_ingot becomes 252, while a stored 261 or an overridden
            // item stays.
            if (entry.getValue() == oldDefault && oldDefault != newDefault) {
                entry.setValue(newDefault);
                moved++;
            }
        }
        return moved;
    }

    /**
     * Refills the overrides map from its file. A missing file or missing path leaves it empty.
     */
    private static void loadOverrides() {
        overrides.clear();
        if (overridesFile == null || !Files.exists(overridesFile)) {
            return;
        }
        try {
            Map<String, Long> loaded = GSON.fromJson(Files.readString(overridesFile, StandardCharsets.UTF_8), PRICE_MAP_TYPE);
            // An empty file parses to null and leaves no overrides.
            if (loaded == null) return;
            for (Map.Entry<String, Long> entry : loaded.entrySet()) {
                // Keys are normalized so hand-edited entries like "Diamond" match the table key
                // minecraft:diamond. Null and non-positive values are dropped.
                String id = normalizeItemId(entry.getKey());
                if (id != null && entry.getValue() != null && entry.getValue() > 0L) {
                    overrides.put(id, entry.getValue());
                }
            }
        } catch (Exception e) {
            Path backup = FileRecovery.backupCorrupt(overridesFile, "price overrides");
            SimpleEco.LOGGER.error("Failed to load {}. Admin-set prices are treated as defaults. Backup: {}", overridesFile, backup, e);
        }
    }

    /**
     * Writes the overrides with the same temp-file-then-move pattern as save.
     */
    private static void saveOverrides() {
        if (overridesFile == null) return;
        try {
            Files.createDirectories(overridesFile.getParent());
            // A temp file beside the target means a crash during the write leaves the previous
            // file whole.
            Path tmp = overridesFile.resolveSibling(overridesFile.getFileName() + ".tmp");
            Files.writeString(tmp, GSON.toJson(overrides), StandardCharsets.UTF_8);
            try {
                Files.move(tmp, overridesFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException ignored) {
                // If the atomic move fails, the file is moved again without ATOMIC_MOVE, which
                // still replaces the target.
                Files.move(tmp, overridesFile, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            SimpleEco.LOGGER.error("Failed to save price overrides to {}.", overridesFile, e);
        }
    }

    /**
     * Derives the buy price from the sell price through the tooltip formatter and its current
     * config. Because it goes through getPrice, it may also heal and save a missing entry.
     */
    public static long getBuyPrice(Material material) {
        long sellPrice = getPrice(material);
        return TooltipPriceFormatter.buyPrice(sellPrice, PriceTooltipManager.config());
    }

    /**
     * Bulk-writes prices into the live table without recording overrides and without running the
     * recipe pass. The listener and the save run only if some price actually changed.
     */
    public static void applyPriceChanges(Map<String, Long> newPrices) {
        if (newPrices == null || newPrices.isEmpty()) {
            return;
        }

        boolean changed = addMissingVanillaItems();
        for (Map.Entry<String, Long> entry : newPrices.entrySet()) {
            // Null keys are skipped, and so are blank keys, which normalize to null.
            if (entry.getKey() == null) {
                continue;
            }
            String id = normalizeItemId(entry.getKey());
            if (id == null) {
                continue;
            }

            // A null value resets the item to its default. Values are clamped to at least 1, so
            // {"Diamond": 0} stores 1 under minecraft:diamond.
            long newPrice = Math.max(1L, entry.getValue() == null ? defaultPrice(id) : entry.getValue());
            // An id not yet in the table is compared against its default, so sending exactly the
            // default value counts as no change.
            long oldPrice = Math.max(0L, prices.getOrDefault(id, defaultPrice(id)));
            if (oldPrice != newPrice) {
                prices.put(id, newPrice);
                changed = true;
            }
        }

        changed |= priceEveryItem();
        if (changed) {
            save();
            notifyPricesChanged();
        }
    }

    /**
     * Only one listener is kept. A later call replaces the earlier one, and null turns
     * notifications off.
     */
    public static void setChangeListener(Runnable listener) {
        changeListener = listener;
    }

    public static List<Material> sortedItems() {
        // Copies into a new list because sorting the cached list in place would reorder the shared
        // cache.
        List<Material> items = new ArrayList<>();
        for (Material material : itemMaterials()) {
            items.add(material);
        }
        // Sorts by the full namespaced id, so items group by namespace and then by name.
        items.sort((a, b) -> Materials.idOf(a).compareTo(Materials.idOf(b)));
        return items;
    }

    public static List<Material> searchItems(String query) {
        // A null query becomes the empty string, which every id contains, so all items match.
        String q = query == null ? "" : query.toLowerCase();
        List<Material> items = new ArrayList<>();
        for (Material material : sortedItems()) {
            String id = Materials.idOf(material);
            // The name is the path after the colon with underscores turned into spaces, so "oak
            // log" finds minecraft:oak_log.
            String name = id.substring(id.indexOf(':') + 1).replace('_', ' ');
            if (!id.toLowerCase().contains(q) && !name.toLowerCase().contains(q)) {
                continue;
            }
            items.add(material);
        }
        return items;
    }

    /**
     * Writes the whole table to disk. Many paths call this, including getPrice when it heals an
     * entry.
     */
    public static void save() {
        if (file == null) {
            return;
        }
        try {
            Files.createDirectories(file.getParent());
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, GSON.toJson(prices), StandardCharsets.UTF_8);
            try {
                // The move runs as one step where the filesystem supports it, so readers never see
                // a half-written prices file.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException ignored) {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            SimpleEco.LOGGER.error("Failed to save prices to {}.", file, e);
        }
    }

    /**
     * Runs the listener on the calling thread, synchronously.
     */
    private static void notifyPricesChanged() {
        if (changeListener != null) {
            changeListener.run();
        }
    }

    /**
     * Adds a default for every item material that has no entry, and reports whether any were
     * added. Existing entries, including ids that are not current materials, are kept.
     */
    private static boolean addMissingVanillaItems() {
        boolean changed = false;
        for (Material material : itemMaterials()) {
            String id = Materials.idOf(material);
            if (!prices.containsKey(id)) {
                prices.put(id, defaultPrice(id));
                changed = true;
            }
        }
        return changed;
    }

    private static boolean priceEveryItem() {
        boolean changed = false;

        // Loops over a snapshot of the keys and rewrites only entries that are null or not
        // positive.
        for (String id : new ArrayList<>(prices.keySet())) {
            Long price = prices.get(id);
            if (price != null && price > 0) {
                continue;
            }

            prices.put(id, defaultPrice(id));
            changed = true;
        }

        return changed;
    }

    /**
     * Checks by suffix whether the name is a tool or armor piece. The netherite rule uses it to
     * pick the gear price.
     */
    private static boolean isGear(String name) {
        return name.endsWith("_sword")
                || name.endsWith("_pickaxe")
                || name.endsWith("_axe")
                || name.endsWith("_shovel")
                || name.endsWith("_hoe")
                || name.endsWith("_spear")
                || name.endsWith("_helmet")
                || name.endsWith("_chestplate")
                || name.endsWith("_leggings")
                || name.endsWith("_boots");
    }

    /**
     * Computes the mean of the non-negative balances of player accounts. It returns 1000, the
     * neutral point of priceMultiplier, when there are no usable balances.
     */
    private static long averageBalance(Map<String, Long> balances) {
        if (balances == null || balances.isEmpty()) {
            return 1000L;
        }

        double total = 0;
        int count = 0;
        for (Map.Entry<String, Long> entry : balances.entrySet()) {
            Long balance = entry.getValue();
            // System accounts and null balances are left out of both the sum and the count.
            if (balance == null || SimpleEco.isSystemAccount(entry.getKey())) {
                continue;
            }
            // Negative balances count as 0 but still add to the count. {a: 3000, b: -500} averages
            // to 1500.
            total += Math.max(0L, balance);
            count++;
        }

        if (count == 0) {
            return 1000L;
        }

        return Math.max(0L, Math.round(total / count));
    }

    private static double priceMultiplier(long averageBalance) {
        // A ratio of 1 (average 1000) leaves prices at their base.
        double ratio = (double) averageBalance / 1000L;
        // A square root damps the effect. Average 250 gives ratio 0.25 and multiplier 0.5, and
        // average 9000 gives 3.
        double multiplier = Math.sqrt(Math.max(0D, ratio));
        // The clamp bounds targets between half and eight times the default. An average of 100
        // still gives 0.5, and 100000 gives 8.
        return Math.max(0.5D, Math.min(8.0D, multiplier));
    }

    private static long scaledPrice(long basePrice, double multiplier) {
        if (basePrice <= 0) {
            return 0L;
        }
        // Rounds half up and floors at 1. A base of 7 at 0.5 gives round(3.5) = 4, and a base of 1
        // at 0.5 stays 1.
        return Math.max(1L, Math.round(basePrice * multiplier));
    }

    /**
     * Returns the next price on the way from current to target, moving at most 25% of the current
     * price per call.
     */
    private static long moveToward(long currentPrice, long targetPrice) {
        if (currentPrice == targetPrice) {
            return currentPrice;
        }
        // A zero or negative current price cannot scale a step, so it jumps straight to the
        // target.
        if (currentPrice <= 0) {
            return targetPrice;
        }

        // The step is at least 1 so small prices still move. A current price of 3 gives
        // round(0.75) = 1, and 100 toward 40 stops at 75.
        long maxMove = Math.max(1L, Math.round(currentPrice * 0.25));
        if (targetPrice > currentPrice) {
            return Math.min(targetPrice, currentPrice + maxMove);
        }
        return Math.max(targetPrice, currentPrice - maxMove);
    }

    /**
     * Gives the current default price for an id: the rule price if a rule matches, otherwise a
     * hash fallback. Ids that normalize to null give 0.
     */
    static long defaultPrice(String id) {
        id = normalizeItemId(id);
        if (id == null || !id.contains(":")) {
            return 0L;
        }
        // Hand priced rules first; the hash is only the floor for the items nothing has priced.
        long rule = rulePrice(id);
        if (rule >= 0) {
            return rule;
        }
        // The hash is taken from the path only, and String.hashCode is fixed by the language, so
        // the fallback is the same on every server and every run.
        int hash = Math.abs(id.substring(id.indexOf(':') + 1).hashCode());
        // For example, a path hash of 25 gives 2 + 25 % 11 = 5.
        return 2 + (hash % 11); // items without a rule get a small hash-derived price
    }

    /** Whether a handwritten rule prices this item. */
    static boolean hasRule(String id) {
        // A rule price of 0 or more counts as a rule.
        return rulePrice(id) >= 0;
    }

    // -1 when no rule prices the item.
    static long rulePrice(String id) {
        id = normalizeItemId(id);
        if (id == null || !id.contains(":")) {
            return 0L;
        }
        String name = id.substring(id.indexOf(':') + 1);
        // Creative and utility
        if (name.contains("spawn_egg")) return 2500;
        // endsWith also matches the chain and repeating command block variants.
        if (name.endsWith("command_block") || name.equals("structure_block") || name.equals("structure_void")
                || name.equals("jigsaw") || name.equals("barrier") || name.equals("light")
                || name.equals("debug_stick") || name.equals("bedrock")
                || name.equals("knowledge_book")) return 1;
        // Rare progression and end-game
        if (name.equals("dragon_egg")) return 1000000;
        if (name.equals("elytra")) return 250000;
        if (name.equals("nether_star")) return 125000;
        if (name.equals("beacon")) return 90000;
        if (name.equals("enchanted_golden_apple")) return 75000;
        if (name.equals("totem_of_undying")) return 45000;
        if (name.equals("heart_of_the_sea")) return 30000;
        if (name.equals("trident")) return 25000;
        if (name.equals("mace")) return 22000;
        if (name.equals("end_crystal")) return 8000;
        // Netherite
        if (name.equals("netherite_ingot")) return 35000;
        if (name.equals("netherite_scrap")) return 8500;
        if (name.equals("ancient_debris")) return 7500;
        if (name.equals("netherite_block")) return 315000;
        // This must come before the contains check below. netherite_sword gets 40000 here, while
        // other netherite_ names such as blocks or templates fall through to 18000.
        if (name.startsWith("netherite_") && isGear(name)) return 40000;
        if (name.contains("netherite")) return 18000;
        // Ores and diamond tier
        if (name.endsWith("_ore")) return orePrice(name);
        if (name.equals("diamond")) return 1250;
        if (name.equals("diamond_block")) return 11250;
        if (name.startsWith("diamond_")) return 4500;
        if (name.equals("emerald")) return 850;
        if (name.equals("emerald_block")) return 7650;
        // Valuable loot and trade items
        if (name.equals("gold_ingot")) return 252;
        // Storage blocks cost nine of their item and nuggets cost a ninth. For example, 9 × 252 =
        // 2268 for gold_block and 117 / 9 = 13 for iron_nugget.
        if (name.equals("gold_block")) return 2268;
        if (name.equals("gold_nugget")) return 28;
        if (name.equals("raw_gold")) return 210;
        if (name.equals("raw_gold_block")) return 1890;
        if (name.equals("iron_ingot")) return 117;
        if (name.equals("iron_block")) return 1053;
        if (name.equals("iron_nugget")) return 13;
        if (name.equals("raw_iron")) return 95;
        if (name.equals("raw_iron_block")) return 855;
        if (name.equals("copper_ingot")) return 36;
        if (name.equals("copper_block")) return 324;
        if (name.equals("copper_nugget")) return 4;
        if (name.equals("raw_copper")) return 28;
        if (name.equals("raw_copper_block")) return 252;
        if (name.equals("coal")) return 20;
        if (name.equals("charcoal")) return 12;
        if (name.equals("coal_block")) return 180;
        if (name.equals("redstone")) return 18;
        if (name.equals("redstone_block")) return 162;
        if (name.equals("lapis_lazuli")) return 35;
        if (name.equals("lapis_block")) return 315;
        if (name.equals("quartz")) return 22;
        if (name.equals("amethyst_shard")) return 40;
        if (name.equals("shulker_shell")) return 6000;
        // endsWith covers every dyed shulker box as well as the plain one.
        if (name.endsWith("shulker_box")) return 14000;
        if (name.equals("ender_pearl")) return 120;
        if (name.equals("blaze_rod")) return 220;
        if (name.equals("ghast_tear")) return 950;
        if (name.equals("phantom_membrane")) return 350;
        if (name.equals("slime_ball")) return 55;
        if (name.equals("slime_block")) return 495;
        if (name.equals("magma_cream")) return 90;
        if (name.equals("gunpowder")) return 65;
        if (name.equals("bone")) return 15;
        if (name.equals("bone_meal")) return 5;
        if (name.equals("bone_block")) return 45;
        if (name.equals("string")) return 12;
        if (name.equals("rotten_flesh")) return 4;
        if (name.equals("spider_eye")) return 20;
        if (name.equals("leather")) return 28;
        if (name.equals("rabbit_foot")) return 500;
        if (name.equals("nautilus_shell")) return 1200;
        if (name.equals("golden_apple")) return 4500;
        if (name.equals("apple")) return 15;
        if (name.equals("bread")) return 20;
        if (name.equals("wheat")) return 6;
        // 9 wheat
        if (name.equals("hay_block")) return 54;
        if (name.equals("honey_bottle")) return 18;
        if (name.equals("honey_block")) return 48;
        if (name.equals("resin_clump")) return 8;
        if (name.equals("resin_block")) return 72;
        if (name.endsWith("_seeds") || name.equals("pitcher_pod")) return 1;
        if (name.equals("sweet_berries") || name.equals("glow_berries")) return 4;
        if (name.equals("snowball")) return 1;
        if (name.equals("feather")) return 8;
        if (name.equals("egg")) return 5;
        if (name.equals("stick")) return 2;
        if (name.equals("carrot") || name.equals("potato")) return 7;
        if (name.equals("beetroot")) return 6;
        if (name.equals("sugar_cane")) return 10;
        if (name.equals("pumpkin")) return 35;
        if (name.equals("melon_slice")) return 4;
        if (name.equals("cactus")) return 8;
        if (name.equals("bamboo")) return 3;
        if (name.equals("kelp")) return 2;
        if (name.equals("dried_kelp")) return 3;
        // 9 dried_kelp
        if (name.equals("dried_kelp_block")) return 27;
        if (name.equals("cooked_beef") || name.equals("cooked_porkchop")) return 35;
        if (name.equals("beef") || name.equals("porkchop")) return 22;
        if (name.equals("cooked_chicken") || name.equals("cooked_mutton") || name.equals("cooked_rabbit")) return 25;
        if (name.equals("chicken") || name.equals("mutton") || name.equals("rabbit")) return 16;
        // This comes before the bucket rule, so tropical_fish_bucket and pufferfish_bucket get 18,
        // while cod_bucket, which does not contain "fish", gets the bucket price of 300.
        if (name.contains("fish") || name.equals("cod") || name.equals("salmon")) return 18;
        if (name.endsWith("_log") || name.endsWith("_stem") || name.endsWith("_wood") || name.endsWith("_hyphae")) return 12;
        if (name.endsWith("_planks")) return 4;
        if (name.endsWith("_sapling")) return 18;
        if (name.contains("leaves")) return 2;
        if (name.equals("obsidian")) return 180;
        if (name.equals("crying_obsidian")) return 220;
        if (name.equals("end_stone")) return 25;
        if (name.equals("netherrack")) return 2;
        if (name.equals("dirt") || name.equals("coarse_dirt") || name.equals("rooted_dirt")) return 1;
        if (name.equals("mud")) return 1;
        // Concrete and concrete powder get 3 here, so the broader concrete check further down only
        // catches other names that contain "concrete".
        if (name.endsWith("_concrete_powder") || name.endsWith("_concrete")) return 3;
        // The exact name potion gets 6 here. Splash and lingering potions fall through to the
        // contains check priced 60.
        if (name.equals("glass_bottle") || name.equals("potion")) return 6;
        if (name.equals("bucket") || name.endsWith("_bucket")) return 300;
        if (name.equals("sand") || name.equals("red_sand")) return 2;
        if (name.equals("gravel")) return 2;
        // Broad match: anything containing stone is priced 3 unless an earlier rule caught it.
        // stone_sword, redstone_torch and sandstone all land here, ahead of the tool price.
        if (name.contains("stone") || name.contains("deepslate") || name.contains("blackstone")) return 3;
        if (name.contains("glass")) return 6;
        if (name.contains("terracotta")) return 10;
        if (name.contains("concrete")) return 8;
        if (name.contains("wool")) return 7;
        if (name.contains("music_disc")) return 2500;
        if (name.contains("potion")) return 60;
        // Only tools whose names no earlier rule matched reach this, for example iron_sword and
        // wooden_pickaxe.
        if (name.endsWith("_sword") || name.endsWith("_axe") || name.endsWith("_pickaxe")
                || name.endsWith("_shovel") || name.endsWith("_hoe") || name.endsWith("_spear")) return 150;
        if (name.endsWith("_helmet") || name.endsWith("_chestplate") || name.endsWith("_leggings")
                || name.endsWith("_boots")) return 200;
        return -1L;
    }

    /**
     * Strips deepslate_ so each deepslate ore shares its normal ore's price. For example,
     * deepslate_iron_ore is priced as iron_ore at 100, and an ore with no case here also gets 100.
     */
    private static long orePrice(String name) {
        String ore = name.replace("deepslate_", "");
        return switch (ore) {
            case "coal_ore" -> 25;
            case "copper_ore" -> 60;
            case "iron_ore" -> 100;
            case "gold_ore" -> 220;
            case "nether_gold_ore" -> 130;
            case "lapis_ore" -> 200;
            case "redstone_ore" -> 90;
            case "diamond_ore" -> 1250;
            case "emerald_ore" -> 850;
            case "nether_quartz_ore" -> 25;
            default -> 100;
        };
    }

    /** The earlier default table, kept so {@link #migrateOldDefaults} can
     *  recognise a price left untouched from those defaults. No longer a source of new prices. */
    static long legacyDefaultPrice(String id) {
        // Like rulePrice, the first match wins. Callers use its result only to compare with a
        // stored value.
        id = normalizeItemId(id);
        if (id == null || !id.contains(":")) {
            return 0L;
        }
        String name = id.substring(id.indexOf(':') + 1);
        if (name.contains("spawn_egg")) return 2500;
        if (name.endsWith("command_block") || name.equals("structure_block") || name.equals("structure_void")
                || name.equals("jigsaw") || name.equals("barrier") || name.equals("light")
                || name.equals("debug_stick") || name.equals("bedrock")
                || name.equals("knowledge_book")) return 1;
        if (name.equals("dragon_egg")) return 1000000;
        if (name.equals("elytra")) return 250000;
        if (name.equals("nether_star")) return 125000;
        if (name.equals("beacon")) return 90000;
        if (name.equals("enchanted_golden_apple")) return 75000;
        if (name.equals("totem_of_undying")) return 45000;
        if (name.equals("heart_of_the_sea")) return 30000;
        if (name.equals("trident")) return 25000;
        if (name.equals("mace")) return 22000;
        if (name.equals("end_crystal")) return 8000;
        if (name.equals("netherite_ingot")) return 35000;
        if (name.equals("netherite_scrap")) return 8000;
        if (name.equals("ancient_debris")) return 7500;
        if (name.equals("netherite_block")) return 315000;
        if (name.startsWith("netherite_") && isGear(name)) return 40000;
        if (name.contains("netherite")) return 18000;
        if (name.equals("diamond")) return 1250;
        if (name.equals("diamond_block")) return 11250;
        if (name.startsWith("diamond_")) return 4500;
        if (name.equals("emerald")) return 850;
        if (name.equals("emerald_block")) return 7650;
        if (name.equals("gold_ingot")) return 260;
        if (name.equals("gold_block")) return 2340;
        if (name.equals("raw_gold")) return 210;
        if (name.equals("iron_ingot")) return 120;
        if (name.equals("iron_block")) return 1080;
        if (name.equals("raw_iron")) return 95;
        if (name.equals("copper_ingot")) return 35;
        if (name.equals("copper_block")) return 315;
        if (name.equals("coal")) return 20;
        if (name.equals("charcoal")) return 12;
        if (name.equals("coal_block")) return 180;
        if (name.equals("redstone")) return 18;
        if (name.equals("redstone_block")) return 162;
        if (name.equals("lapis_lazuli")) return 35;
        if (name.equals("lapis_block")) return 315;
        if (name.equals("quartz")) return 22;
        if (name.equals("amethyst_shard")) return 40;
        // In this table ores are matched with contains and only after the ingot and block rules,
        // so every ore not caught earlier gets 130.
        if (name.contains("_ore")) return 130;
        if (name.equals("shulker_shell")) return 6000;
        if (name.endsWith("shulker_box")) return 14000;
        if (name.equals("ender_pearl")) return 120;
        if (name.equals("blaze_rod")) return 220;
        if (name.equals("ghast_tear")) return 950;
        if (name.equals("phantom_membrane")) return 350;
        if (name.equals("slime_ball")) return 55;
        if (name.equals("magma_cream")) return 90;
        if (name.equals("gunpowder")) return 65;
        if (name.equals("bone")) return 15;
        if (name.equals("string")) return 12;
        if (name.equals("rotten_flesh")) return 4;
        if (name.equals("spider_eye")) return 20;
        if (name.equals("leather")) return 28;
        if (name.equals("rabbit_foot")) return 500;
        if (name.equals("nautilus_shell")) return 1200;
        if (name.equals("golden_apple")) return 4500;
        if (name.equals("apple")) return 15;
        if (name.equals("bread")) return 20;
        if (name.equals("wheat")) return 6;
        if (name.equals("carrot")) return 7;
        if (name.equals("potato")) return 7;
        if (name.equals("beetroot")) return 6;
        if (name.equals("sugar_cane")) return 10;
        if (name.equals("pumpkin")) return 35;
        if (name.equals("melon_slice")) return 4;
        if (name.equals("cactus")) return 8;
        if (name.equals("bamboo")) return 3;
        if (name.equals("kelp")) return 2;
        if (name.equals("cooked_beef") || name.equals("cooked_porkchop")) return 35;
        if (name.equals("beef") || name.equals("porkchop")) return 22;
        if (name.equals("cooked_chicken") || name.equals("cooked_mutton") || name.equals("cooked_rabbit")) return 25;
        if (name.equals("chicken") || name.equals("mutton") || name.equals("rabbit")) return 16;
        if (name.contains("fish") || name.equals("cod") || name.equals("salmon")) return 18;
        if (name.endsWith("_log") || name.endsWith("_stem") || name.endsWith("_wood") || name.endsWith("_hyphae")) return 12;
        if (name.endsWith("_planks")) return 4;
        if (name.endsWith("_sapling")) return 18;
        if (name.contains("leaves")) return 2;
        if (name.equals("obsidian")) return 180;
        if (name.equals("crying_obsidian")) return 220;
        if (name.equals("end_stone")) return 25;
        if (name.equals("netherrack")) return 2;
        if (name.equals("dirt") || name.equals("coarse_dirt") || name.equals("rooted_dirt")) return 1;
        if (name.equals("sand") || name.equals("red_sand") || name.equals("gravel")) return 2;
        if (name.contains("stone") || name.contains("deepslate") || name.contains("blackstone")) return 3;
        if (name.contains("glass")) return 6;
        if (name.contains("terracotta")) return 10;
        if (name.contains("concrete")) return 8;
        if (name.contains("wool")) return 7;
        if (name.contains("music_disc")) return 2500;
        if (name.contains("potion")) return 60;
        // Contains checks here mean pickaxe also matches axe, and any name containing one of these
        // words gets the tool price, not just names ending with it.
        if (name.contains("sword") || name.contains("axe") || name.contains("pickaxe")
                || name.contains("shovel") || name.contains("hoe")) return 150;
        if (name.contains("helmet") || name.contains("chestplate") || name.contains("leggings")
                || name.contains("boots")) return 200;
        // The old fallback ranged from 3 to 35 for a non-negative hash, so untouched hash-priced
        // items usually differ from the new fallback and get migrated.
        return 3 + (Math.abs(name.hashCode()) % 33);
    }

    /**
     * Turns free-form ids into table keys: it trims, lowercases, and adds the minecraft namespace
     * when none is given. " Diamond " becomes minecraft:diamond, and null or blank input gives
     * null.
     */
    static String normalizeItemId(String itemId) {
        if (itemId == null || itemId.isBlank()) {
            return null;
        }
        String id = itemId.trim().toLowerCase();
        if (!id.contains(":")) {
            id = "minecraft:" + id;
        }
        return id;
    }
}
