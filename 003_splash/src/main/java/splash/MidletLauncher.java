package splash;

/** Told by the splash screen when it is done, so the MIDlet shows its menu. */
public interface MidletLauncher {
    /**
     * Called by the splash screen when it has finished; the implementation switches the display to
     * the main menu.
     */
    void showMenu();
}
