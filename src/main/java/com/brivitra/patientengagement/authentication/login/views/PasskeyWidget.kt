/*
 * Shows a passkey login card: the username as a tappable row that calls the edit callback, and a
 * button below it that starts passkey login. Layout callbacks feed two remembered values back into
 * the drawing. The label's width sets the shimmer border's animation duration, and an invisible
 * copy of the username sets the pencil icon's height. Both start at 0, so the first frame uses
 * zero sizes and a later recomposition applies the measured ones.
 */
package com.brivitra.patientengagement.authentication.login.views

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.appcompat.content.res.AppCompatResources
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.login.models.LoginMode
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.compose.MyChartTextSegment
import com.brivitra.patientengagement.core.compose.MyChartTextSegmentAttribute
import com.brivitra.patientengagement.core.compose.button.CoreButton
import com.brivitra.patientengagement.core.compose.modifiers.shimmeringBorder
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone

/**
 * Composable that displays the username and Passkey button for passkey login
 */
@Composable
fun PasskeyWidget(
    onEditSelected: (Context) -> Unit,
    onPasskeyLoginSelected: () -> Unit,
    username: String,
    isVerifying: Boolean,
    showShimmer: Boolean,
    modifier: Modifier = Modifier
) {
    // The context is used to load the accessibility string and the button icon, and it is passed
    // to onEditSelected.
    val context = LocalContext.current
    // Density converts the measured pixel height into dp for labelHeight.
    val density = LocalDensity.current
    // Both sizes stay 0 until first layout. labelHeight is in dp, while imgWidth is in raw pixels.
    var labelHeight by remember { mutableStateOf(0.dp) }
    var imgWidth by remember { mutableIntStateOf(0) }

    // This becomes the only spoken text for the username row, because the row clears its
    // children's semantics.
    val contentDescription = "$username, ${context.getString(R.string.wp_login_edit_epic_id)}"

    // The outer padding places the shimmering border inset from the card's edge, and the inner
    // padding keeps the content 16dp inside that border. For example, a label 400 px wide gives a
    // duration of 400 * 1.1 / 2 = 220.
    Column(
        modifier = modifier
            .padding(horizontal = 12.dp)
            .padding(top = 16.dp)
            .shimmeringBorder(
                color = colorResource(id = R.color.wp_EpicRed),
                radius = 6F,
                durationMillis = (imgWidth * 1.1 / 2).toInt(),
                isAnimating = showShimmer,
            )
            .padding(horizontal = 16.dp)
            .padding(bottom = 16.dp)
    ) {
        // Each layout pass of the label writes its width into imgWidth, which recomposes the
        // column with a new shimmer duration. The white background is added after the measuring
        // callback, so it does not change the width that is reported.
        EpicIDLabel(
            focusLabel = "",
            owner = LoginMode.EpicID,
            modifier = Modifier.padding(vertical = 4.dp).align(Alignment.Start).onGloballyPositioned { coordinates ->
                imgWidth = coordinates.size.width
            }.background(Color.White)
        )
        // The Box stacks the zero-width measuring text under the visible row, so the measuring
        // text adds height but no width.
        Box {
            // Invisible copy of the username, used only to measure its height
            MyChartText(
                listOf(
                    MyChartTextSegment(
                        text = username,
                        fontRamp = FontRamp.Body,
                        emphasisStyles = listOf(MyChartTextSegmentAttribute.BOLD)
                    )
                ),
                modifier = Modifier
                    .padding(12.dp)
                    .alpha(0f)
                    .then(Modifier.width(0.dp))
                    .wrapContentWidth(align = Alignment.Start, unbounded = true)
                    .onGloballyPositioned { coordinates ->
                        labelHeight = with(density) { coordinates.size.height.toDp() }
                    }
                    .focusable(false)
                    .clearAndSetSemantics { },
                textAlign = TextAlign.Left
            )
            // The whole row is one click target and one accessibility node, with the Button role
            // and the combined description.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().clickable {
                    // The current context is passed to the caller, which decides how editing
                    // happens.
                    onEditSelected(context)
                }.clearAndSetSemantics {
                    // The role and the description are set together inside clearAndSetSemantics,
                    // so screen readers announce the row as a single button.
                    role = Role.Button
                    // The explicit receiver is needed because the local val of the same name would
                    // otherwise shadow the semantics property.
                    this.contentDescription = contentDescription
                }
            ) {
                // The visible username is not focusable and has no semantics of its own. weight
                // with fill = false lets long names shrink to leave room for the pencil without
                // stretching short names.
                MyChartText(
                    listOf(
                        MyChartTextSegment(
                            text = username,
                            fontRamp = FontRamp.Body,
                            emphasisStyles = listOf(MyChartTextSegmentAttribute.BOLD)
                        )
                    ),
                    modifier = Modifier
                        .padding(start = 12.dp, end = 6.dp, top = 12.dp, bottom = 12.dp)
                        .focusable(false)
                        .clearAndSetSemantics { }
                        .weight(1f, fill = false)
                )
                // The vertical padding takes 12dp back out of the height, so the drawn icon is
                // exactly labelHeight tall.
                Image(
                    painter = painterResource(id = R.drawable.wp_pencil), contentDescription = null,
                    modifier = Modifier
                        .height(labelHeight + 12.dp)
                        .padding(vertical = 6.dp)
                )
            }
        }

        // Passkey login button
        val painter: Drawable? =
            AppCompatResources.getDrawable(context, R.drawable.personwithheartkey)
        // Tinting the icon white matches it to the button's white text. If the drawable cannot be
        // loaded, painter stays null and the button has no icon.
        painter?.setTint(Color.White.toArgb())

        // While isVerifying is true, the button is disabled and shows the verifying label, which
        // stops repeated passkey requests.
        CoreButton(
            onClick = { onPasskeyLoginSelected() },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp).padding(horizontal = 4.dp),
            enabled = !isVerifying,
            label = if (isVerifying) stringResource(R.string.wp_login_verifying_passkey) else stringResource(R.string.wp_login_log_in_with_passkey),
            buttonColor = colorResource(id = R.color.wp_EpicRed),
            textColor = Color.White,
            buttonPriority = ButtonPriority.PRIMARY,
            buttonTone = ButtonTone.CUSTOM,
            icon = painter
        )
    }
}
