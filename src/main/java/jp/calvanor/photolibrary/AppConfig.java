package jp.calvanor.photolibrary;

/**
 * Build-time switches of the app.
 */
public class AppConfig {
    /**
     * Lets PrinterSearcher accept any printer model while the "key_stub_on" setting is on.
     */
    public static final boolean STUB_SUPPORTED = false;
}
