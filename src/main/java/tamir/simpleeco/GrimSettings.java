package tamir.simpleeco;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads and edits Grim's config.yml and punishments.yml line by line, so comments and layout
 * stay as they are. A line's path is its keys joined with dots, e.g. "alerts.print-to-console";
 * a list item has the path of the key it is listed under.
 */
final class GrimSettings {
    /** A "key: value # comment" line. */
    private static final Pattern VALUE = Pattern.compile("([^:]*:[ \\t]*)([^#]*?)([ \\t]*(#.*)?)");
    /** A punishment command item: "- "N:M command"", run first at VL N, then every M (0 = once). */
    private static final Pattern ITEM = Pattern.compile("\\s*-\\s*\"?(\\d+):(\\d+)\\s+(.*)");

    /** One group under Punishments:. VLs of 0 are off; an alertVl below 0 means never. */
    record Group(String name, int alertVl, int kickVl, int banVl, int removeAfter) {}

    private GrimSettings() {}

    static List<String> read(Path file) throws IOException {
        return Files.readAllLines(file, StandardCharsets.UTF_8);
    }

    static void write(Path file, List<String> lines) throws IOException {
        Files.write(file, lines, StandardCharsets.UTF_8);
    }

    /** The boolean at a dotted key, or null when the key is absent or not a boolean. */
    static Boolean flag(List<String> lines, String key) {
        int i = Arrays.asList(paths(lines)).indexOf(key);
        if (i < 0) {
            return null;
        }
        Matcher m = VALUE.matcher(lines.get(i));
        String value = m.matches() ? m.group(2) : "";
        return value.equals("true") ? Boolean.TRUE : value.equals("false") ? Boolean.FALSE : null;
    }

    static List<String> setFlag(List<String> lines, String key, boolean value) {
        return set(lines, key, Boolean.toString(value));
    }

    static List<String> setRemoveAfter(List<String> lines, String group, int seconds) {
        return set(lines, "Punishments." + group + ".remove-violations-after", Integer.toString(seconds));
    }

    /** The punishment groups in file order. */
    static List<Group> groups(List<String> lines) {
        String[] paths = paths(lines);
        List<Group> groups = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            String path = paths[i];
            // Only a group's own key line, which is the first line with its path.
            if (path == null || !path.startsWith("Punishments.") || path.indexOf('.', 12) >= 0
                    || Arrays.asList(paths).indexOf(path) != i) {
                continue;
            }
            int alert = -1, kick = 0, ban = 0, removeAfter = 0;
            for (int j = i + 1; j < lines.size(); j++) {
                if (paths[j] == null || !paths[j].startsWith(path + ".")) {
                    continue;
                }
                String line = lines.get(j);
                Matcher item = ITEM.matcher(line);
                if (item.matches()) {
                    int vl = Integer.parseInt(item.group(1));
                    if (item.group(3).startsWith("[alert]")) {
                        alert = vl;
                    } else if (line.strip().endsWith("# simpleeco-kick")) {
                        kick = vl;
                    } else if (line.strip().endsWith("# simpleeco-ban")) {
                        ban = vl;
                    }
                } else if (paths[j].equals(path + ".remove-violations-after")) {
                    Matcher m = VALUE.matcher(line);
                    if (m.matches() && m.group(2).matches("\\d{1,9}")) {
                        removeAfter = Integer.parseInt(m.group(2));
                    }
                }
            }
            groups.add(new Group(path.substring(12), alert, kick, ban, removeAfter));
        }
        return groups;
    }

    /** Sets N in the group's "N:M [alert]" line. */
    static List<String> setAlert(List<String> lines, String group, int vl) {
        String[] paths = paths(lines);
        List<String> out = new ArrayList<>(lines);
        for (int i = 0; i < out.size(); i++) {
            Matcher item = ITEM.matcher(out.get(i));
            if (("Punishments." + group + ".commands").equals(paths[i]) && item.matches()
                    && item.group(3).startsWith("[alert]")) {
                out.set(i, out.get(i).substring(0, item.start(1)) + vl + out.get(i).substring(item.end(1)));
                return out;
            }
        }
        throw new IllegalArgumentException("Grim group " + group + " has no [alert] line");
    }

    /**
     * Replaces the command line marked "# tag" in the group's commands with one that runs once at
     * {@code vl}; a vl of 0 only removes it.
     */
    static List<String> setManaged(List<String> lines, String group, String tag, int vl, String command) {
        String[] paths = paths(lines);
        String list = "Punishments." + group + ".commands";
        List<String> out = new ArrayList<>();
        int at = -1;
        String indent = "";
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (!list.equals(paths[i])) {
                out.add(line);
                continue;
            }
            if (line.strip().endsWith("# " + tag)) {
                continue;
            }
            out.add(line);
            // New lines go after the list's last item, indented like it.
            String lead = line.substring(0, line.indexOf(line.strip()));
            indent = line.strip().startsWith("-") ? lead : lead + "  ";
            at = out.size();
        }
        if (at < 0) {
            throw new IllegalArgumentException("Grim group " + group + " has no commands list");
        }
        if (vl > 0) {
            out.add(at, indent + "- \"" + vl + ":0 " + command + "\" # " + tag);
        }
        return out;
    }

    /** Guard's placeholders in Grim's form, escaped for a double-quoted YAML item. */
    static String grimCommand(String command) {
        return command.replace("\\", "\\\\").replace("\"", "\\\"").replace("{player}", "%player%")
                .replace("{check}", "%check_name%").replace("{vl}", "%vl%");
    }

    private static List<String> set(List<String> lines, String key, String value) {
        int i = Arrays.asList(paths(lines)).indexOf(key);
        Matcher m = i < 0 ? null : VALUE.matcher(lines.get(i));
        if (m == null || !m.matches()) {
            throw new IllegalArgumentException("No " + key + " in Grim's file");
        }
        List<String> out = new ArrayList<>(lines);
        out.set(i, m.group(1) + value + m.group(3));
        return out;
    }

    /** Each line's dotted path; null for blank and comment lines. */
    private static String[] paths(List<String> lines) {
        String[] paths = new String[lines.size()];
        List<Integer> indents = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            String text = line.strip();
            if (text.isEmpty() || text.startsWith("#")) {
                continue;
            }
            int indent = line.indexOf(text);
            boolean key = !text.startsWith("-") && text.indexOf(':') > 0;
            // A key closes its siblings and their children; a list item belongs to the key above.
            while (!indents.isEmpty() && indents.getLast() >= indent + (key ? 0 : 1)) {
                indents.removeLast();
                keys.removeLast();
            }
            if (key) {
                indents.add(indent);
                keys.add(text.substring(0, text.indexOf(':')).strip());
            }
            paths[i] = String.join(".", keys);
        }
        return paths;
    }
}
