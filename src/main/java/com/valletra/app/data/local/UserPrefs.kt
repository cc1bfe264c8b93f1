package com.valletra.app.data.local

import android.content.Context

class UserPrefs(context: Context) {
    private val prefs = context.getSharedPreferences("valletra_prefs", Context.MODE_PRIVATE)

    /** Id of the last digest that was shown as a notification. */
    var notifiedDigestId: String?
        get() = prefs.getString("notified_digest_id", null)
        set(value) = prefs.edit().putString("notified_digest_id", value).apply()
}
