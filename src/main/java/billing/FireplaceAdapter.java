/*
 * A SQLite helper with one receipts table keyed by receipt id. Each query and write calls
 * getWritableDatabase, so open only forces the creation early. loadReceipts runs synchronously and
 * hands its list to the callback before it returns.
 */
package billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Local store of the Amazon receipts, one row per receipt id. The database opens on first use, so
 * a call after close() reopens it.
 */
public class FireplaceAdapter extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "receipts.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "receipts";
    /**
     * read takes the values by these indices, 0 for the receipt id through 4 for the cancel date,
     * so the order must match.
     */
    private static final String[] COLUMNS = {"receipt_id", "user_id", "sku", "purchase_date", "cancel_date"};

    public interface ReceiptsCallback {
        void onLoaded(ArrayList<PurchaseRecord> receipts);
    }

    public FireplaceAdapter(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (receipt_id TEXT PRIMARY KEY, user_id TEXT, sku TEXT, "
                + "purchase_date INTEGER, cancel_date INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void open() {
        getWritableDatabase();
    }

    private static PurchaseRecord read(Cursor c) {
        return new PurchaseRecord(c.getString(0), c.getString(1), c.getString(2), c.getLong(3), c.getLong(4));
    }

    /**
     * The user's receipt for sku, a not cancelled one first, or null.
     */
    public PurchaseRecord getReceipt(String userId, String sku) {
        // Null ids return null before any query runs.
        if (userId == null || sku == null)
            return null;
        try (Cursor c = getWritableDatabase().query(TABLE, COLUMNS, "user_id = ? AND sku = ?",
                new String[]{userId, sku}, null, null, "cancel_date = -1 DESC, purchase_date DESC", "1")) {
            return c.moveToFirst() ? read(c) : null;
        }
    }

    /**
     * Adds the receipt; an existing row with its receipt id is replaced only when replace is true.
     */
    public void insert(PurchaseRecord r, boolean replace) {
        ContentValues values = new ContentValues();
        values.put("receipt_id", r.getReceiptId());
        values.put("user_id", r.getUserId());
        values.put("sku", r.getSku());
        values.put("purchase_date", r.getPurchaseDate());
        values.put("cancel_date", r.getExpiry());
        // On an existing receipt id, CONFLICT_IGNORE keeps the stored row and CONFLICT_REPLACE
        // deletes it and inserts the new values.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values,
                replace ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void saveReceipt(String receiptId, String userId, String sku, long purchaseDate, long cancelDate, boolean replace) {
        insert(new PurchaseRecord(receiptId, userId, sku, purchaseDate, cancelDate), replace);
    }

    public void loadReceipts(String userId, ReceiptsCallback callback) {
        ArrayList<PurchaseRecord> receipts = new ArrayList<>();
        if (userId != null) {
            try (Cursor c = getWritableDatabase().query(TABLE, COLUMNS, "user_id = ?",
                    new String[]{userId}, null, null, "purchase_date")) {
                while (c.moveToNext())
                    receipts.add(read(c));
            }
        }
        callback.onLoaded(receipts);
    }
}
