package com.valletra.app.data.repository

import com.valletra.app.data.local.UserPrefs
import com.valletra.app.data.network.AppApi
import com.valletra.app.data.network.Digest

class AppRepository(private val api: AppApi, private val prefs: UserPrefs) {
    /** The latest digest, or null when it was notified already. Throws when the fetch fails. */
    suspend fun newDigest(): Digest? = api.latestDigest().takeIf { it.id != prefs.notifiedDigestId }

    fun markNotified(digest: Digest) {
        prefs.notifiedDigestId = digest.id
    }
}
