/*
 * Stores and reads inspection records in the `inspections` table through Room's SQLite statement
 * API. Whole-entity insert and delete go through two statement adapters built once in the init
 * block. Every other method prepares its own SQL on each call, binds arguments by 1-based index,
 * steps the statement, and closes it in a finally block. Writes run through performSuspending as
 * writable transactions, and the single-row lookup runs read-only. The full list is a Flow that
 * re-queries when the table changes. Reads fetch all twenty columns by name and build
 * InspectionEntity positionally, in the same order the insert adapter binds them.
 */
package com.example.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements InspectionDao over a RoomDatabase. The database handle and the two adapters are the
 * only state, and they are fixed after construction, so all methods share them and can be called
 * in any order.
 */
public class InspectionDao_Impl(__db: RoomDatabase) : InspectionDao {
  /**
   * Passed to performSuspending and createFlow, which supply the connection each query runs on.
   */
  private val __db: RoomDatabase

  /**
   * Holds the insert SQL and its binder, so each insert only binds values to the same statement
   * text.
   */
  private val __insertAdapterOfInspectionEntity: EntityInsertAdapter<InspectionEntity>

  /**
   * Deletes by primary key only, so every other field of the entity passed in is ignored.
   */
  private val __deleteAdapterOfInspectionEntity: EntityDeleteOrUpdateAdapter<InspectionEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfInspectionEntity = object : EntityInsertAdapter<InspectionEntity>() {
      // nullif(?, 0) turns a bound id of 0 into NULL, so a new entity with id 0 is written with a
      // NULL id rather than the literal 0, while a nonzero id is kept. OR REPLACE means a row that
      // clashes on a unique key, such as the same id, is removed and the new row is written in its
      // place.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `inspections` (`id`,`mediaType`,`imagePath`,`watermarkedPath`,`galleryUri`,`durationSeconds`,`customText`,`timestamp`,`latitude`,`longitude`,`altitudeMeters`,`accuracyMeters`,`bearingDegrees`,`cardinalDirection`,`address`,`siteCategory`,`sceneDescription`,`detectedItemsRaw`,`safetyNotes`,`verificationStatus`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // The index of each bind must match that column's position in the INSERT column list above.
      // Adding or reordering a column means changing both places, and the read mapping and
      // constructor order in the queries below.
      protected override fun bind(statement: SQLiteStatement, entity: InspectionEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.mediaType)
        statement.bindText(3, entity.imagePath)
        statement.bindText(4, entity.watermarkedPath)
        statement.bindText(5, entity.galleryUri)
        // The Int is widened to Long for binding and narrowed back with toInt on read.
        statement.bindLong(6, entity.durationSeconds.toLong())
        statement.bindText(7, entity.customText)
        statement.bindLong(8, entity.timestamp)
        statement.bindDouble(9, entity.latitude)
        statement.bindDouble(10, entity.longitude)
        statement.bindDouble(11, entity.altitudeMeters)
        // Float fields are stored as doubles. Widening a Float to Double is exact, so reading back
        // with toFloat returns the same value.
        statement.bindDouble(12, entity.accuracyMeters.toDouble())
        statement.bindDouble(13, entity.bearingDegrees.toDouble())
        statement.bindText(14, entity.cardinalDirection)
        statement.bindText(15, entity.address)
        statement.bindText(16, entity.siteCategory)
        statement.bindText(17, entity.sceneDescription)
        statement.bindText(18, entity.detectedItemsRaw)
        statement.bindText(19, entity.safetyNotes)
        statement.bindText(20, entity.verificationStatus)
      }
    }
    // Binds only the id into the single placeholder of the DELETE statement.
    this.__deleteAdapterOfInspectionEntity = object : EntityDeleteOrUpdateAdapter<InspectionEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `inspections` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: InspectionEntity) {
        statement.bindLong(1, entity.id)
      }
    }
  }

  /**
   * Runs as a writable transaction (isReadOnly false, inTransaction true). insertAndReturnId
   * returns the rowid of the written row, which for a NULL id is the one SQLite just assigned.
   */
  public override suspend fun insertInspection(entity: InspectionEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfInspectionEntity.insertAndReturnId(_connection, entity)
    _result
  }

  /**
   * The affected-row count from handle is discarded, so deleting an entity whose id is absent
   * completes silently.
   */
  public override suspend fun deleteInspection(entity: InspectionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfInspectionEntity.handle(_connection, entity)
  }

  /**
   * Rows come newest first by timestamp. Rows with equal timestamps have no defined relative
   * order.
   */
  public override fun getAllInspections(): Flow<List<InspectionEntity>> {
    val _sql: String = "SELECT * FROM inspections ORDER BY timestamp DESC"
    // The Flow observes the "inspections" table. Room runs this block again and emits a fresh list
    // whenever a write invalidates that table, including the inserts, deletes and updates in this
    // class.
    return createFlow(__db, false, arrayOf("inspections")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are resolved by name once, before stepping, and are reused for every
        // row. A missing column throws here rather than mid-loop.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMediaType: Int = getColumnIndexOrThrow(_stmt, "mediaType")
        val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "imagePath")
        val _columnIndexOfWatermarkedPath: Int = getColumnIndexOrThrow(_stmt, "watermarkedPath")
        val _columnIndexOfGalleryUri: Int = getColumnIndexOrThrow(_stmt, "galleryUri")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfCustomText: Int = getColumnIndexOrThrow(_stmt, "customText")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfAltitudeMeters: Int = getColumnIndexOrThrow(_stmt, "altitudeMeters")
        val _columnIndexOfAccuracyMeters: Int = getColumnIndexOrThrow(_stmt, "accuracyMeters")
        val _columnIndexOfBearingDegrees: Int = getColumnIndexOrThrow(_stmt, "bearingDegrees")
        val _columnIndexOfCardinalDirection: Int = getColumnIndexOrThrow(_stmt, "cardinalDirection")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfSiteCategory: Int = getColumnIndexOrThrow(_stmt, "siteCategory")
        val _columnIndexOfSceneDescription: Int = getColumnIndexOrThrow(_stmt, "sceneDescription")
        val _columnIndexOfDetectedItemsRaw: Int = getColumnIndexOrThrow(_stmt, "detectedItemsRaw")
        val _columnIndexOfSafetyNotes: Int = getColumnIndexOrThrow(_stmt, "safetyNotes")
        val _columnIndexOfVerificationStatus: Int = getColumnIndexOrThrow(_stmt, "verificationStatus")
        val _result: MutableList<InspectionEntity> = mutableListOf()
        // Each step advances one row. When no rows match, the loop never runs and an empty list is
        // emitted.
        while (_stmt.step()) {
          val _item: InspectionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpMediaType: String
          _tmpMediaType = _stmt.getText(_columnIndexOfMediaType)
          val _tmpImagePath: String
          _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
          val _tmpWatermarkedPath: String
          _tmpWatermarkedPath = _stmt.getText(_columnIndexOfWatermarkedPath)
          val _tmpGalleryUri: String
          _tmpGalleryUri = _stmt.getText(_columnIndexOfGalleryUri)
          val _tmpDurationSeconds: Int
          // A stored value outside the Int range would be truncated by toInt, keeping only its low
          // 32 bits.
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds).toInt()
          val _tmpCustomText: String
          _tmpCustomText = _stmt.getText(_columnIndexOfCustomText)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpLatitude: Double
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          val _tmpLongitude: Double
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          val _tmpAltitudeMeters: Double
          _tmpAltitudeMeters = _stmt.getDouble(_columnIndexOfAltitudeMeters)
          val _tmpAccuracyMeters: Float
          // Narrows the stored double back to the entity's Float field.
          _tmpAccuracyMeters = _stmt.getDouble(_columnIndexOfAccuracyMeters).toFloat()
          val _tmpBearingDegrees: Float
          _tmpBearingDegrees = _stmt.getDouble(_columnIndexOfBearingDegrees).toFloat()
          val _tmpCardinalDirection: String
          _tmpCardinalDirection = _stmt.getText(_columnIndexOfCardinalDirection)
          val _tmpAddress: String
          _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          val _tmpSiteCategory: String
          _tmpSiteCategory = _stmt.getText(_columnIndexOfSiteCategory)
          val _tmpSceneDescription: String
          _tmpSceneDescription = _stmt.getText(_columnIndexOfSceneDescription)
          val _tmpDetectedItemsRaw: String
          _tmpDetectedItemsRaw = _stmt.getText(_columnIndexOfDetectedItemsRaw)
          val _tmpSafetyNotes: String
          _tmpSafetyNotes = _stmt.getText(_columnIndexOfSafetyNotes)
          val _tmpVerificationStatus: String
          _tmpVerificationStatus = _stmt.getText(_columnIndexOfVerificationStatus)
          // Constructor arguments are positional and must follow the entity's parameter order,
          // which matches the column order of the insert.
          _item = InspectionEntity(_tmpId,_tmpMediaType,_tmpImagePath,_tmpWatermarkedPath,_tmpGalleryUri,_tmpDurationSeconds,_tmpCustomText,_tmpTimestamp,_tmpLatitude,_tmpLongitude,_tmpAltitudeMeters,_tmpAccuracyMeters,_tmpBearingDegrees,_tmpCardinalDirection,_tmpAddress,_tmpSiteCategory,_tmpSceneDescription,_tmpDetectedItemsRaw,_tmpSafetyNotes,_tmpVerificationStatus)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the matching row, or null when no row has that id.
   */
  public override suspend fun getInspectionById(id: Long): InspectionEntity? {
    val _sql: String = "SELECT * FROM inspections WHERE id = ?"
    // Runs read-only and outside a transaction (isReadOnly true, inTransaction false), since it
    // only selects.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMediaType: Int = getColumnIndexOrThrow(_stmt, "mediaType")
        val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "imagePath")
        val _columnIndexOfWatermarkedPath: Int = getColumnIndexOrThrow(_stmt, "watermarkedPath")
        val _columnIndexOfGalleryUri: Int = getColumnIndexOrThrow(_stmt, "galleryUri")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfCustomText: Int = getColumnIndexOrThrow(_stmt, "customText")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfAltitudeMeters: Int = getColumnIndexOrThrow(_stmt, "altitudeMeters")
        val _columnIndexOfAccuracyMeters: Int = getColumnIndexOrThrow(_stmt, "accuracyMeters")
        val _columnIndexOfBearingDegrees: Int = getColumnIndexOrThrow(_stmt, "bearingDegrees")
        val _columnIndexOfCardinalDirection: Int = getColumnIndexOrThrow(_stmt, "cardinalDirection")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfSiteCategory: Int = getColumnIndexOrThrow(_stmt, "siteCategory")
        val _columnIndexOfSceneDescription: Int = getColumnIndexOrThrow(_stmt, "sceneDescription")
        val _columnIndexOfDetectedItemsRaw: Int = getColumnIndexOrThrow(_stmt, "detectedItemsRaw")
        val _columnIndexOfSafetyNotes: Int = getColumnIndexOrThrow(_stmt, "safetyNotes")
        val _columnIndexOfVerificationStatus: Int = getColumnIndexOrThrow(_stmt, "verificationStatus")
        val _result: InspectionEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpMediaType: String
          _tmpMediaType = _stmt.getText(_columnIndexOfMediaType)
          val _tmpImagePath: String
          _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
          val _tmpWatermarkedPath: String
          _tmpWatermarkedPath = _stmt.getText(_columnIndexOfWatermarkedPath)
          val _tmpGalleryUri: String
          _tmpGalleryUri = _stmt.getText(_columnIndexOfGalleryUri)
          val _tmpDurationSeconds: Int
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds).toInt()
          val _tmpCustomText: String
          _tmpCustomText = _stmt.getText(_columnIndexOfCustomText)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpLatitude: Double
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          val _tmpLongitude: Double
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          val _tmpAltitudeMeters: Double
          _tmpAltitudeMeters = _stmt.getDouble(_columnIndexOfAltitudeMeters)
          val _tmpAccuracyMeters: Float
          _tmpAccuracyMeters = _stmt.getDouble(_columnIndexOfAccuracyMeters).toFloat()
          val _tmpBearingDegrees: Float
          _tmpBearingDegrees = _stmt.getDouble(_columnIndexOfBearingDegrees).toFloat()
          val _tmpCardinalDirection: String
          _tmpCardinalDirection = _stmt.getText(_columnIndexOfCardinalDirection)
          val _tmpAddress: String
          _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          val _tmpSiteCategory: String
          _tmpSiteCategory = _stmt.getText(_columnIndexOfSiteCategory)
          val _tmpSceneDescription: String
          _tmpSceneDescription = _stmt.getText(_columnIndexOfSceneDescription)
          val _tmpDetectedItemsRaw: String
          _tmpDetectedItemsRaw = _stmt.getText(_columnIndexOfDetectedItemsRaw)
          val _tmpSafetyNotes: String
          _tmpSafetyNotes = _stmt.getText(_columnIndexOfSafetyNotes)
          val _tmpVerificationStatus: String
          _tmpVerificationStatus = _stmt.getText(_columnIndexOfVerificationStatus)
          _result = InspectionEntity(_tmpId,_tmpMediaType,_tmpImagePath,_tmpWatermarkedPath,_tmpGalleryUri,_tmpDurationSeconds,_tmpCustomText,_tmpTimestamp,_tmpLatitude,_tmpLongitude,_tmpAltitudeMeters,_tmpAccuracyMeters,_tmpBearingDegrees,_tmpCardinalDirection,_tmpAddress,_tmpSiteCategory,_tmpSceneDescription,_tmpDetectedItemsRaw,_tmpSafetyNotes,_tmpVerificationStatus)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes by id without needing an entity. A missing id deletes nothing and raises no error.
   */
  public override suspend fun deleteById(id: Long): Unit {
    val _sql: String = "DELETE FROM inspections WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        // A single step executes the DELETE, and its boolean return is ignored.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Builds the IN list at call time because the number of placeholders depends on the list's size.
   */
  public override suspend fun deleteByIds(ids: List<Long>): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM inspections WHERE id IN (")
    val _inputSize: Int = ids.size
    // Appends one comma-separated placeholder per id. For ids [4, 9, 12] the SQL becomes "DELETE
    // FROM inspections WHERE id IN (?,?,?)", with 4, 9 and 12 bound to indices 1, 2 and 3. An
    // empty list gives "IN ()", which SQLite accepts and which matches no row.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Bind indices start at 1 and advance once per id, in list order, so each id fills the
        // placeholder at its position. Duplicate ids just repeat a value in the IN list.
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Overwrites only customText for the given id and leaves all other columns as they are. An
   * unknown id updates no row.
   */
  public override suspend fun updateCustomText(id: Long, customText: String): Unit {
    val _sql: String = "UPDATE inspections SET customText = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, customText)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Replaces the stored galleryUri for one row. An unknown id changes nothing and raises no error.
   */
  public override suspend fun updateGalleryUri(id: Long, galleryUri: String): Unit {
    val _sql: String = "UPDATE inspections SET galleryUri = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, galleryUri)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writes the same path into both imagePath and watermarkedPath, so after this call the two
   * columns are equal for that row.
   */
  public override suspend fun updateThumbnailPath(id: Long, path: String): Unit {
    val _sql: String = "UPDATE inspections SET imagePath = ?, watermarkedPath = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, path)
        _argIndex = 2
        _stmt.bindText(_argIndex, path)
        _argIndex = 3
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Overwrites all five analysis columns for one row in a single UPDATE inside one transaction, so
   * readers never see some of them changed and others not.
   */
  public override suspend fun updateAiMetadata(
    id: Long,
    siteCategory: String,
    sceneDescription: String,
    detectedItemsRaw: String,
    safetyNotes: String,
    verificationStatus: String,
  ): Unit {
    // The placeholder order is fixed: the five text values take indices 1 to 5 in the order of the
    // parameters, and the id takes index 6.
    val _sql: String = "UPDATE inspections SET siteCategory = ?, sceneDescription = ?, detectedItemsRaw = ?, safetyNotes = ?, verificationStatus = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, siteCategory)
        _argIndex = 2
        _stmt.bindText(_argIndex, sceneDescription)
        _argIndex = 3
        _stmt.bindText(_argIndex, detectedItemsRaw)
        _argIndex = 4
        _stmt.bindText(_argIndex, safetyNotes)
        _argIndex = 5
        _stmt.bindText(_argIndex, verificationStatus)
        _argIndex = 6
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column maps directly to a Long, Int, Double, Float or
     * String bind call, with no type converter involved.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
