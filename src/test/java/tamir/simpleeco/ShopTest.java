package tamir.simpleeco;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static tamir.simpleeco.MenuTest.click;
import static tamir.simpleeco.MenuTest.last;
import static tamir.simpleeco.MenuTest.title;

import java.nio.file.Files;
import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;
import standin.StandIn;
import standin.StandInPlayer;

/** Player shops: the barrel wizard with chat prompts, buying, and its refusals and rollback. */
class ShopTest extends PluginTest {
    /**
     * These fields are set by gemStore or at the start of a test.
     */
    StandInPlayer alice, bob;

    /** Alice makes "Gem Store" selling 2 of the wizard's first item (amethyst block) for 250; Bob opens it. */
    void gemStore() throws Exception {
        alice = join("Alice");
        bob = join("Bob");
        alice.setOp(true);
        // Using a barrel starts the wizard, whose first prompt takes the shop name from chat.
        StandIn.setBlock(alice.getWorld(), 3, 64, 3, Material.BARREL);
        StandIn.use(alice, 3, 64, 3);
        StandIn.chat(alice, "Gem Store");
        tick(2);
        assertEquals("Create Shop: Item", title(alice));
        // These clicks pick the item. The next chat line is then read as the price.
        click(alice, 10, 22, 37);
        StandIn.chat(alice, "250");
        tick(2);
        // Slot 48 finishes the wizard.
        click(alice, 48);
        assertEquals("[Eco] Created Gem Store and registered its listing in the marketplace.", last(alice));
        // The stored id is the name lower-cased, with the space turned into an underscore.
        assertTrue(Files.readString(folder.resolve("plugins/SimpleEco/economy.json")).contains("\"gem_store\""));
        // Bob opens the marketplace, and slot 10 opens Gem Store, whose name shows in slot 4.
        run(bob, "/shop");
        click(bob, 10);
        assertEquals("Gem Store", MenuTest.name(bob, 4));
    }

    @Test
    void adminCreatesShopAndPlayerBuysWithRefusals() throws Exception {
        gemStore();
        // 100 is below the price of 250, so the purchase is refused.
        console("eco set Bob 100");
        click(bob, 10);
        assertEquals("[Eco] You do not have enough money for that purchase.", last(bob));
        console("eco set Bob 1000");
        // All 36 storage slots hold full stone stacks, so the two blocks have nowhere to go.
        for (int i = 0; i < 36; i++) bob.getInventory().setItem(i, new ItemStack(Material.STONE, 64));
        click(bob, 10);
        assertEquals("[Eco] You do not have enough inventory space for that purchase.", last(bob));
        bob.getInventory().clear();
        click(bob, 10);
        assertEquals("[Eco] Bought 2x Amethyst block for $250.", last(bob));
        // 1000 less the price of 250.
        assertEquals(750, SimpleEco.balance(bob.getUniqueId()));
        assertEquals(new ItemStack(Material.AMETHYST_BLOCK, 2), bob.getInventory().getItem(0));
    }

    @Test
    void failedDeliveryRefundsAndRestoresInventory() throws Exception {
        gemStore();
        // A renamed block counts as room for the same material but does not stack: one of the two is delivered, then it fails.
        ItemStack renamed = new ItemStack(Material.AMETHYST_BLOCK, 1);
        ItemMeta meta = renamed.getItemMeta();
        meta.setDisplayName("Keepsake");
        renamed.setItemMeta(meta);
        for (int i = 0; i < 34; i++) bob.getInventory().setItem(i, new ItemStack(Material.STONE, 64));
        // Slot 34 has room for one more block, and slot 35 holds the renamed one.
        bob.getInventory().setItem(34, new ItemStack(Material.AMETHYST_BLOCK, 63));
        bob.getInventory().setItem(35, renamed);
        // Each stack is cloned so the snapshot cannot change when the inventory does.
        ItemStack[] before = Arrays.stream(bob.getInventory().getStorageContents()).map(ItemStack::clone).toArray(ItemStack[]::new);
        click(bob, 10);
        assertEquals("[Eco] The purchase could not be completed; your payment was refunded.", last(bob));
        // A new player starts at 1000, so the full 250 was returned.
        assertEquals(1000, SimpleEco.balance(bob.getUniqueId()));
        assertArrayEquals(before, bob.getInventory().getStorageContents());
    }

    @Test
    void marketCommandsCreateAddItemAndList() {
        alice = join("Alice");
        bob = join("Bob");
        alice.setOp(true);
        // Bob is not an operator and is refused.
        run(bob, "/market create Bob Mart");
        assertEquals("[Eco] You do not have permission to create marketplace shops.", last(bob));
        run(alice, "/market create Tool Shed");
        // The reply names the id, tool_shed, that the later commands use.
        assertEquals("[Eco] Created Tool Shed. Hold an item and use /market additem tool_shed <price>.", last(alice));
        StandIn.give(alice, Material.IRON_PICKAXE, 1, true);
        run(alice, "/market additem tool_shed 40");
        assertEquals("[Eco] Added 1x Iron pickaxe to Tool Shed for $40.", last(alice));
        run(bob, "/market list");
        assertEquals("[Eco] Tool Shed (tool_shed) - 1 items, /shop to browse", last(bob));
    }
}
