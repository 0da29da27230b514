// Stand-in for the Bukkit API (see README).
package org.bukkit;

import java.util.Locale;

/** Block and item types: the ones the plug-in and its job runs name. */
public enum Material {
    // air and fluids: blocks, not items
    AIR("a"), CAVE_AIR("a"), VOID_AIR("a"), WATER("f"), LAVA("f"),
    // full opaque blocks
    STONE("o"), GRANITE("o"), DIORITE("o"), ANDESITE("o"), CALCITE("o"), TUFF("o"), DEEPSLATE("o"), COBBLED_DEEPSLATE("o"),
    COBBLESTONE("o"), MOSSY_COBBLESTONE("o"), SMOOTH_STONE("o"), STONE_BRICKS("o"), BRICKS("o"), DIRT("o"), COARSE_DIRT("o"),
    ROOTED_DIRT("o"), GRASS_BLOCK("o"), MUD("o"), CLAY("o"), SAND("o"), RED_SAND("o"), GRAVEL("o"), SANDSTONE("o"), BEDROCK("o"),
    OBSIDIAN("o"), CRYING_OBSIDIAN("o"), NETHERRACK("o"), BASALT("o"), SMOOTH_BASALT("o"), BLACKSTONE("o"),
    GILDED_BLACKSTONE("o"), SOUL_SAND("o"), SOUL_SOIL("o"), MAGMA_BLOCK("o"), GLOWSTONE("o"), END_STONE("o"),
    DRIPSTONE_BLOCK("o"), OAK_LOG("o"), OAK_WOOD("o"), OAK_PLANKS("o"), SPRUCE_LOG("o"), BIRCH_LOG("o"), CRIMSON_STEM("o"),
    CRIMSON_HYPHAE("o"), COAL_ORE("o"), DEEPSLATE_COAL_ORE("o"), IRON_ORE("o"), DEEPSLATE_IRON_ORE("o"), COPPER_ORE("o"),
    DEEPSLATE_COPPER_ORE("o"), GOLD_ORE("o"), DEEPSLATE_GOLD_ORE("o"), REDSTONE_ORE("o"), DEEPSLATE_REDSTONE_ORE("o"),
    EMERALD_ORE("o"), DEEPSLATE_EMERALD_ORE("o"), LAPIS_ORE("o"), DEEPSLATE_LAPIS_ORE("o"), DIAMOND_ORE("o"),
    DEEPSLATE_DIAMOND_ORE("o"), NETHER_GOLD_ORE("o"), NETHER_QUARTZ_ORE("o"), ANCIENT_DEBRIS("o"), COAL_BLOCK("o"),
    IRON_BLOCK("o"), COPPER_BLOCK("o"), GOLD_BLOCK("o"), REDSTONE_BLOCK("o"), EMERALD_BLOCK("o"), LAPIS_BLOCK("o"),
    DIAMOND_BLOCK("o"), NETHERITE_BLOCK("o"), QUARTZ_BLOCK("o"), AMETHYST_BLOCK("o"), BUDDING_AMETHYST("o"), RAW_IRON_BLOCK("o"),
    RAW_COPPER_BLOCK("o"), RAW_GOLD_BLOCK("o"), BONE_BLOCK("o"), HAY_BLOCK("o"), DRIED_KELP_BLOCK("o"), RESIN_BLOCK("o"),
    PACKED_ICE("o"), BLUE_ICE("o"), SNOW_BLOCK("o"), WHITE_WOOL("o"), RED_WOOL("o"), LIME_WOOL("o"), WHITE_CONCRETE("o"),
    RED_CONCRETE("o"), LIME_CONCRETE("o"), ORANGE_CONCRETE("o"), WHITE_CONCRETE_POWDER("o"), TERRACOTTA("o"), PUMPKIN("o"),
    MELON("o"), BARREL("o"), CRAFTING_TABLE("o"), FURNACE("o"), NOTE_BLOCK("o"), TNT("o"), TARGET("o"), COMMAND_BLOCK("o"),
    CHAIN_COMMAND_BLOCK("o"), STRUCTURE_BLOCK("o"), JIGSAW("o"),
    // other blocks
    GLASS("b"), GLASS_PANE("b"), WHITE_STAINED_GLASS_PANE("b"), BLACK_STAINED_GLASS_PANE("b"), GRAY_STAINED_GLASS_PANE("b"),
    LIGHT_BLUE_STAINED_GLASS_PANE("b"), LIME_STAINED_GLASS_PANE("b"), ORANGE_STAINED_GLASS_PANE("b"),
    PURPLE_STAINED_GLASS_PANE("b"), RED_STAINED_GLASS_PANE("b"), YELLOW_STAINED_GLASS_PANE("b"), ICE("b"), CHEST("b"),
    TRAPPED_CHEST("b"), ENDER_CHEST("b"), HOPPER("b"), BEACON("b"), BELL("b"), ANVIL("b"), LADDER("b"), IRON_DOOR("b"),
    OAK_DOOR("b"), OAK_FENCE("b"), OAK_SLAB("b"), OAK_STAIRS("b"), STONE_SLAB("b"), SCAFFOLDING("b"), STONE_BUTTON("b"),
    LEVER("b"), TORCH("b"), LANTERN("b"), CHAIN("b"), COBWEB("b"), SNOW("b"), SPAWNER("b"), ENCHANTING_TABLE("b"),
    LIME_CARPET("b"), RED_CARPET("b"), PLAYER_HEAD("b"), ZOMBIE_HEAD("b"), SUNFLOWER("b"), COMPARATOR("b"), REPEATER("b"),
    BARRIER("b"), LIGHT("b"), STRUCTURE_VOID("b"), SLIME_BLOCK("b"), HONEY_BLOCK("b"), OAK_LEAVES("b"), OAK_SAPLING("b"),
    CACTUS("b"), SUGAR_CANE("b"), BAMBOO("b"), KELP("b"), WHEAT("b"), POINTED_DRIPSTONE("b"), DRAGON_EGG("b"),
    SHULKER_BOX("b", 1), RED_BED("b", 1), LIME_BED("b", 1), GRAY_BED("b", 1), OAK_SIGN("b", 16),
    // items
    DIAMOND, EMERALD, IRON_INGOT, GOLD_INGOT, COPPER_INGOT, NETHERITE_INGOT, NETHERITE_SCRAP, COAL, CHARCOAL, REDSTONE,
    LAPIS_LAZULI, QUARTZ, RAW_IRON, RAW_GOLD, RAW_COPPER, IRON_NUGGET, GOLD_NUGGET, COPPER_NUGGET, AMETHYST_SHARD, RESIN_CLUMP,
    STICK, BONE, BONE_MEAL, STRING, FEATHER, GUNPOWDER, LEATHER, PAPER, BOOK, SLIME_BALL, MAGMA_CREAM, BLAZE_ROD, ENDER_EYE,
    GHAST_TEAR, NETHER_STAR, SHULKER_SHELL, PHANTOM_MEMBRANE, NAUTILUS_SHELL, HEART_OF_THE_SEA, ARROW, MAP, CLOCK, COMPASS,
    RECOVERY_COMPASS, NAME_TAG, EXPERIENCE_BOTTLE, END_CRYSTAL, GLASS_BOTTLE, RABBIT_FOOT, GRAY_DYE, LIME_DYE, RED_DYE,
    ORANGE_DYE, YELLOW_DYE, WHEAT_SEEDS, BREAD, APPLE, GOLDEN_APPLE, ENCHANTED_GOLDEN_APPLE, CARROT, POTATO, BEETROOT,
    MELON_SLICE, BEEF, COOKED_BEEF, PORKCHOP, COOKED_PORKCHOP, CHICKEN, COOKED_CHICKEN, MUTTON, COOKED_MUTTON, RABBIT,
    COOKED_RABBIT, COD, SALMON, ROTTEN_FLESH, SPIDER_EYE, DRIED_KELP, SWEET_BERRIES, GLOW_BERRIES, PITCHER_POD, ZOMBIE_SPAWN_EGG,
    ENDER_PEARL(16), EGG(16), SNOWBALL(16), HONEY_BOTTLE(16), BUCKET(16), WRITTEN_BOOK(16), ARMOR_STAND(16), WATER_BUCKET(1),
    LAVA_BUCKET(1), MILK_BUCKET(1), WOODEN_PICKAXE(1), STONE_PICKAXE(1), IRON_PICKAXE(1), GOLDEN_PICKAXE(1), DIAMOND_PICKAXE(1),
    NETHERITE_PICKAXE(1), WOODEN_AXE(1), STONE_AXE(1), IRON_AXE(1), DIAMOND_AXE(1), NETHERITE_AXE(1), WOODEN_SHOVEL(1),
    IRON_SHOVEL(1), DIAMOND_SHOVEL(1), IRON_HOE(1), DIAMOND_HOE(1), WOODEN_SWORD(1), STONE_SWORD(1), IRON_SWORD(1),
    GOLDEN_SWORD(1), DIAMOND_SWORD(1), NETHERITE_SWORD(1), IRON_HELMET(1), IRON_CHESTPLATE(1), IRON_LEGGINGS(1), IRON_BOOTS(1),
    DIAMOND_HELMET(1), DIAMOND_CHESTPLATE(1), DIAMOND_LEGGINGS(1), DIAMOND_BOOTS(1), NETHERITE_HELMET(1),
    NETHERITE_CHESTPLATE(1), NETHERITE_LEGGINGS(1), NETHERITE_BOOTS(1), SHIELD(1), TRIDENT(1), MACE(1), ELYTRA(1), BOW(1),
    CROSSBOW(1), FISHING_ROD(1), SPYGLASS(1), GOAT_HORN(1), WRITABLE_BOOK(1), ENCHANTED_BOOK(1), KNOWLEDGE_BOOK(1),
    DEBUG_STICK(1), TOTEM_OF_UNDYING(1), POTION(1), BUNDLE(1), MUSIC_DISC_CAT(1), SADDLE(1), MINECART(1), OAK_BOAT(1);

    private final boolean item, block, air, occluding;
    private final int maxStackSize;

    Material() { this("", 64); }
    Material(int maxStackSize) { this("", maxStackSize); }
    /**
     * Every block kind without a given size gets 64, so AIR, CAVE_AIR and VOID_AIR report a max
     * stack size of 64 where Bukkit gives 0.
     */
    Material(String kind) { this(kind, 64); }
    /** kind: "a" air, "f" fluid (a block without item), "o" full opaque block, "b" other block, "" item only. */
    Material(String kind, int maxStackSize) {
        air = kind.equals("a"); block = !kind.isEmpty(); item = !air && !kind.equals("f");
        occluding = kind.equals("o"); this.maxStackSize = maxStackSize;
    }

    public boolean isItem() { return item; }
    public boolean isBlock() { return block; }
    public boolean isAir() { return air; }
    /** Whether the block is a full opaque cube that blocks sight. */
    public boolean isOccluding() { return occluding; }
    public int getMaxStackSize() { return maxStackSize; }
    public boolean isLegacy() { return false; }
    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }

    /** By name or id, e.g. "STONE", "stone", "minecraft:stone"; null if unknown. */
    public static Material matchMaterial(String name) {
        // A null name throws NullPointerException here, where Bukkit throws
        // IllegalArgumentException; trimming and turning each single space into an underscore also
        // differ from Bukkit, which does not trim, turns each run of whitespace into one
        // underscore and drops other non-word characters.
        String id = name.trim().toUpperCase(Locale.ROOT);
        // The prefix is stripped after upper-casing, so any case of it goes, while Bukkit strips
        // only a lower-case minecraft: prefix and any other case makes its lookup fail.
        if (id.startsWith("MINECRAFT:")) id = id.substring(10);
        try { return valueOf(id.replace(' ', '_')); } catch (IllegalArgumentException e) { return null; }
    }
}
