/*
 * Stores this phone's sample history in SQLite, keyed by sample id and receive time and kept near
 * 10000 rows. add inserts inside a transaction and sometimes prunes old rows. recent reads the
 * newest rows back as HistorySample objects, and clear empties the table.
 */
package es.selvolin.dron

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** Historial propiedad de este móvil: sobrevive al reinicio. */
class LocalHistory(context: Context) : SQLiteOpenHelper(context, "dron.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE samples (id TEXT NOT NULL, radio TEXT NOT NULL, received INTEGER NOT NULL,\n            " +
            "lat REAL NOT NULL, lon REAL NOT NULL, alt REAL, speed REAL, direction INTEGER,\n            " +
            "PRIMARY KEY(id,received))"
        )
        // Serves the received DESC ordering that recent uses.
        db.execSQL("CREATE INDEX samples_received ON samples(received)")
    }
    override fun onUpgrade(db: SQLiteDatabase, before: Int, after: Int) = Unit

    fun add(sample: HistorySample) {
        val values = ContentValues().apply {
            put("id", sample.id); put("radio", sample.radio); put("received", sample.time)
            put("lat", sample.position.latitude); put("lon", sample.position.longitude)
            put("alt", sample.position.altitude); put("speed", sample.position.speed)
            put("direction", sample.position.direction)
        }
        writableDatabase.apply {
            beginTransaction()
            try {
                // A repeat of the same id and time is ignored and returns -1, so no pruning runs
                // for it.
                val rowId = insertWithOnConflict("samples", null, values, SQLiteDatabase.CONFLICT_IGNORE)
                // Cada 100 inserciones se conservan sólo las 10000 filas más recientes.
                if (rowId > 0 && rowId % 100 == 0L) {
                    // Recency here means insertion order by rowid, not received time. OFFSET 10000
                    // keeps the 10000 highest rowids, and LIMIT -1 deletes every row after them.
                    execSQL("DELETE FROM samples WHERE rowid IN (SELECT rowid FROM samples ORDER BY rowid DESC LIMIT -1 OFFSET 10000)")
                }
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
    }

    fun recent(localOnly: Boolean = false): List<HistorySample> =
        readableDatabase.query(
            "samples", arrayOf("id", "radio", "received", "lat", "lon", "alt", "speed", "direction"),
            if (localOnly) "radio IN ('BLE','Wi-Fi Beacon','Wi-Fi NAN')" else null, null, null, null,
            "received DESC", if (localOnly) "125" else "250",
        ).use { cursor ->
            buildList { while (cursor.moveToNext()) add(HistorySample(
                cursor.getString(0), cursor.getString(1), cursor.getLong(2),
                Position(cursor.getDouble(3), cursor.getDouble(4),
                    if (cursor.isNull(5)) null else cursor.getDouble(5),
                    if (cursor.isNull(6)) null else cursor.getDouble(6),
                    if (cursor.isNull(7)) null else cursor.getInt(7)))) }
        }

    fun clear() { writableDatabase.delete("samples", null, null) }
}
