/*
 * Supplies the concrete database behind AppDatabase and hands out a single InspectionDao_Impl.
 * When a connection opens, Room calls the open delegate defined here. createAllTables builds a
 * fresh file, onValidateSchema checks the live table against the expected twenty columns, and
 * onOpen starts the invalidation tracker so observers learn of writes. The table name
 * "inspections" appears in the schema SQL, in validation, in the tracker and in clearAllTables, so
 * all of them must change together.
 */
package com.example.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

import kotlin.reflect.KClass

@Suppress("ktlint:standard:max-line-length", "ktlint:standard:no-empty-first-line-in-method-block", "ktlint:standard:no-empty-first-line-in-class-body")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Created on the first inspectionDao() call and reused after that, so every caller shares one
   * DAO bound to this database.
   */
  private val _inspectionDao: Lazy<InspectionDao> = lazy {
    InspectionDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument is the schema version and must equal the @Database version of 3. The
    // first hash is the one stored in room_master_table below, and Room compares these strings
    // with what an existing file holds.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3, "160f266afbf5efacbf6296397b100397", "4def77e578ef31435310ffd1e44afb60") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Every column is NOT NULL, so inserts must supply a value for each one. AUTOINCREMENT
        // makes SQLite never reuse the id of a deleted row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `inspections` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `mediaType` TEXT NOT NULL, `imagePath` TEXT NOT NULL, `watermarkedPath` TEXT NOT NULL, `galleryUri` TEXT NOT NULL, `durationSeconds` INTEGER NOT NULL, `customText` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `altitudeMeters` REAL NOT NULL, `accuracyMeters` REAL NOT NULL, `bearingDegrees` REAL NOT NULL, `cardinalDirection` TEXT NOT NULL, `address` TEXT NOT NULL, `siteCategory` TEXT NOT NULL, `sceneDescription` TEXT NOT NULL, `detectedItemsRaw` TEXT NOT NULL, `safetyNotes` TEXT NOT NULL, `verificationStatus` TEXT NOT NULL)")
        // Room's bookkeeping table records the schema identity. INSERT OR REPLACE keeps a single
        // row at its fixed id, so running this again does not add duplicates.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '160f266afbf5efacbf6296397b100397')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        // Only the inspections table is dropped. When the tables are recreated, the INSERT OR
        // REPLACE in createAllTables overwrites the room_master_table row.
        connection.execSQL("DROP TABLE IF EXISTS `inspections`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Sets up invalidation tracking on this connection each time the database opens, so
        // changes to the table reach observers.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes full-text-search sync triggers before a migration. This schema declares no FTS
        // tables, which matches the empty shadow-table map in createInvalidationTracker.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Each TableInfo.Column gives the name, SQL type, not-null flag, primary-key position (1
      // only for id, 0 for the rest) and default value (null here).
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsInspections: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsInspections.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInspections.put("mediaType", TableInfo.Column("mediaType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInspections.put("imagePath", TableInfo.Column("imagePath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInspections.put("watermarkedPath", TableInfo.Column("watermarkedPath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInspections.put("galleryUri", TableInfo.Column("galleryUri", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInspections.put("durationSeconds", TableInfo.Column("durationSeconds", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInspections.put("customText", TableInfo.Column("customText", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInspections.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInspections.put("latitude", TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInspections.put("longitude", TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInspections.put("altitudeMeters", TableInfo.Column("altitudeMeters", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInspections.put("accuracyMeters", TableInfo.Column("accuracyMeters", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInspections.put("bearingDegrees", TableInfo.Column("bearingDegrees", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInspections.put("cardinalDirection", TableInfo.Column("cardinalDirection", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInspections.put("address", TableInfo.Column("address", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInspections.put("siteCategory", TableInfo.Column("siteCategory", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInspections.put("sceneDescription", TableInfo.Column("sceneDescription", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInspections.put("detectedItemsRaw", TableInfo.Column("detectedItemsRaw", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInspections.put("safetyNotes", TableInfo.Column("safetyNotes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInspections.put("verificationStatus", TableInfo.Column("verificationStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysInspections: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesInspections: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoInspections: TableInfo = TableInfo("inspections", _columnsInspections, _foreignKeysInspections, _indicesInspections)
        // Reads what the file on disk actually has. A mismatch, such as a missing column after a
        // manual schema edit, is then reported here instead of failing later inside a query.
        val _existingInspections: TableInfo = read(connection, "inspections")
        if (!_infoInspections.equals(_existingInspections)) {
          // A false result stops Room from opening the database. This message lists the expected
          // definition and then the found one, so the differing column can be spotted.
          return RoomOpenDelegate.ValidationResult(false, """
              |inspections(com.example.data.db.InspectionEntity).
              | Expected:
              |""".trimMargin() + _infoInspections + """
              |
              | Found:
              |""".trimMargin() + _existingInspections)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Only the inspections table is tracked, and no shadow or view tables are mapped.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "inspections")
  }

  public override fun clearAllTables() {
    // Deletes all rows from inspections. The false flag declares that there are no foreign keys,
    // which matches the empty foreign-key set used in validation.
    super.performClear(false, "inspections")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Asks the DAO implementation which type converters it needs, so Room can check they are
    // supplied when the database is built.
    _typeConvertersMap.put(InspectionDao::class, InspectionDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Both this method and createAutoMigrations return empty collections because no auto-migrations
   * are declared, so version changes rely on the destructive fallback set in AppDatabase.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun inspectionDao(): InspectionDao = _inspectionDao.value
}
