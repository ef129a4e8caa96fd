/*
 * Supplies the client instance id each new run carries in its reports.
 */
package com.sysano.loader.data.runtime

internal interface RuntimeClientIdentity {
    suspend fun clientId(): String
}
