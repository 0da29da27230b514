// Stand-in for the Bukkit API (see README).
package org.bukkit.configuration;

/** Thrown when a configuration text is not valid YAML or not a mapping. */
public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message) { super(message); }
    public InvalidConfigurationException(String message, Throwable cause) { super(message, cause); }
}
