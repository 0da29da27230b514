/*
 * Tests homes and teleport requests against tick counts. The @BeforeEach method shortens the
 * teleport timings to a 1-second warmup, a 2-second request expiry and a 3-second cooldown, so the
 * exact tick counts below line up with those values at 20 ticks a second.
 */
package tamir.simpleeco;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.StandIn;
import standin.StandInPlayer;

class TravelTest extends PluginTest {
    StandInPlayer alice, bob;

    /**
     * Throws IndexOutOfBoundsException if the player has received no message yet.
     */
    String last(StandInPlayer player) { return messages(player).get(messages(player).size() - 1); }

    @BeforeEach
    void players() {
        alice = join("Alice");
        bob = join("Bob");
        // These fields are set on the live config after the players join, so they take effect for
        // the commands that follow.
        TeleportConfig config = SimpleEco.DATA.teleport;
        config.teleportWarmupSeconds = 1;
        config.requestExpireSeconds = 2;
        config.cooldownSeconds = 3;
    }

    @Test
    void homesInThreeSlotsWithWarmupAndCancelOnMove() {
        StandIn.move(alice, 10, 64, 10, 0, 0);
        run(alice, "/sethome 3");
        StandIn.move(alice, 50, 70, 50, 0, 0);
        // /sethome with no number sets home 1, which /home 1 later returns to.
        run(alice, "/sethome");
        run(alice, "/home 3");
        assertEquals("[Eco] ⏳ Teleporting in 1 seconds. Do not move.", last(alice));
        // run already ran one tick, so after 19 ticks the warmup of 20 ticks is not over.
        tick(18);
        assertEquals(50, alice.getLocation().getX());
        // The 20th tick completes the teleport.
        tick(1);
        assertEquals("[Eco] ✅ Teleported home.", last(alice));
        assertEquals(10, alice.getLocation().getX());
        run(alice, "/home 2");
        assertEquals("[Eco] Home 2 is not set.", last(alice));
        run(alice, "/delhome 3");
        run(alice, "/home 3");
        assertEquals("[Eco] Home 3 is not set.", last(alice));
        run(alice, "/home");
        // Moving one block during the warmup cancels it.
        StandIn.move(alice, 11, 64, 10, 0, 0);
        tick(1);
        assertEquals("[Eco] ❌ Teleport cancelled because you moved.", last(alice));
        run(alice, "/home 1");
        // Home 1 still works after the cancelled attempt, at x = 50.
        tick(20);
        assertEquals(50, alice.getLocation().getX());
    }

    @Test
    void tpaAcceptCooldownExpiryAndDeny() {
        StandIn.move(bob, 100, 64, 100, 0, 0);
        run(alice, "/tpa Bob");
        assertEquals("Alice wants to teleport to you. [ACCEPT](/tpaccept) [DENY](/tpdeny)", last(bob));
        run(bob, "/tpaccept");
        // Twenty ticks cover the one-second warmup after the accept.
        tick(20);
        assertEquals("[Eco] ✅ Teleported to Bob.", last(alice));
        assertEquals(100, alice.getLocation().getX());
        run(alice, "/tpa Bob");
        // About 22 ticks have passed since the first request, which fits the "2s" left of the
        // three-second cooldown.
        assertEquals("[Eco] ❌ Wait 2s before sending another teleport request.", last(alice));
        // Forty more ticks end the cooldown.
        tick(40);
        run(alice, "/tpa Bob");
        // Together with run's tick, 40 ticks have passed, so the request is still live.
        tick(39);
        assertEquals("[Eco] ✅ Teleport request sent to Bob.", last(alice));
        // One tick later it has expired, and Bob is told.
        tick(1);
        assertEquals("[Eco] ❌ Teleport request expired.", last(bob));
        run(bob, "/tpaccept");
        assertEquals("[Eco] ❌ You do not have a teleport request.", last(bob));
        // Twenty more ticks pass before the next request, again past the cooldown.
        tick(20);
        run(alice, "/tpa Bob");
        run(bob, "/tpdeny");
        assertEquals("[Eco] ❌ Bob denied your teleport request.", last(alice));
    }
}
