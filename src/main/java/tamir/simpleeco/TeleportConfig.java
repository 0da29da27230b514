package tamir.simpleeco;

/** Teleport settings, stored in economy.json under "teleport". Times are in seconds. */
public class TeleportConfig {
    public boolean teleportRequestsEnabled = true;
    public boolean allowCrossWorldTeleport = true;
    public int requestExpireSeconds = 60;
    public int cooldownSeconds = 10;
    public int teleportWarmupSeconds = 3;
    public boolean cancelOnMove = true;
}
