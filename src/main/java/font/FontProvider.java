package font;

import android.content.ContentUris;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.provider.FontsContract;

import java.util.ArrayList;

/**
 * Asks a font provider (a content provider following FontsContract) for the fonts of a request.
 */
final class FontProvider {

    private FontProvider() {
    }

    /**
     * Throws when no provider has the request's authority, or it belongs to another package. Status
     * 1 when the provider's app is neither a system app nor signed like this app, 2 when its cursor
     * has no _ID column, 3 when it refuses the query with a SecurityException. A null cursor is an
     * answer with no fonts.
     */
    @SuppressWarnings("deprecation") // FontsContract, for its column names
    static FontQuery.FontQueryResult queryFonts(Context context, FontRequest request,
            CancellationSignal signal) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        String authority = request.getProviderAuthority();
        ProviderInfo info = pm.resolveContentProvider(authority, 0);
        if (info == null || !info.packageName.equals(request.getProviderPackage())) {
            throw new PackageManager.NameNotFoundException("No font provider " + authority
                    + " in " + request.getProviderPackage());
        }
        ApplicationInfo app = info.applicationInfo;
        boolean system = app != null && (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        if (!system && pm.checkSignatures(context.getPackageName(), info.packageName)
                != PackageManager.SIGNATURE_MATCH) {
            return new FontQuery.FontQueryResult(1, null);
        }
        Uri uri = new Uri.Builder().scheme("content").authority(authority).build();
        Uri fileBaseUri = uri.buildUpon().appendPath("file").build();
        String[] projection = {FontsContract.Columns._ID, FontsContract.Columns.FILE_ID,
                FontsContract.Columns.TTC_INDEX, FontsContract.Columns.VARIATION_SETTINGS,
                FontsContract.Columns.WEIGHT, FontsContract.Columns.ITALIC,
                FontsContract.Columns.RESULT_CODE};
        ArrayList<FontQuery.FontQueryEntry> entries = new ArrayList<>();
        Cursor cursor;
        try {
            cursor = context.getContentResolver().query(uri, projection, "query = ?",
                    new String[] {request.getQuery()}, null, signal);
        } catch (SecurityException e) {
            return new FontQuery.FontQueryResult(3, null);
        }
        if (cursor != null) {
            try {
                int idColumn = cursor.getColumnIndex(FontsContract.Columns._ID);
                if (idColumn == -1) {
                    return new FontQuery.FontQueryResult(2, null);
                }
                int fileIdColumn = cursor.getColumnIndex(FontsContract.Columns.FILE_ID);
                int ttcColumn = cursor.getColumnIndex(FontsContract.Columns.TTC_INDEX);
                int weightColumn = cursor.getColumnIndex(FontsContract.Columns.WEIGHT);
                int italicColumn = cursor.getColumnIndex(FontsContract.Columns.ITALIC);
                int resultColumn = cursor.getColumnIndex(FontsContract.Columns.RESULT_CODE);
                while (cursor.moveToNext()) {
                    // The file id names the font file; without it the row id does
                    Uri fileUri = fileIdColumn == -1
                            ? ContentUris.withAppendedId(uri, cursor.getLong(idColumn))
                            : ContentUris.withAppendedId(fileBaseUri, cursor.getLong(fileIdColumn));
                    int ttcIndex = ttcColumn == -1 ? 0 : cursor.getInt(ttcColumn);
                    int weight = weightColumn == -1 ? 400 : cursor.getInt(weightColumn);
                    boolean italic = italicColumn != -1 && cursor.getInt(italicColumn) == 1;
                    int resultCode = resultColumn == -1 ? 0 : cursor.getInt(resultColumn);
                    entries.add(new FontQuery.FontQueryEntry(fileUri, ttcIndex, weight, italic,
                            resultCode));
                }
            } finally {
                cursor.close();
            }
        }
        return new FontQuery.FontQueryResult(0, entries.toArray(new FontQuery.FontQueryEntry[0]));
    }
}
