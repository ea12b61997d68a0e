/*
 * Adds the server's state revision to the success or error reply.
 */
package flipboard.model;

/** A state reply that carries a revision of the state kept on the server. */
public class StateResponse extends SocialState {
    public int revision;
}
