package tamir.simpleeco;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A team: members and invites are uuid strings, roles map uuid to "owner", "admin" or "member". */
public class TeamData {
    public String id;
    public String name;
    public List<String> members = new ArrayList<>();
    public List<String> invites = new ArrayList<>();
    public Map<String, String> roles = new HashMap<>();
    public long bank;
    /** Null until a member sets it. */
    public HomePosition home;

    public void fix() {
        if (members == null) members = new ArrayList<>();
        if (invites == null) invites = new ArrayList<>();
        if (roles == null) roles = new HashMap<>();
        if (name == null) name = id == null ? "Team" : id;
    }

    /** Owners and admins may invite players. */
    public boolean canInvite(String uuid) {
        String role = role(uuid);
        return "owner".equals(role) || "admin".equals(role);
    }

    public String role(String uuid) {
        return roles == null ? null : roles.get(uuid);
    }
}
