// Stand-in server (see README): the server console as a command sender; an operator with every permission.
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.command.ConsoleCommandSender;

public class StandInConsoleSender implements ConsoleCommandSender {
    final List<String> messages = new CopyOnWriteArrayList<>();

    @Override public void sendMessage(String message) { StandIn.receive("CONSOLE", message, messages); }
    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean isOp() { return true; }
    @Override public void setOp(boolean op) { throw new UnsupportedOperationException("Cannot change operator status of server console"); }
    @Override public boolean hasPermission(String permission) { return true; }

    /** What the console received, colour codes stripped. */
    public List<String> messages() { return messages; }
}
