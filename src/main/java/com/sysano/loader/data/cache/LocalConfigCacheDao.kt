/*
 * Stores local config rows and reads them back sorted by key. replace() clears the table and then
 * inserts the new values in one transaction.
 */
package com.sysano.loader.data.cache

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
abstract class LocalConfigCacheDao {
    /**
     * Ordering by key gives callers the same order on every read.
     */
    @Query("SELECT * FROM local_configs ORDER BY `key`")
    abstract suspend fun all(): List<CachedLocalConfig>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    protected abstract suspend fun upsert(values: List<CachedLocalConfig>)

    @Query("DELETE FROM local_configs")
    protected abstract suspend fun clear()

    @Transaction
    open suspend fun replace(values: List<CachedLocalConfig>) {
        clear()
        // An empty list leaves the table empty and skips the insert.
        if (values.isNotEmpty()) upsert(values)
    }
}
