package auth.api;

/**
 * Has no members; it only implements the d7.a_2 interface.
 */
public final class NullOptions implements d7.a_2 {
}
