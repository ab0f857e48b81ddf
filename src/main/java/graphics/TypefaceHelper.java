package graphics;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import font.FontQuery;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Builds typefaces from the font files a provider listed.
 */
public final class TypefaceHelper {

    private TypefaceHelper() {
    }

    /**
     * Builds a typeface from the entry that best fits style (Typeface.BOLD, ITALIC or both). Null
     * when there is no entry or it cannot be read as a font.
     */
    public static Typeface createFromFonts(Context context, CancellationSignal signal,
            FontQuery.FontQueryEntry[] entries, int style) {
        FontQuery.FontQueryEntry entry = findBest(entries, style);
        if (entry == null) {
            return null;
        }
        ParcelFileDescriptor pfd = null;
        try {
            pfd = context.getContentResolver().openFileDescriptor(entry.getUri(), "r", signal);
            if (pfd == null) {
                return null;
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return createFromTempFile(context, pfd);
            }
            return new Typeface.Builder(pfd.getFileDescriptor())
                    .setTtcIndex(entry.getTtcIndex())
                    .setWeight(entry.getWeight())
                    .setItalic(entry.isItalic())
                    .build();
        } catch (Exception e) {
            return null;
        } finally {
            closeQuietly(pfd);
        }
    }

    // Before API 26 a typeface is made only from a path, and the whole file (no ttc index)
    private static Typeface createFromTempFile(Context context, ParcelFileDescriptor pfd)
            throws IOException {
        File file = File.createTempFile("font", ".ttf", context.getCacheDir());
        try {
            // pfd owns the descriptor and closes it, so the input stream is left open
            FileInputStream in = new FileInputStream(pfd.getFileDescriptor());
            try (FileOutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
            }
            return Typeface.createFromFile(file);
        } finally {
            file.delete();
        }
    }

    // The typeface no longer needs the file, so a failed close loses nothing
    private static void closeQuietly(ParcelFileDescriptor pfd) {
        if (pfd != null) {
            try {
                pfd.close();
            } catch (Exception e) {
                // ignored
            }
        }
    }

    // Italic or not is matched first, as in CSS, then the nearest weight (700 bold, 400 otherwise)
    private static FontQuery.FontQueryEntry findBest(FontQuery.FontQueryEntry[] entries,
            int style) {
        int wantedWeight = (style & Typeface.BOLD) != 0 ? 700 : 400;
        boolean wantedItalic = (style & Typeface.ITALIC) != 0;
        FontQuery.FontQueryEntry best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (FontQuery.FontQueryEntry entry : entries) {
            int distance = Math.abs(entry.getWeight() - wantedWeight)
                    + (entry.isItalic() == wantedItalic ? 0 : 1000);
            if (distance < bestDistance) {
                best = entry;
                bestDistance = distance;
            }
        }
        return best;
    }
}
