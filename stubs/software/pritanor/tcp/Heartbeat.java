// Stand-in for the maker's lower TCP library (software.pritanor.tcp), which no registry serves;
// written for this project from its callers.
package software.pritanor.tcp;

/**
 * The heartbeat message a client sends every keep-alive interval and the server answers.
 */
public final class Heartbeat implements JsonObject {
}
