package tamir.simpleeco;

/** A custom currency; balances live in EconomyData.currencyBalances under its id. */
public class CurrencyDefinition {
    public String id;
    public String name;
    /** Only shown in the menu. */
    public boolean afkEarnEnabled;

    public void fix() {
        if (name == null) name = id;
    }
}
