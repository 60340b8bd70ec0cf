// Stand-in for the host framework's extension point: a marker interface.
package net.zweb.core.plugin;

public interface ExtensionPoint {
}
