/*
 * Keeps recorded locations and trips in a local SQLite database. Trips are rows opened by
 * startTrip and closed by endTrip, and each location row carries the id of its trip plus an
 * uploaded flag that starts at 0. getPending returns the oldest points whose flag is still 0.
 * markUploaded sets the flag to 1, which drops a point from later getPending results and from
 * pendingCount.
 */
package dev.eltator.huaweitriplogger

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.location.Location

/**
 * The helper holds the application context rather than a shorter-lived one such as an activity.
 * DB_VERSION decides whether opening an existing file runs onUpgrade.
 */
class PointStore(context: Context) : SQLiteOpenHelper(
    context.applicationContext,
    DB_NAME,
    null,
    DB_VERSION
) {

    /**
     * Runs only when the database file does not exist yet, so it builds the current schema in one
     * step; existing files go through onUpgrade instead.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // trip_id defaults to 0, which no AUTOINCREMENT id takes, since those start at 1.
        db.execSQL(
            """
            CREATE TABLE points (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                trip_id INTEGER NOT NULL DEFAULT 0,
                timestamp INTEGER NOT NULL,
                lat REAL NOT NULL,
                lon REAL NOT NULL,
                speed REAL NOT NULL,
                bearing REAL NOT NULL,
                altitude REAL NOT NULL,
                accuracy REAL NOT NULL,
                uploaded INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent()
        )

        // ended_at is nullable and stays null until endTrip writes it.
        db.execSQL(
            """
            CREATE TABLE trips (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                started_at INTEGER NOT NULL,
                ended_at INTEGER,
                type TEXT NOT NULL DEFAULT 'unclassified'
            )
            """.trimIndent()
        )

        // The composite index matches getPending, which filters on uploaded and sorts by
        // timestamp.
        db.execSQL("CREATE INDEX idx_points_uploaded_time ON points(uploaded, timestamp)")
        db.execSQL("CREATE INDEX idx_points_trip_id ON points(trip_id)")
    }

    /**
     * Changes are keyed on the old version. A version 1 file gains the trip column, the trips
     * table and the trip index, and its existing points get trip_id 0 from the column default.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE points ADD COLUMN trip_id INTEGER NOT NULL DEFAULT 0")
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS trips (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    started_at INTEGER NOT NULL,
                    ended_at INTEGER,
                    type TEXT NOT NULL DEFAULT 'unclassified'
                )
                """.trimIndent()
            )
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_points_trip_id ON points(trip_id)")
        }
    }

    /**
     * Empty or whitespace-only types are stored as 'unclassified'. Returns the new row id, which
     * is the tripId that insertLocation and endTrip take. insertOrThrow throws an SQLException on
     * failure instead of returning -1.
     */
    fun startTrip(startedAt: Long, tripType: String): Long {
        val cleanType = if (tripType.isBlank()) "unclassified" else tripType
        val values = ContentValues().apply {
            put("started_at", startedAt)
            put("type", cleanType)
        }
        return writableDatabase.insertOrThrow("trips", null, values)
    }

    /**
     * An unknown tripId matches no rows, so nothing changes and no error is raised.
     */
    fun endTrip(tripId: Long, endedAt: Long) {
        val values = ContentValues().apply {
            put("ended_at", endedAt)
        }
        writableDatabase.update("trips", values, "id = ?", arrayOf(tripId.toString()))
    }

    /**
     * Copies the fix's time in epoch milliseconds, position, speed, bearing, altitude and accuracy
     * into a new row with uploaded 0, so it stays pending until markUploaded.
     */
    fun insertLocation(location: Location, tripId: Long): Long {
        val values = ContentValues().apply {
            put("trip_id", tripId)
            put("timestamp", location.time)
            put("lat", location.latitude)
            put("lon", location.longitude)
            put("speed", location.speed)
            put("bearing", location.bearing)
            put("altitude", location.altitude)
            put("accuracy", location.accuracy)
            put("uploaded", 0)
        }
        return writableDatabase.insertOrThrow("points", null, values)
    }

    /**
     * Returns at most limit unsent points, oldest timestamp first, or an empty list when none are
     * pending. Columns are read by position, so the getters below must follow the SELECT list
     * order.
     */
    fun getPending(limit: Int = 50): List<StoredPoint> {
        val points = mutableListOf<StoredPoint>()

        readableDatabase.rawQuery(
            """
            SELECT id, trip_id, timestamp, lat, lon, speed, bearing, altitude, accuracy
            FROM points
            WHERE uploaded = 0
            ORDER BY timestamp ASC
            LIMIT ?
            """.trimIndent(),
            arrayOf(limit.toString())
        ).use { cursor ->
            while (cursor.moveToNext()) {
                points.add(
                    StoredPoint(
                        id = cursor.getLong(0),
                        tripId = cursor.getLong(1),
                        timestamp = cursor.getLong(2),
                        lat = cursor.getDouble(3),
                        lon = cursor.getDouble(4),
                        speed = cursor.getFloat(5),
                        bearing = cursor.getFloat(6),
                        altitude = cursor.getDouble(7),
                        accuracy = cursor.getFloat(8)
                    )
                )
            }
        }

        return points
    }

    /**
     * The row is kept and only its flag changes; an unknown id updates nothing.
     */
    fun markUploaded(id: Long) {
        val values = ContentValues().apply {
            put("uploaded", 1)
        }
        writableDatabase.update("points", values, "id = ?", arrayOf(id.toString()))
    }

    /**
     * Returns 'unclassified' when no trip has this id, for example trip_id 0 from the column
     * default.
     */
    fun getTripType(tripId: Long): String {
        readableDatabase.rawQuery(
            """
            SELECT type
            FROM trips
            WHERE id = ?
            LIMIT 1
            """.trimIndent(),
            arrayOf(tripId.toString())
        ).use { cursor ->
            if (cursor.moveToFirst()) return cursor.getString(0)
        }
        return "unclassified"
    }

    /**
     * COUNT(*) always yields exactly one row, so the 0 fallback only covers a cursor that cannot
     * move to it.
     */
    fun pendingCount(): Int {
        readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM points WHERE uploaded = 0",
            emptyArray()
        ).use { cursor ->
            return if (cursor.moveToFirst()) cursor.getInt(0) else 0
        }
    }

    companion object {
        private const val DB_NAME = "trip_logger.db"
        /**
         * Raising this value makes onUpgrade run on existing files, with the stored value passed
         * as oldVersion.
         */
        private const val DB_VERSION = 2
    }
}
