// Stand-in for the maker's lower TCP library (software.pritanor.tcp), which no registry serves;
// written for this project from its callers.
package software.pritanor.tcp;

/**
 * Marker of handshake messages, which always travel unencrypted.
 */
public interface NegotiationData extends JsonObject {
}
