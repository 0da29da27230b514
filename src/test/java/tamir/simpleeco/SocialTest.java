/*
 * Drives friends and teams the way a player would, through /menu clicks, /team commands and chat.
 * Messages are read through MenuTest's helpers, and state is checked in SocialManager. The team
 * tests first turn the teams module on from the console, because turning it off sends team chat
 * back to public chat.
 */
package tamir.simpleeco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static tamir.simpleeco.MenuTest.click;
import static tamir.simpleeco.MenuTest.last;
import static tamir.simpleeco.MenuTest.name;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;
import standin.StandIn;
import standin.StandInPlayer;

/** Friends and teams. */
class SocialTest extends PluginTest {
    @Test
    void friendRequestAcceptAndFriendChat() throws Exception {
        StandInPlayer alice = join("Alice"), bob = join("Bob"), carol = join("Carol");
        run(alice, "/menu");
        // From the menu, slot 16, then 21, then 10, sends a request to Bob, the first player
        // listed.
        click(alice, 16, 21, 10);
        assertEquals("[Eco] Friend request sent to Bob.", last(alice));
        assertEquals("[Eco] Alice sent you a friend request.", last(bob));
        run(bob, "/menu");
        // Bob's pending request shows in slot 19, and clicking it accepts.
        click(bob, 16, 10);
        assertEquals("Request: Alice", name(bob, 19));
        click(bob, 19);
        assertEquals("[Eco] Bob accepted your friend request.", last(alice));
        run(alice, "/menu");
        // Clicking the friend in slot 19 switches Alice's chat so it goes only to Bob.
        click(alice, 16, 10, 19);
        assertEquals("[Eco] Friend chat enabled with Bob.", last(alice));
        StandIn.chat(alice, "psst");
        assertEquals("[Friend] Alice: psst", last(bob));
        // Carol must not get the friend message.
        assertFalse(carol.messages().contains("[Friend] Alice: psst"));
        // Slot 12 switches back to public chat, so Carol sees the next line.
        click(alice, 12);
        StandIn.chat(alice, "hi all");
        assertEquals("<Alice> hi all", last(carol));
    }

    @Test
    void friendRequestsAreNotDuplicatedAndCrossRequestsClearOnAccept() {
        StandInPlayer alice = join("Alice"), bob = join("Bob");
        run(alice, "/menu");
        // The request is clicked twice. Only one request is stored, and only one confirmation is
        // sent.
        click(alice, 16, 21, 10, 10);
        assertEquals(1, SocialManager.profile(bob.getUniqueId().toString()).requests.size());
        assertEquals(1, alice.messages().stream().filter(m -> m.contains("request sent")).count());
        run(bob, "/menu");
        // Bob opens the same player list, presumably sending the cross request, then goes to slot
        // 48 and accepts Alice's request in slot 19.
        click(bob, 16, 21, 10, 48, 19);
        assertEquals("Alice", name(bob, 19));
        assertTrue(SocialManager.areFriends(alice.getUniqueId().toString(), bob.getUniqueId().toString()));
        run(alice, "/menu");
        click(alice, 16, 10);
        // Alice's side shows Bob as a friend, with no request left over.
        assertEquals("Bob", name(alice, 19));
        click(alice, 10);
        // Bob was the only other player, so once he is a friend no one is left to invite.
        assertEquals("No Available Players", name(alice, 22));
    }

    @Test
    void teamCreateInviteChatHomeBankLeaveTop() throws Exception {
        console("eco module teams true");
        StandInPlayer alice = join("Alice"), bob = join("Bob"), carol = join("Carol");
        // The team id is the name lower-cased with an underscore, red_foxes, as the invite message
        // shows.
        run(alice, "/team create Red Foxes");
        run(alice, "/team invite Bob");
        assertEquals("[Eco] You were invited to join Red Foxes. Use /team accept red_foxes.", last(bob));
        run(bob, "/team accept red_foxes");
        assertEquals("[Eco] Joined team Red Foxes.", last(bob));
        run(alice, "/team chat hello team");
        assertEquals("[Red Foxes] Alice: hello team", last(bob));
        run(bob, "/team");
        // Slot 28 of the team menu makes Bob's plain chat go to his team.
        click(bob, 28);
        StandIn.chat(bob, "secret");
        assertEquals("[Red Foxes] Bob: secret", last(alice));
        assertFalse(carol.messages().contains("<Bob> secret"));
        // With the module off, the same chat goes to everyone.
        console("eco module teams false");
        StandIn.chat(bob, "open");
        assertEquals("<Bob> open", last(carol));
        console("eco module teams true");
        Location home = bob.getLocation();
        run(bob, "/team home set");
        // Bob moves away from the saved home before asking to return.
        StandIn.move(bob, 80, 64, 80, 0, 0);
        run(bob, "/team");
        // Slot 30 asks to go to the team home. The 80 ticks that follow leave time for the
        // teleport to finish.
        click(bob, 30);
        tick(80);
        assertTrue(bob.getLocation().distance(home) < 1);
        run(alice, "/team money add 300");
        // Alice pays 300 into the team bank, so 1000 falls to 700.
        assertEquals(700, SimpleEco.balance(alice.getUniqueId()));
        run(carol, "/team top");
        // The ranking shows the team bank and the member count.
        assertEquals("[Eco] #1 Red Foxes - $300 (2 members)", last(carol));
        run(bob, "/team leave");
        assertEquals("[Eco] You left Red Foxes.", last(bob));
        // Only Alice is left.
        assertEquals(1, SocialManager.teamFor(alice).members.size());
    }

    @Test
    void onlyOwnersAndAdminsInviteAndTheOwnerRolePassesOn() {
        console("eco module teams true");
        StandInPlayer alice = join("Alice"), bob = join("Bob"), carol = join("Carol"), dave = join("Dave");
        run(dave, "/team create Blue");
        run(alice, "/team create Red");
        // Dave already owns Blue, so he cannot be invited.
        run(alice, "/team invite Dave");
        assertEquals("[Eco] That player is already in a team.", last(alice));
        run(carol, "/team accept red");
        assertEquals("[Eco] No invite from that team.", last(carol));
        run(alice, "/team invite Bob");
        run(bob, "/team accept red");
        // Bob is a plain member and may not invite.
        run(bob, "/team invite Carol");
        assertEquals("[Eco] You do not have permission to invite players.", last(bob));
        // After Alice leaves, Bob is the only member and may invite.
        run(alice, "/team leave");
        run(bob, "/team invite Carol");
        assertEquals("[Eco] Invited Carol to Red.", last(bob));
        run(bob, "/team leave");
        // The last member leaving removes the team.
        assertEquals("[Eco] You left Red and the empty team was disbanded.", last(bob));
        run(carol, "/team accept red");
        // The invite Carol had went away with the team.
        assertEquals("[Eco] No invite from that team.", last(carol));
    }
}
