/*
 * Points SessionManager at the given store and loads any session saved there.
 */
package com.zaldalor.diagnostic.feature.session

import com.zaldalor.diagnostic.data.KeyValueStore
import com.zaldalor.diagnostic.data.SessionManager

object SessionInitializer {
    fun initialize(store: KeyValueStore) = SessionManager.load(store)
}
