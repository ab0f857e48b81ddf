/*
 * SQLite helper for a "channels.db" database at schema version 1 that passes each statement,
 * insert, record bind and query on to AdController along with its context and the currently open
 * database. Callers must call openReadDatabase or openWritableDatabase before execute, insert or
 * query, because those use the database field, which starts as null. close releases the last
 * query's cursor and the open database before the helper's own close runs.
 */
package channel;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.brivetor.smart.AdController;

public class ChannelDatabase extends SQLiteOpenHelper {

    /**
     * Set only by openReadDatabase or openWritableDatabase, and null until one of them has run.
     */
    public SQLiteDatabase database = null;
    private Context context;
    /**
     * Only the latest query's cursor is kept here, so that close can release it.
     */
    private Cursor cursor = null;

    public ChannelDatabase(Context context) {
        super(context, "channels.db", null, 1);
        this.context = context;
    }

    @Override
    public synchronized void close() {
        if (this.cursor != null) {
            this.cursor.close();
        }
        if (this.database != null) {
            this.database.close();
        }
        super.close();
    }

    public void execute(int id, Object... args) {
        AdController.execSql(this.context, this.database, id, args);
    }

    public long insert(int type, String name, String url) {
        // The timestamp is taken at the moment of the call, and the returned id is whatever
        // AdController.insertValue gives back.
        return AdController.insertValue(this.context, this.database, type, name, url, AdController.getTimestamp());
    }

    public void bindRecord(String logo, String name, String url, int shift, String groupName, int groupColor, String skipFrame, long playlist,
            int favorite, SQLiteStatement statement) {
        AdController.bindRecord(this.context, logo, name, url, shift, groupName, groupColor, skipFrame, playlist, favorite, statement);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        AdController.execSql(this.context, db, 0, -1);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void openReadDatabase() {
        this.database = getReadableDatabase();
    }

    public void openWritableDatabase() {
        this.database = getWritableDatabase();
    }

    // Gives null when the query fails, not the cursor of an earlier query
    public Cursor query(int id, Object... args) {
        try {
            this.cursor = AdController.querySql(this.context, this.database, id, args);
        } catch (Exception ignored) {
            this.cursor = null;
        }
        return this.cursor;
    }
}
