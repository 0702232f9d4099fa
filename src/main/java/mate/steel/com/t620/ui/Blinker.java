package mate.steel.com.t620.ui;

/**
 * An image animation kept in a view's swtichAnimat tag; start() begins or restarts it, stop() halts it.
 */
public interface Blinker {
    void start();

    void stop();
}
