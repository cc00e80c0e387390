package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HealthObservationTimeStampTest {
    /** The phone's time, as written to the device's Current Elapsed Time, is the instant the device reads back */
    @Test
    fun phoneTimeWrittenToTheDeviceReadsBackAsTheSameInstant() {
        val now = HealthObservationTimeStamp.generateFrom()
        val readBack = HealthObservationTimeStamp.parse(ByteReader(now.toByteArray().toByteArray()))
        // The byte form keeps whole seconds only, so the phone's time is cut to the second before
        // comparing; 1_700_000_000_789 ms reads back as 1_700_000_000_000.
        assertEquals(now.date.time / 1000 * 1000, readBack.date.time)
    }
}
