package font;

import android.net.Uri;

/**
 * What a font provider answered for one request.
 */
public final class FontQuery {

    private FontQuery() {
    }

    /**
     * A status (0 ok, 1 provider not trusted, 2 unexpected data) and, when ok, the fonts found,
     * possibly none.
     */
    public static final class FontQueryResult {
        private final int statusCode;
        private final FontQueryEntry[] fonts;

        public FontQueryResult(int statusCode, FontQueryEntry[] fonts) {
            this.statusCode = statusCode;
            this.fonts = fonts;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public FontQueryEntry[] getFonts() {
            return fonts;
        }
    }

    /**
     * One font file of the family, with its style and the provider's result code for it (0 ok).
     */
    public static final class FontQueryEntry {
        private final Uri uri;
        private final int ttcIndex;
        private final int weight;
        private final boolean italic;
        private final int resultCode;

        public FontQueryEntry(Uri uri, int ttcIndex, int weight, boolean italic, int resultCode) {
            this.uri = uri;
            this.ttcIndex = ttcIndex;
            this.weight = weight;
            this.italic = italic;
            this.resultCode = resultCode;
        }

        public Uri getUri() {
            return uri;
        }

        public int getTtcIndex() {
            return ttcIndex;
        }

        public int getWeight() {
            return weight;
        }

        public boolean isItalic() {
            return italic;
        }

        public int getResultCode() {
            return resultCode;
        }
    }
}
