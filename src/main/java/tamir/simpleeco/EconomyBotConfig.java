/*
 * Holds the economy bot's settings as a JSON file read and written with Gson. load parses the file
 * and runs fix, and when the file is missing, empty or unreadable it writes fresh defaults back.
 * fix clamps every numeric field into range, replaces null collections, fills the default wealth
 * checkpoints and removes unchanged old default item rules before adding the current ones. rule
 * and categoryFor supply per-item settings, computing a category, a change weight and a base price
 * from PriceManager for items that have no stored rule.
 */
package tamir.simpleeco;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EconomyBotConfig {
    private static final Gson GSON=new GsonBuilder().setPrettyPrinting().create();
    /**
     * Gson fills objects through the implicit no-arg constructor, so these initializers are the
     * values for fields missing from the file.
     */
    public boolean enabled=true; public int updateIntervalMinutes=60; public long targetAverageBalance=100000L; public double maxPriceChangePercentPerCycle=10.0D; public int minimumPlayersForUpdate=3; public boolean useMedianBalance=true; public boolean ignoreInactivePlayers=true; public int inactivePlayerDays=30; public boolean allowSellPriceChanges=true; public boolean allowBuyPriceChanges=true; public boolean logEveryUpdate=true; public boolean announcePriceChanges=true; public boolean allowZeroPrices=false; public boolean useSupplyDemand=false; public double supplyDemandStrength=0.25D;
    public boolean smartBalance=true; public long referenceBalance=100000L; public double inflationStrength=1.35D; public double maximumPriceMultiplier=20.0D; public double priceSmoothingFactor=0.15D; public double maximumIncreasePerCycle=0.05D; public double maximumDecreasePerCycle=0.02D; public double maximumSupplyAdjustment=0.10D; public double statisticsSmoothingFactor=0.20D; public int activePlayerDays=30; public long wealthyBalanceThreshold=1_000_000L; public double wealthyShareStrength=1.5D; public boolean repairPricesBelowOriginal=true;
    /**
     * An explicit JSON null can leave these fields null; fix replaces them with empty collections.
     */
    public List<WealthCheckpoint> wealthCheckpoints=new ArrayList<>(); public Set<String> frozenItems=new LinkedHashSet<>(); public Set<String> blacklistedItems=new LinkedHashSet<>(); public Map<String,ItemRule> itemRules=new LinkedHashMap<>();
    /**
     * The no-arg constructor skips fix, so loaded checkpoints rely on the config's fix.
     * Multipliers are clamped to 1–1000, so 0.5 becomes 1 and NaN becomes 1.
     */
    public static class WealthCheckpoint{public long medianBalance; public double targetMultiplier=1; public WealthCheckpoint(){} public WealthCheckpoint(long medianBalance,double targetMultiplier){this.medianBalance=medianBalance;this.targetMultiplier=targetMultiplier;fix();}public void fix(){medianBalance=Math.max(0L,medianBalance);if(Double.isNaN(targetMultiplier)||Double.isInfinite(targetMultiplier))targetMultiplier=1;targetMultiplier=Math.max(1D,Math.min(1000D,targetMultiplier));}}
    /**
     * A basePrice of -1 becomes 0 under fix. maximumPrice is raised to at least minimumPrice, and
     * changeWeight is clamped to 0–5.
     */
    public static class ItemRule{public long basePrice=-1L;public long minimumPrice=1L;public long maximumPrice=1_000_000_000L;public String category="common";public boolean dynamic=true;public double changeWeight=1.0D;public ItemRule(){}public ItemRule(long basePrice,long minimumPrice,long maximumPrice,String category,boolean dynamic,double changeWeight){this.basePrice=basePrice;this.minimumPrice=minimumPrice;this.maximumPrice=maximumPrice;this.category=category;this.dynamic=dynamic;this.changeWeight=changeWeight;fix();}public void fix(){if(basePrice<0)basePrice=0L;minimumPrice=Math.max(0L,minimumPrice);maximumPrice=Math.max(minimumPrice,maximumPrice);if(category==null||category.isBlank())category="common";if(Double.isNaN(changeWeight)||Double.isInfinite(changeWeight))changeWeight=1.0D;changeWeight=Math.max(0D,Math.min(5D,changeWeight));}}

    /**
     * On a parse failure the defaults are saved over the existing file. The same happens when Gson
     * returns null, as it does for an empty file.
     */
    public static EconomyBotConfig load(Path path){try{if(Files.exists(path)){EconomyBotConfig c=GSON.fromJson(Files.readString(path,StandardCharsets.UTF_8),EconomyBotConfig.class);if(c!=null){c.fix();return c;}}}catch(Exception e){System.out.println("[SimpleEco Bot] Failed to load config. Using defaults.");e.printStackTrace();}EconomyBotConfig c=new EconomyBotConfig();c.fix();c.save(path);return c;}
    /**
     * The JSON is written to a sibling .tmp file and then moved into place. An atomic move is
     * tried first, and a plain replacing move is used if it throws.
     */
    public void save(Path path){try{Files.createDirectories(path.getParent());Path tmp=path.resolveSibling(path.getFileName()+".tmp");Files.writeString(tmp,GSON.toJson(this),StandardCharsets.UTF_8);try{Files.move(tmp,path,StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE);}catch(IOException e){Files.move(tmp,path,StandardCopyOption.REPLACE_EXISTING);}}catch(IOException e){System.out.println("[SimpleEco Bot] Failed to save config.");e.printStackTrace();}}

    /**
     * Order matters here. Checkpoints are cleaned, then defaulted only if empty, then sorted
     * ascending by medianBalance. Migration runs before addDefaultRules, so an unchanged old
     * elytra rule is removed and then replaced by the current default.
     */
    public void fix(){updateIntervalMinutes=Math.max(1,updateIntervalMinutes);targetAverageBalance=Math.max(1L,targetAverageBalance);maxPriceChangePercentPerCycle=Math.max(0.1D,Math.min(100.0D,maxPriceChangePercentPerCycle));minimumPlayersForUpdate=Math.max(0,minimumPlayersForUpdate);inactivePlayerDays=Math.max(1,inactivePlayerDays);supplyDemandStrength=Math.max(0.0D,Math.min(1.0D,supplyDemandStrength));referenceBalance=Math.max(1L,referenceBalance);inflationStrength=clamp(inflationStrength,0,10,1.35D);maximumPriceMultiplier=clamp(maximumPriceMultiplier,1,1000,20);priceSmoothingFactor=clamp(priceSmoothingFactor,0.01,1,0.15);maximumIncreasePerCycle=clamp(maximumIncreasePerCycle,0,1,0.05);maximumDecreasePerCycle=clamp(maximumDecreasePerCycle,0,1,0.02);maximumSupplyAdjustment=clamp(maximumSupplyAdjustment,0,.5,.10);statisticsSmoothingFactor=clamp(statisticsSmoothingFactor,0.01,1,.20);wealthyShareStrength=clamp(wealthyShareStrength,0,10,1.5);activePlayerDays=Math.max(1,activePlayerDays);wealthyBalanceThreshold=Math.max(1L,wealthyBalanceThreshold);if(wealthCheckpoints==null)wealthCheckpoints=new ArrayList<>();wealthCheckpoints.removeIf(p->p==null||p.medianBalance<0);for(WealthCheckpoint p:wealthCheckpoints)p.fix();addDefaultWealthCheckpoints();wealthCheckpoints.sort(Comparator.comparingLong(p->p.medianBalance));if(frozenItems==null)frozenItems=new LinkedHashSet<>();if(blacklistedItems==null)blacklistedItems=new LinkedHashSet<>();if(itemRules==null)itemRules=new LinkedHashMap<>();migrateOldDefaultRules();addDefaultRules();}
    /**
     * Defaults are added only to an empty list, so any user-supplied checkpoint replaces all four.
     */
    private void addDefaultWealthCheckpoints(){if(!wealthCheckpoints.isEmpty())return;wealthCheckpoints.add(new WealthCheckpoint(100_000L,1.2));wealthCheckpoints.add(new WealthCheckpoint(1_000_000L,2.0));wealthCheckpoints.add(new WealthCheckpoint(10_000_000L,4.0));wealthCheckpoints.add(new WealthCheckpoint(200_000_000L,6.5));}
    /**
     * putIfAbsent keeps a user's elytra rule, but elytra is added back to frozenItems on every
     * fix.
     */
    private void addDefaultRules(){itemRules.putIfAbsent("minecraft:elytra",new ItemRule(-1,1,1_000_000_000L,"luxury",false,0.0D));frozenItems.add("minecraft:elytra");}
    /** Removes item rules that exactly match an old shipped default. */
    void migrateOldDefaultRules() {
        // A rule is deleted only when all six fields equal the listed values, so any edited rule
        // survives.
        removeIfShipped("minecraft:diamond", 500, 100, 5000, "mining", true, 1.0D);
        removeIfShipped("minecraft:wheat", 8, 1, 25, "farming", true, 1.5D);
        removeIfShipped("minecraft:netherite_ingot", 5000, 2500, 20000, "rare", true, 0.4D);
        removeIfShipped("minecraft:elytra", 100000, 100000, 100000, "luxury", false, 0.0D);
    }
    private void removeIfShipped(String id, long base, long min, long max, String category, boolean dynamic, double weight) {
        ItemRule rule = itemRules.get(id);
        // The literal comes first in the category comparison, so a null category simply fails the
        // match. The weight must equal the listed value exactly.
        if (rule != null && rule.basePrice == base && rule.minimumPrice == min && rule.maximumPrice == max
                && category.equals(rule.category) && rule.dynamic == dynamic && rule.changeWeight == weight) itemRules.remove(id);
    }
    /**
     * A stored rule is fixed in place and returned. For an unknown id a fresh rule is built but
     * not stored; for example, minecraft:iron_ingot gets category mining and weight 1.0.
     */
    public ItemRule rule(String id){ItemRule r=itemRules.get(id);if(r==null){r=new ItemRule();r.basePrice=PriceManager.getBasePrice(id);r.category=categoryFor(id);r.changeWeight=defaultWeight(r.category);}r.fix();return r;}
    /**
     * setMin and setMax create a rule when none exists. Because fix raises the maximum to the
     * minimum, setMax(50) with a minimum of 100 leaves the maximum at 100.
     */
    public boolean isFrozen(String id){ItemRule r=itemRules.get(id);return frozenItems.contains(id)||(r!=null&&!r.dynamic);}public boolean isBlacklisted(String id){return blacklistedItems.contains(id);}public void setMin(String id,long min){ItemRule r=itemRules.computeIfAbsent(id,k->new ItemRule());r.minimumPrice=Math.max(0,min);r.fix();}public void setMax(String id,long max){ItemRule r=itemRules.computeIfAbsent(id,k->new ItemRule());r.maximumPrice=Math.max(0,max);r.fix();}
    /**
     * Strips the namespace; an id without a colon is used whole. Checks run in order, so
     * netherite_ingot is rare, not mining, and gold_ingot is mining.
     */
    public static String categoryFor(String id){String n=id==null?"":id.substring(id.indexOf(':')+1);if(n.contains("netherite")||n.equals("elytra")||n.equals("dragon_egg")||n.equals("nether_star"))return"rare";if(n.equals("diamond")||n.equals("emerald")||n.contains("ore")||n.endsWith("_ingot"))return"mining";if(n.equals("wheat")||n.equals("carrot")||n.equals("potato")||n.equals("sugar_cane")||n.equals("pumpkin")||n.equals("melon_slice")||n.equals("bamboo")||n.equals("cactus"))return"farming";if(n.equals("gunpowder")||n.equals("bone")||n.equals("string")||n.equals("rotten_flesh")||n.equals("ender_pearl")||n.equals("blaze_rod"))return"mob_drops";if(n.equals("dirt")||n.equals("stone")||n.equals("cobblestone")||n.equals("netherrack"))return"common";return"common";}
    /**
     * A null category is treated as common, giving 1.25. Unknown categories get 1.0.
     */
    public static double defaultWeight(String c){return switch(c==null?"common":c){case"rare"->0.45;case"luxury"->0.25;case"common"->1.25;case"farming"->1.5;case"mining","mob_drops"->1.0;default->1.0;};}
    /**
     * NaN or infinite input returns the fallback unclamped.
     */
    private static double clamp(double v,double min,double max,double fallback){if(Double.isNaN(v)||Double.isInfinite(v))return fallback;return Math.max(min,Math.min(max,v));}
}
