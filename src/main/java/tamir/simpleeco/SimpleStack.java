package tamir.simpleeco;

/** An item id ("minecraft:diamond") and a count, as stored in economy.json. */
public class SimpleStack {
    public String itemId;
    public int count;

    public SimpleStack() {
    }

    public SimpleStack(String itemId, int count) {
        this.itemId = itemId;
        this.count = count;
    }
}
