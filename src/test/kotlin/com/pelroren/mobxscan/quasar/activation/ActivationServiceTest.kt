/*
 * Tests ActivationService on a fresh Robolectric application. When nothing is stored, the
 * activation info reads as NONE, with zero trial days and an empty licence key. Cancelling by tag
 * drops only the callbacks of requests made with that tag. Recorder keeps the last answer as one
 * string, "success: …" or "fail: …", so each outcome is checked with a single equality.
 */
package com.pelroren.mobxscan.quasar.activation

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActivationServiceTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Stays null until either callback runs, which is how the test tells a dropped callback from
     * an answered one.
     */
    private class Recorder : ActivateCallback {
        var result: String? = null
        override fun onSuccess(message: String?) { result = "success: $message" }
        override fun onFail(message: String?) { result = "fail: $message" }
    }

    @Test
    fun noneWhenNothingIsStored() {
        val info = ActivationService.getActivationInfo(context)
        assertEquals(ActivationInfoStatus.NONE, info.status)
        assertEquals(0, info.trialDaysLeft)
        assertEquals("", ActivationService.getLicenseKey(info, context))
    }

    @Test
    fun cancelRequestsDropsTheCallback() {
        val cancelled = Recorder()
        val kept = Recorder()
        // Both requests carry the same code and differ only in their tags, so any difference in
        // outcome comes from cancelRequests.
        ActivationService.activateFromServer(context, "AB12", cancelled, "cancelled")
        ActivationService.activateFromServer(context, "AB12", kept, "kept")
        ActivationService.cancelRequests("cancelled")
        // Requests run in order, so once the kept one has answered, the cancelled one has too.
        val deadline = System.currentTimeMillis() + 5_000
        // Sleeps and idles the main looper so that callbacks posted there can run. It stops at the
        // 5 s deadline, and if the kept request has not answered by then, the assert below fails
        // on null.
        while (kept.result == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals("fail: Activation failed.", kept.result)
        assertNull(cancelled.result)
    }
}
