package tamir.simpleeco;

import java.util.ArrayList;
import java.util.List;

/** One player's friends and the uuids that asked to be their friend. */
public class FriendProfile {
    public List<String> friends = new ArrayList<>();
    public List<String> requests = new ArrayList<>();
}
