// Stand-in for the Vault API (see README): the economy service, by account name.
package net.milkbowl.vault.economy;

public interface Economy {
    String format(double amount);
    double getBalance(String playerName);
    EconomyResponse withdrawPlayer(String playerName, double amount);
    EconomyResponse depositPlayer(String playerName, double amount);
}
