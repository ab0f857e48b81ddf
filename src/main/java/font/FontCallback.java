package font;

/**
 * Receives the outcome of a font load: a typeface, or a status code when it failed.
 */
interface FontCallback {
    void onResult(FontLoader.FontResult result);
}
