package com.pelroren.mobxscan.quasar

import androidx.test.core.app.ApplicationProvider
import com.pelroren.mobxscan.quasar.utils.PreferencesManager

/**
 * PreferencesManager is a process-wide singleton, and Robolectric gives each test a new application:
 * forget the instance so the test's preferences are the new application's, fresh and empty.
 */
fun freshPreferences(): PreferencesManager {
    PreferencesManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    return PreferencesManager.getInstance(ApplicationProvider.getApplicationContext())
}
