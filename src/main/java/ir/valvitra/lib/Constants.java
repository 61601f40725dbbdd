package ir.valvitra.lib;

/**
 * Application-wide constants for URLs and timing
 */
public class Constants {
    
    // URL Constants
    public static final String HOME_URL = "https://lib.eshia.ir";
    /**
     * These URLs end with a slash while HOME_URL does not, so code that appends paths must allow
     * for this.
     */
    public static final String HOME_URL_FATWA = "https://lib.efatwa.ir/";
    public static final String HOME_URL_WIKI = "https://wikifeqh.ir/";
    public static final String HOME_URL_FEGHAAHAT = "https://www.eshia.ir";
    
    // Timing Constants
    public static final long TRANSITION_DELAY = 400; // Transition delay
    public static final int RIPPLE_DELAY = 150; // Standard ripple delay
}
