package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.views

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.brivitra.patientengagement.core.compose.MyChartCard
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp

import epic.mychart.android.library.R
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions.getScanDeviceName

/**
 * Renders a single Bluetooth device row inside a bordered card.
 *
 * The row displays the scanned device name and shows a selection checkmark when the row
 * corresponds to the currently selected device.
 *
 * @param result          The [ScanResult] whose device is shown
 * @param selectedDevice  The currently selected device, or `null` if none is selected
 * @param didSelectDevice Callback executed with the scanned device when the row is tapped
 */
@Composable
fun BluetoothDeviceListItemView(
    result: ScanResult,
    selectedDevice: BluetoothDevice?,
    didSelectDevice: (BluetoothDevice) -> Unit
) {
    // Each card carries an 8 dp bottom padding, which spaces consecutive rows when they are
    // stacked in a list.
    MyChartCard(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp)
            .border(1.dp, Color.Black),
        content = {
            Row(
                modifier = Modifier
                    .padding(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 8.dp)
                    .fillMaxWidth()
                    .clickable { didSelectDevice(result.device) },
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The label comes from the scan result rather than from the device alone, so what
                // is shown depends on getScanDeviceName.
                MyChartText(
                    text = result.getScanDeviceName(),
                    fontRamp = FontRamp.Body
                )

                // Checkmark marks the currently selected device
                if (selectedDevice == result.device) {
                    // The content description is a fixed, non-localized string read by
                    // accessibility services.
                    Image(
                        painter = painterResource(id = R.drawable.wp_checkmark),
                        contentDescription = "Selected",
                        modifier = Modifier.size(20.dp),
                        colorFilter = ColorFilter.tint(Color.Black)
                    )
                }
            }
        }
    )
}
