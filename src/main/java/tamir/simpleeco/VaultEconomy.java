/*
 * Adapts Vault's Economy interface to SimpleEco's whole-number balances. The name, OfflinePlayer
 * and world overloads funnel into a few private helpers. The account helper turns a name into a
 * uuid. The hasAccount, createAccount, withdraw and deposit helpers act on SimpleEco's data. The
 * response helper builds each EconomyResponse from the balance after the change. register must run
 * before anything that reads the plugin field, and unregister undoes it; each bank call except
 * getBanks answers NOT_IMPLEMENTED.
 */
package tamir.simpleeco;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The Vault economy over SimpleEco's balances; loaded only after VaultEconomyBridge found Vault.
 * Amounts are rounded to whole money. Players are found by uuid, names as below; the world is
 * ignored. SimpleEco's bank is each player's own, so Vault's shared bank accounts are not offered.
 */
final class VaultEconomy implements Economy {
	/**
	 * Set by register and read by isEnabled, getName and unregister, so those throw a
	 * NullPointerException if called before register.
	 */
	private JavaPlugin plugin;

	void register(JavaPlugin plugin) {
		this.plugin = plugin;
		// The field is stored before the service is published, because once registered other
		// plug-ins can look the provider up and call isEnabled or getName at once.
		plugin.getServer().getServicesManager().register(Economy.class, this, plugin, ServicePriority.Normal);
	}

	void unregister() {
		// Removes this provider instance from the services manager, using the plugin kept by
		// register.
		plugin.getServer().getServicesManager().unregister(this);
	}

	@Override
	public boolean isEnabled() {
		return plugin.isEnabled();
	}

	@Override
	public String getName() {
		return plugin.getName();
	}

	@Override
	public boolean hasBankSupport() {
		return false;
	}

	@Override
	public int fractionalDigits() {
		// Zero digits matches the rounding to whole money done by format, withdraw and deposit.
		return 0;
	}

	@Override
	public String format(double amount) {
		// Math.round rounds half up, so 2.5 formats as 3 and -2.5 as -2 before
		// SimpleEco.formatMoney renders it.
		return SimpleEco.formatMoney(Math.round(amount));
	}

	@Override
	public String currencyNamePlural() {
		return EcoConfig.current().currencyName;
	}

	@Override
	public String currencyNameSingular() {
		// Singular and plural share the one configured name, read from EcoConfig.current() on each
		// call.
		return EcoConfig.current().currencyName;
	}

	@Override
	public boolean hasAccount(String name) {
		// Passes write=false so that merely asking about a town or other non-player name does not
		// mark its id as a system account.
		return hasAccount(account(name, false));
	}

	@Override
	public boolean hasAccount(OfflinePlayer player) {
		// Uses the uuid directly, with no name lookup.
		return hasAccount(player.getUniqueId());
	}

	@Override
	public boolean hasAccount(String name, String world) {
		// Worlds are ignored: each world overload delegates to the overload without it.
		return hasAccount(name);
	}

	@Override
	public boolean hasAccount(OfflinePlayer player, String world) {
		return hasAccount(player);
	}

	@Override
	public double getBalance(String name) {
		// The long balance widens to double; a name that is not a known player reads the balance
		// of its derived non-player id.
		return SimpleEco.balance(account(name, false));
	}

	@Override
	public double getBalance(OfflinePlayer player) {
		return SimpleEco.balance(player.getUniqueId());
	}

	@Override
	public double getBalance(String name, String world) {
		return getBalance(name);
	}

	@Override
	public double getBalance(OfflinePlayer player, String world) {
		return getBalance(player);
	}

	@Override
	public boolean has(String name, double amount) {
		// Compares against the unrounded amount, while withdraw rounds before taking.
		return getBalance(name) >= amount;
	}

	@Override
	public boolean has(OfflinePlayer player, double amount) {
		return getBalance(player) >= amount;
	}

	@Override
	public boolean has(String name, String world, double amount) {
		return has(name, amount);
	}

	@Override
	public boolean has(OfflinePlayer player, String world, double amount) {
		return has(player, amount);
	}

	@Override
	public EconomyResponse withdrawPlayer(String name, double amount) {
		// write=true marks a non-player name as a system account before money moves, as
		// depositPlayer by name does too.
		return withdraw(account(name, true), amount);
	}

	@Override
	public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
		return withdraw(player.getUniqueId(), amount);
	}

	@Override
	public EconomyResponse withdrawPlayer(String name, String world, double amount) {
		return withdrawPlayer(name, amount);
	}

	@Override
	public EconomyResponse withdrawPlayer(OfflinePlayer player, String world, double amount) {
		return withdrawPlayer(player, amount);
	}

	@Override
	public EconomyResponse depositPlayer(String name, double amount) {
		return deposit(account(name, true), amount);
	}

	@Override
	public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
		return deposit(player.getUniqueId(), amount);
	}

	@Override
	public EconomyResponse depositPlayer(String name, String world, double amount) {
		return depositPlayer(name, amount);
	}

	@Override
	public EconomyResponse depositPlayer(OfflinePlayer player, String world, double amount) {
		return depositPlayer(player, amount);
	}

	@Override
	public EconomyResponse createBank(String name, String player) {
		// Every bank operation answers NOT_IMPLEMENTED through noBanks instead of throwing.
		return noBanks();
	}

	@Override
	public EconomyResponse createBank(String name, OfflinePlayer player) {
		return noBanks();
	}

	@Override
	public EconomyResponse deleteBank(String name) {
		return noBanks();
	}

	@Override
	public EconomyResponse bankBalance(String name) {
		return noBanks();
	}

	@Override
	public EconomyResponse bankHas(String name, double amount) {
		return noBanks();
	}

	@Override
	public EconomyResponse bankWithdraw(String name, double amount) {
		return noBanks();
	}

	@Override
	public EconomyResponse bankDeposit(String name, double amount) {
		return noBanks();
	}

	@Override
	public EconomyResponse isBankOwner(String name, String player) {
		return noBanks();
	}

	@Override
	public EconomyResponse isBankOwner(String name, OfflinePlayer player) {
		return noBanks();
	}

	@Override
	public EconomyResponse isBankMember(String name, String player) {
		return noBanks();
	}

	@Override
	public EconomyResponse isBankMember(String name, OfflinePlayer player) {
		return noBanks();
	}

	@Override
	public List<String> getBanks() {
		// An empty immutable list, consistent with hasBankSupport returning false.
		return List.of();
	}

	@Override
	public boolean createPlayerAccount(String name) {
		// Marks a non-player name as a system account even when createAccount then returns false
		// because the account already exists.
		return createAccount(account(name, true));
	}

	@Override
	public boolean createPlayerAccount(OfflinePlayer player) {
		return createAccount(player.getUniqueId());
	}

	@Override
	public boolean createPlayerAccount(String name, String world) {
		return createPlayerAccount(name);
	}

	@Override
	public boolean createPlayerAccount(OfflinePlayer player, String world) {
		return createPlayerAccount(player);
	}

	/**
	 * A known player's id, looked up without creating an account. Any other name is a non-player
	 * account (a town, a bank) with an id made from the name, marked as a system account once written.
	 */
	private static UUID account(String name, boolean write) {
		// A name the command lookup resolves to a player uses that player's uuid, so name and
		// OfflinePlayer calls reach the same balance.
		Commands.PlayerTarget target = Commands.resolveTarget(name);
		if (target != null) return target.uuid();
		// nameUUIDFromBytes hashes the bytes into a name-based uuid, so the same name always
		// yields the same account; the match is exact, so Town and town are two accounts, and the
		// prefix keeps the id apart from one built from the bare name.
		UUID id = UUID.nameUUIDFromBytes(("SimpleEco:" + name).getBytes(StandardCharsets.UTF_8));
		// Only writes mark the id; a lookup leaves the saved data untouched.
		if (write) SimpleEco.setSystemAccount(id, true);
		return id;
	}

	/** Whether the saved data holds a balance for the account. */
	private static boolean hasAccount(UUID id) {
		SimpleEco.DATA.fixNulls();
		// Balances are keyed by the uuid's string form, so an account holding zero still counts as
		// existing.
		return SimpleEco.DATA.balances.containsKey(id.toString());
	}

	/** Saves the starting money for a new account; false when it has one already. */
	private static boolean createAccount(UUID id) {
		// An existing account keeps its balance; nothing is overwritten.
		if (hasAccount(id)) return false;
		SimpleEco.setBalance(id, SimpleEco.startingMoney());
		return true;
	}

	private static EconomyResponse withdraw(UUID id, double amount) {
		// Both arguments round the same way, so a request of 10.5 takes 11 and the response
		// reports 11; take's boolean decides success, and a refused take is reported with amount
		// 0.
		return response(Math.round(amount), id, SimpleEco.take(id, Math.round(amount)), "Insufficient funds");
	}

	private static EconomyResponse deposit(UUID id, double amount) {
		// Rounding happens before the positivity check: 0.4 and -0.5 both round to 0 and fail,
		// while 0.5 rounds to 1 and succeeds.
		long value = Math.round(amount);
		if (value > 0L) SimpleEco.add(id, value);
		return response(value, id, value > 0L, "Cannot deposit a negative or zero amount");
	}

	private static EconomyResponse response(long amount, UUID id, boolean done, String error) {
		// The balance is read after the change, so a successful withdraw of 11 from 100 reports
		// amount 11 and balance 89; a failure reports amount 0, the unchanged balance and the
		// error text, while success carries a null error.
		return new EconomyResponse(done ? amount : 0, SimpleEco.balance(id),
			done ? EconomyResponse.ResponseType.SUCCESS : EconomyResponse.ResponseType.FAILURE, done ? null : error);
	}

	private static EconomyResponse noBanks() {
		// Amount and balance are both 0 because no account is involved.
		return new EconomyResponse(0, 0, EconomyResponse.ResponseType.NOT_IMPLEMENTED, "SimpleEco has no shared bank accounts");
	}
}
