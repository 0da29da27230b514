/*
 * Routes Bukkit events to the plugin's economy components. It hides this plugin's disabled
 * commands from the command list and records joins and quits. It lets sell boxes and menus decide
 * which clicks and drags go through, sends chat to prompts and then to social handling, and starts
 * shop creation from a barrel right-click. Sell boxes are found by the holder of the view's top
 * inventory, so clicks in the player's own inventory also reach the box while it is open.
 */
package tamir.simpleeco;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;

public final class EcoListeners implements Listener {
    @EventHandler
    public void onCommandList(PlayerCommandSendEvent e) {
        // Only this plugin's commands that are disabled are dropped. getPluginCommand returns null
        // for commands that are not plugin commands, and the identity check spares other plugins'
        // commands.
        e.getCommands().removeIf(command -> {
            PluginCommand pluginCommand = Bukkit.getPluginCommand(command);
            return pluginCommand != null && pluginCommand.getPlugin() == SimpleEcoPlugin.get() && !FeatureAccess.commandEnabled(command);
        });
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onJoin(PlayerJoinEvent e) {
        SimpleEco.recordPlayer(e.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        // The sell-on-quit step runs before the disconnect is recorded.
        SellBoxMenu.sellOnQuit(e.getPlayer());
        SimpleEco.recordDisconnect(e.getPlayer());
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onSellBoxClick(InventoryClickEvent e) {
        if (!(e.getView().getTopInventory().getHolder() instanceof SellBoxMenu box)) return;
        if (!(e.getWhoClicked() instanceof Player p)) return;
        // getClickedInventory is null for clicks outside the window, which counts as not top.
        boolean top = e.getClickedInventory() != null && e.getClickedInventory().equals(e.getView().getTopInventory());
        // A true result from the box cancels the click; false leaves it to vanilla handling.
        if (box.handleClick(e.getRawSlot(), top, e.isShiftClick(), p)) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onSellBoxDrag(InventoryDragEvent e) {
        if (!(e.getView().getTopInventory().getHolder() instanceof SellBoxMenu box)) return;
        // All raw slots of the drag go to the box, which decides whether any of them are blocked.
        if (box.dragBlocked(e.getRawSlots())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onSellBoxClose(InventoryCloseEvent e) {
        if (e.getView().getTopInventory().getHolder() instanceof SellBoxMenu box && e.getPlayer() instanceof Player p) {
            box.sellOnClose(p);
        }
    }

    /**
     * LOWEST runs this first among handlers. Chat events fire on the chat thread, so both calls
     * below can run off the main server thread.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent e) {
        // A message taken as a prompt answer is cancelled and never reaches social handling or
        // broadcast.
        if (ChatPrompts.consume(e.getPlayer(), e.getMessage())) {
            e.setCancelled(true);
            return;
        }
        // Social handling returns false to suppress the message.
        if (!SocialManager.handleChat(e.getPlayer(), e.getMessage())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onBarrelInteract(PlayerInteractEvent e) {
        // Interact fires once per hand, so filtering to the main hand keeps shop creation from
        // starting twice.
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK || e.getHand() != EquipmentSlot.HAND) return;
        Block b = e.getClickedBlock();
        if (b == null || b.getType() != Material.BARREL) return;
        Player p = e.getPlayer();
        // Sneaking players fall through to the normal barrel interaction.
        if (p.isSneaking() || !SimpleEco.moduleEnabled("player_shops")) return;
        if (!ShopCreationManager.canCreate(p)) return;
        // Cancelling stops the barrel's own inventory from opening while shop creation begins.
        e.setCancelled(true);
        ShopCreationManager.begin(p);
    }

    /**
     * Every click is cancelled while an EcoMenu is on top, even in the player inventory. Only
     * plain left or right clicks on raw slots inside the top inventory reach the menu, with a flag
     * set for right-click.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onMenuClick(InventoryClickEvent e) { if(e.getView().getTopInventory().getHolder() instanceof EcoMenu m){e.setCancelled(true); if(e.getWhoClicked() instanceof Player p && e.getClickedInventory()!=null && e.getClickedInventory().equals(e.getView().getTopInventory()) && e.getRawSlot()>=0 && e.getRawSlot()<e.getView().getTopInventory().getSize() && (e.getClick()==ClickType.LEFT || e.getClick()==ClickType.RIGHT)) m.handleClick(e.getRawSlot(), p, e.getClick()==ClickType.RIGHT);}}
    /**
     * Drags are always cancelled for menus, since no drag is ever forwarded.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onMenuDrag(InventoryDragEvent e) { if(e.getView().getTopInventory().getHolder() instanceof EcoMenu) e.setCancelled(true); }
}
