// Stand-in for the Paper API (see README).
package io.papermc.paper.plugin.configuration;

/** The plug-in's metadata (Paper). */
public interface PluginMeta {
    String getVersion();
}
