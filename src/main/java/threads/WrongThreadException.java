/*
 * Unchecked, so a thread check can throw it from any method without a throws clause.
 */
package threads;

/**
 * Thrown when a method that must run on the main thread is called from another thread.
 */
public class WrongThreadException extends RuntimeException {
    public WrongThreadException() {
        super("must be called on the main thread");
    }
}
