// Stand-in for the maker's lower TCP library (software.pritanor.tcp), which no registry serves;
// written for this project from its callers.
package software.pritanor.tcp;

/**
 * Marker of every message that crosses a connection as JSON.
 */
public interface JsonObject {
}
