/*
 * Describes each anticheat check as fixed data: an id for lookup, a name, an item id and a
 * category for display, flags for blocking, punishing and standing by, default violation levels,
 * and its tunable numbers. Each constant passes its tunables as trailing Value arguments, which
 * the constructor freezes into an immutable list. Callers find a check with byId and one of its
 * tunables with value, and both return null on a miss. A Value keeps input in range with clamp and
 * renders it with format.
 */
package tamir.simpleeco;

import java.util.List;
import java.util.Locale;

/** The Guard checks with their defaults and tunable values, in menu and config order. */
enum GuardCheck {
    /**
     * Arguments run id, name, icon, category, description, canBlock, punishable, fallback, alert
     * VL, punish VL, then tunables; each Value reads id, name, default, min, max, step, unit, so
     * maxAngle starts at 50 and moves between 20 and 180 in steps of 5.
     */
    KILLAURA("killaura", "Killaura", "minecraft:diamond_sword", Category.COMBAT,
            "Hits off their view, with a container open or on many players at once.", true, true, false, 5, 20,
            new Value("maxAngle", "Max hit angle", 50, 20, 180, 5, " degrees"),
            new Value("switchWindow", "Target switch window", 200, 50, 1000, 50, " ms"),
            new Value("switchTargets", "Targets in one window", 3, 2, 10, 1, "")),
    AUTOCLICKER("autoclicker", "Autoclicker", "minecraft:stone_button", Category.COMBAT,
            "Clicking faster or steadier than a hand can.", true, true, false, 5, 20,
            new Value("maxCps", "Max clicks per second", 20, 8, 50, 1, " CPS"),
            new Value("minDeviation", "Min click spread (0 = off)", 8, 0, 50, 1, " ms"),
            new Value("patternCps", "Judge spread from", 10, 5, 30, 1, " CPS")),
    /**
     * A step of 0.1 makes format show one decimal, so the default tolerance of 0.5 shows as "0.5
     * blocks".
     */
    REACH("reach", "Reach", "minecraft:trident", Category.COMBAT,
            "Hits from farther away than the player can reach.", true, true, true, 5, 20,
            new Value("tolerance", "Extra reach allowed", 0.5, 0, 3, 0.1, " blocks")),
    /**
     * Passes no tunables, so its values list is empty and value returns null for every id.
     */
    WALLHIT("wallhit", "Wall Hit", "minecraft:bricks", Category.COMBAT,
            "Hits on targets behind solid blocks.", true, true, false, 5, 20),
    SPEED("speed", "Speed", "minecraft:diamond_boots", Category.MOVEMENT,
            "Moving faster than walking, sprinting or jumping allows.", true, true, true, 5, 30,
            new Value("maxSpeed", "Max speed", 8, 4, 30, 0.5, " blocks/s"),
            new Value("samples", "Fast samples before a flag", 3, 1, 20, 1, "")),
    FLY("fly", "Fly", "minecraft:feather", Category.MOVEMENT,
            "Hovering in the air with nothing below.", true, true, true, 5, 30,
            new Value("hoverSamples", "Hover samples before a flag", 4, 1, 40, 1, "")),
    NUKER("nuker", "Nuker", "minecraft:diamond_pickaxe", Category.BLOCKS,
            "Breaking blocks too fast, off their view or out of reach.", true, true, false, 5, 20,
            new Value("maxBreaks", "Max breaks per second", 20, 5, 60, 1, ""),
            new Value("maxAngle", "Max break angle", 75, 30, 180, 5, " degrees")),
    FASTPLACE("fastplace", "Fast Place", "minecraft:scaffolding", Category.BLOCKS,
            "Placing blocks faster than a hand can.", true, true, false, 5, 20,
            new Value("maxPlaces", "Max places per second", 15, 5, 40, 1, "")),
    /**
     * canBlock is false, so defaultBlock is false too; it alerts from VL 1 and punishes at 5.
     */
    XRAY("xray", "X-Ray Mining", "minecraft:diamond_ore", Category.BLOCKS,
            "Finding hidden diamond or debris veins with little stone mined.", false, true, false, 1, 5,
            new Value("window", "Time window", 10, 1, 60, 1, " min"),
            new Value("minVeins", "Hidden veins before a flag", 3, 1, 20, 1, ""),
            new Value("stonePerVein", "Stone per vein at most", 20, 0, 200, 5, "")),
    FASTINVENTORY("fastinventory", "Fast Inventory", "minecraft:chest", Category.INVENTORY,
            "Inventory clicks faster than a hand can.", true, true, false, 5, 20,
            new Value("maxClicks", "Max clicks per second", 25, 5, 60, 1, "")),
    /**
     * An alert VL of 0 means this check never flags; mobs and health are 0 or 1 toggles that step
     * by 1.
     */
    ANTIESP("antiesp", "Anti-ESP", "minecraft:spyglass", Category.VISIBILITY,
            "Does not send players, mobs or health the viewer cannot see.", false, false, false, 0, 0,
            new Value("rays", "Rays per tick", 400, 50, 5000, 50, ""),
            new Value("maxDistance", "Max distance", 128, 16, 256, 16, " blocks"),
            new Value("alwaysVisible", "Always visible within", 10, 0, 64, 1, " blocks"),
            new Value("hideDelay", "Hide after unseen for", 20, 0, 200, 5, " ticks"),
            new Value("mobs", "Hide mobs and items (1 = on)", 0, 0, 1, 1, ""),
            new Value("health", "Hide other players' health (1 = on)", 1, 0, 1, 1, ""));

    /** What a check looks at. */
    enum Category {
        COMBAT("Combat"), MOVEMENT("Movement"), BLOCKS("Blocks"), INVENTORY("Inventory"), VISIBILITY("Visibility");

        final String displayName;

        Category(String displayName) {
            this.displayName = displayName;
        }
    }

    /** One tunable number of a check. */
    record Value(String id, String name, double defaultValue, double min, double max, double step, String unit) {
        /**
         * Bounds to the inclusive range, e.g. maxCps 60 becomes 50 and 3 becomes 8.
         */
        double clamp(double value) {
            return Math.max(min, Math.min(max, value));
        }

        /** Whole numbers when the step is whole, else one decimal, then the unit. */
        String format(double value) {
            // A whole step rounds half up, so maxAngle 47.5 shows as "48 degrees"; any other step
            // keeps one decimal in the root locale, so the decimal mark is always a dot.
            return (step == Math.rint(step) ? Long.toString(Math.round(value))
                    : String.format(Locale.ROOT, "%.1f", value)) + unit;
        }
    }

    final String id;
    final String displayName;
    final String icon;
    final Category category;
    final String description;
    final boolean canBlock;
    final boolean punishable;
    /** Stands by while Grim runs, which covers the same ground. */
    final boolean fallback;
    /**
     * Not a constructor argument, so every check starts enabled.
     */
    final boolean defaultEnabled = true;
    final boolean defaultBlock;
    /** Zero for a check that never flags. */
    final double defaultAlertVl;
    final double defaultPunishVl;
    final List<Value> values;

    GuardCheck(String id, String displayName, String icon, Category category, String description, boolean canBlock,
               boolean punishable, boolean fallback, double alertVl, double punishVl, Value... values) {
        this.id = id;
        this.displayName = displayName;
        this.icon = icon;
        this.category = category;
        this.description = description;
        this.canBlock = canBlock;
        this.punishable = punishable;
        this.fallback = fallback;
        // Mirrors canBlock, so only a check able to block starts with blocking on.
        this.defaultBlock = canBlock;
        this.defaultAlertVl = alertVl;
        this.defaultPunishVl = punishVl;
        // List.of throws on a null Value, so a constant must never pass one.
        this.values = List.of(values);
    }

    /** Null for an unknown id. */
    static GuardCheck byId(String id) {
        // A null id matches no check, since equals is called on each constant's id, and yields
        // null.
        for (GuardCheck check : values()) {
            if (check.id.equals(id)) {
                return check;
            }
        }
        return null;
    }

    /** Null for an unknown id. */
    Value value(String id) {
        // Ids are unique only within one check (maxAngle belongs to both KILLAURA and NUKER), so
        // look the value up on the right check.
        for (Value value : values) {
            if (value.id().equals(id)) {
                return value;
            }
        }
        return null;
    }
}
