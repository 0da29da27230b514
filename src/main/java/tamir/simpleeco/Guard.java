package tamir.simpleeco;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** The anticheat's entry point: the single engine and each online player's detector state. */
final class Guard {
    private static final Map<UUID, PlayerState> states = new HashMap<>();
    private static GuardEngine engine;

    private Guard() {}

    /** What the detectors remember about one player. */
    static final class PlayerState {
        /** Checks skip the player until this epoch ms. */
        long graceUntil;
        boolean digging;
        final GuardDetectors.TargetBurst targets = new GuardDetectors.TargetBurst();
        final GuardDetectors.ClickPattern clicks = new GuardDetectors.ClickPattern();
        final GuardDetectors.RateWindow breaks = new GuardDetectors.RateWindow();
        final GuardDetectors.RateWindow places = new GuardDetectors.RateWindow();
        final GuardDetectors.RateWindow inventory = new GuardDetectors.RateWindow();
        final GuardDetectors.XrayTracker xray = new GuardDetectors.XrayTracker();
    }

    static void init(GuardEngine.Hooks hooks) {
        engine = new GuardEngine(hooks);
    }

    /** The live settings; the menu edits them and a reload replaces them. */
    static EcoConfig.AntiCheat config() {
        return EcoConfig.current().antiCheat;
    }

    static GuardEngine engine() {
        return engine;
    }

    static PlayerState state(UUID player) {
        return states.computeIfAbsent(player, ignored -> new PlayerState());
    }

    /** The state, or null when the player has none. */
    static PlayerState peek(UUID player) {
        return states.get(player);
    }

    static boolean exemptListed(UUID player) {
        return config().exemptPlayers.contains(player.toString());
    }

    static GuardEngine.Result flag(UUID player, String name, GuardCheck check, double weight, String detail) {
        return engine.flag(config(), player, name, check, weight, detail, System.currentTimeMillis());
    }

    /** Drops the state only; the engine keeps the record so the menu still lists the player. */
    static void quit(UUID player) {
        states.remove(player);
    }

    static void clear() {
        states.clear();
        engine.clear();
    }
}
