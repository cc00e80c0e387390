/*
 * Runs a two-page onboarding flow that explains detailed push notifications and lets the user turn
 * them on. onCreate reads the user context and preview flag from the launch intent, then builds
 * Compose content whose pager composable stores its pager state and coroutine scope in fields. The
 * page navigation helpers read those fields, so they only work after the first composition.
 * onResume finishes the activity whenever app notifications are off at system level. Confirming on
 * the second page asks the IMyChartRefComponentAPI component to enable the feature and reports the
 * result in a toast.
 */
package com.brivitra.patientengagement.onboarding

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast

import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat

import com.brivitra.patientengagement.core.compat.getTypedExtra
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.compose.MyChartTextSegment
import com.brivitra.patientengagement.core.general.CoreActivity
import com.brivitra.patientengagement.core.pushnotifications.IEnableDetailedPushCallback
import com.brivitra.patientengagement.core.session.IPEOrganization
import com.brivitra.patientengagement.core.session.IPEPerson
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.onboarding.util.OnboardingPageUtil
import com.brivitra.patientengagement.onboarding.views.OnboardingWorkflowStepView

import java.util.ArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Onboarding Activity shown to users, explaining the functionality of Detailed Push Notifications,
 * and how they can enable them for themselves.
 */
class DetailedPushNotificationsOnboardingActivity : CoreActivity() {

    companion object {
        /** Create a new [Intent] for [DetailedPushNotificationsOnboardingActivity]. */
        fun createIntent(context: Context, userContext: UserContext): Intent {
            // The extras written here are the ones onCreate reads back under the same keys.
            val intent = Intent(context, DetailedPushNotificationsOnboardingActivity::class.java)
            intent.putExtra("userContext", userContext)
            // Intents built here always turn preview off. A launch without this extra also ends up
            // with preview off, because onCreate falls back to false.
            intent.putExtra("preview", false)
            return intent
        }
    }

    // region UI Fields
    private var userContext: UserContext? = null
    /**
     * onCreate overwrites this starting value before any composition. It then only matters in the
     * details body, where it decides which rows appear when there is no person list.
     */
    private var previewMode = true
    /**
     * Assigned inside setContent before the pager composes, because the pager's page count and
     * page lookup both read it.
     */
    private lateinit var pages: ArrayList<IOnboardingComponentAPI.OnboardingStep>
    private lateinit var context: Context
    /**
     * Assigned during composition of DetailedPushOnboardingPager. goToNextPage and
     * goToPreviousPage read it, so calling them before that composition would throw for an
     * uninitialized lateinit.
     */
    private lateinit var pagerState: PagerState
    /**
     * Set alongside pagerState and used to run the animated page scrolls off the click handler.
     */
    private lateinit var coroutineScope: CoroutineScope
    // endregion

    // region Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Missing extras leave this null. enablePush then reports failure, and the details body
        // treats a null person list as unknown.
        userContext = intent.extras?.getTypedExtra(
            "userContext",
            UserContext::class.java,
        )

        // The boxed Boolean class is requested because the extra is stored as an object. Missing
        // extras or a missing key both give false.
        previewMode = intent.extras?.getTypedExtra(
            "preview",
            Boolean::class.javaObjectType,
        ) ?: false

        setContent {
            // rememberSaveable gives back the same remembered list on recomposition instead of
            // rebuilding it.
            pages = rememberSaveable {
                getOnboardingSteps()
            }

            Surface(
                modifier = Modifier.fillMaxWidth(),
            ) {
                // This composable also initializes pagerState, context and coroutineScope, which
                // the button actions depend on.
                DetailedPushOnboardingPager()
            }
        }
    }

    /**
     * This check runs every time the activity returns to the foreground. That includes coming back
     * from the system notification settings screen opened by the turn-off link.
     */
    override fun onResume() {
        super.onResume()

        // If notifications aren't enabled, this page shouldn't be accessible
        val enabled = NotificationManagerCompat.from(this).areNotificationsEnabled()
        // If the user disabled app notifications, a short toast explains why and the flow closes,
        // so the enable button can't be reached.
        if (!enabled) {
            Toast
                .makeText(
                    this,
                    R.string.wp_account_settings_detailed_push_notifications_need_enable_notifications_first,
                    Toast.LENGTH_SHORT,
                )
                .show()
            closeActivity()
        }
    }
    // endregion

    // region Business Logic
    private fun closeOnboarding() {
        closeActivity()
    }

    /**
     * Every exit path funnels through here: completion, back from the first page, cancel, the
     * enable action and the resume check.
     */
    private fun closeActivity() {
        finish()
    }

    /**
     * List order sets the pager indices, with 0 for the introduction and 1 for details. Its size,
     * 2, is the pager's page count.
     */
    private fun getOnboardingSteps(): ArrayList<IOnboardingComponentAPI.OnboardingStep> {
        return arrayListOf(
            IOnboardingComponentAPI.OnboardingStep.DETAILED_PUSH_NOTIFICATION_INTRODUCTION,
            IOnboardingComponentAPI.OnboardingStep.DETAILED_PUSH_NOTIFICATION_DETAILS_AND_ENABLE,
        )
    }

    private fun goToNextPage() {
        // On page 1 of 2, 1 + 1 >= 2, so the activity closes instead of scrolling. On page 0 it
        // animates to page 1.
        if (pagerState.currentPage + 1 >= pagerState.pageCount) {
            closeActivity()
        } else {
            // The scroll runs as a coroutine in the composition's scope, because
            // animateScrollToPage is a suspending call.
            coroutineScope.launch {
                pagerState.animateScrollToPage(
                    page = pagerState.currentPage + 1,
                )
            }
            // This runs right after the scroll is launched, so it runs before the animation
            // finishes. It runs only when a page move happens, not when the flow closes.
            OnboardingPageUtil.onPageChanged(this)
        }
    }

    private fun goToPreviousPage() {
        // Going back from page 0 gives -1 < 0, which closes the flow. From page 1 it animates back
        // to page 0.
        if (pagerState.currentPage - 1 < 0) {
            closeOnboarding()
        } else {
            coroutineScope.launch {
                pagerState.animateScrollToPage(
                    page = pagerState.currentPage - 1,
                )
            }
            OnboardingPageUtil.onPageChanged(this)
        }
    }

    /**
     * The component is looked up at call time and cast to a nullable type. When either it or the
     * user context is null, no enable request is made.
     */
    private fun enablePush() {
        // Add detailed push to MyChart
        val myChartRef: IMyChartRefComponentAPI? =
            (
                ComponentAPIProvider.getInstance().getComponentAPI(
                    ComponentAPIKey.MyChartRef,
                    IMyChartRefComponentAPI::class.java,
                ) as IMyChartRefComponentAPI?
                )

        // Both outcomes of the request funnel into one toast method, so success and failure differ
        // only in their message.
        val enableCallback = object : IEnableDetailedPushCallback {
            override fun onFailure() {
                showEnableResult(false)
            }

            override fun onSuccess() {
                showEnableResult(true)
            }
        }

        // A missing user context reports failure right away. The let block below then skips the
        // request.
        if (userContext == null) {
            enableCallback.onFailure()
        }

        userContext?.let {
            // The application context is passed in, not the activity, along with the user context
            // and the callback.
            myChartRef?.enableDetailedPush(applicationContext, it, true, enableCallback)
        }

        // The activity closes right after the request starts, without waiting for the callback.
        // The result toast appears whenever the callback fires.
        closeActivity()
    }

    private fun showEnableResult(result: Boolean) {
        // true maps to the enabled message and false to the failed-to-enable message.
        val resourceId = when (result) {
            true -> R.string.wp_account_settings_detailed_push_notifications_enabled
            false -> R.string.wp_account_settings_detailed_push_notifications_failed_to_enable
        }

        Toast
            .makeText(
                this,
                resourceId,
                Toast.LENGTH_SHORT,
            )
            .show()
    }
    // endregion

    // region Onboarding Controls
    // region Pager View
    @Composable
    fun DetailedPushOnboardingPager() {
        // pageCount is a lambda over pages.size, so the count comes from the remembered step list.
        // Here that is 2.
        pagerState = rememberPagerState(
            initialPage = 0,
            initialPageOffsetFraction = 0.0f,
            pageCount = {
                pages.size
            },
        )

        // The state and scope fields are reassigned on each recomposition. The remembered
        // instances stay the same, so the fields keep pointing at the same objects.
        context = LocalContext.current

        coroutineScope = rememberCoroutineScope()

        // The pager gives indices from 0 up to pages.size - 1, and each index picks its step from
        // pages.
        HorizontalPager(
            state = pagerState,
        ) { page ->
            GetPageForPager(pages[page])
        }
    }

    @Composable
    fun GetPageForPager(
        page: IOnboardingComponentAPI.OnboardingStep?,
    ) {
        // A null step renders an empty full-width spacer instead of a page.
        if (page == null) {
            Spacer(
                modifier = Modifier.fillMaxWidth(),
            )
        } else {
            // Only the two steps this activity builds get real content. Any other step value falls
            // through to an empty spacer.
            when (page) {
                IOnboardingComponentAPI.OnboardingStep.DETAILED_PUSH_NOTIFICATION_INTRODUCTION -> {
                    DetailedPushNotificationsIntroView()
                }

                IOnboardingComponentAPI.OnboardingStep.DETAILED_PUSH_NOTIFICATION_DETAILS_AND_ENABLE -> {
                    DetailedPushNotificationsDetailsView()
                }

                else -> {
                    Spacer(
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }
    // endregion
    // region Intro View
    @Composable
    fun DetailedPushNotificationsIntroView() {
        // The local context from composition supplies the resource strings for this page.
        val context = LocalContext.current

        // On the first page, back and cancel both close the flow, because there is no earlier
        // page. The positive button moves on to the details page.
        OnboardingWorkflowStepView(
            IOnboardingComponentAPI.OnboardingDetails(
                currentStep = IOnboardingComponentAPI.OnboardingStep.DETAILED_PUSH_NOTIFICATION_INTRODUCTION,
                onboardingSteps = pages,
                headerTitle = context.getString(R.string.wp_onboarding_detailed_push_header),
                headerImageView = {
                    Image(
                        painter = painterResource(R.drawable.wp_envelope_filled),
                        contentDescription = null,
                    )
                },
                bodyCaption = context.getString(R.string.wp_onboarding_detailed_push_intro_title),
                bodyContent = context.getString(
                    R.string.wp_onboarding_detailed_push_intro_body_line_1,
                    userContext?.organization?.myChartBrandName,
                ),
                positiveButtonText = context.getString(R.string.wp_onboarding_detailed_push_intro_positive_button_text),
                positiveButtonAction = {
                    goToNextPage()
                },
                backButtonAction = {
                    closeOnboarding()
                },
                cancelButtonAction = {
                    closeOnboarding()
                },
                showProgressIndicator = true,
            ),
        )
    }
    // endregion
    // region Details View
    @Composable
    fun DetailedPushNotificationsDetailsView() {
        val context = LocalContext.current

        // On the details page, the positive button starts the enable request and closes the flow.
        // Back returns to the introduction, and cancel closes the flow.
        OnboardingWorkflowStepView(
            IOnboardingComponentAPI.OnboardingDetails(
                currentStep = IOnboardingComponentAPI.OnboardingStep.DETAILED_PUSH_NOTIFICATION_DETAILS_AND_ENABLE,
                onboardingSteps = pages,
                headerTitle = context.getString(R.string.wp_onboarding_detailed_push_header),
                bodyContentView = {
                    DetailedPushNotificationsDetailsBody()
                },
                positiveButtonText = context.getString(R.string.wp_onboarding_detailed_push_details_positive_button_text),
                positiveButtonAction = {
                    enablePush()
                },
                backButtonAction = {
                    goToPreviousPage()
                },
                cancelButtonAction = {
                    closeOnboarding()
                },
                showProgressIndicator = true,
            ),
        )
    }

    @Composable
    private fun DetailedPushNotificationsDetailsBody() {
        val context = LocalContext.current

        // The column scrolls because its height varies with the number of rows and the length of
        // any organization-supplied strings.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(
                    bottom = 8.dp,
                ),
        ) {
            // Heading
            MyChartText(
                text = context.getString(R.string.wp_onboarding_detailed_push_details_title),
                modifier = Modifier
                    .align(Alignment.Start)
                    .semantics { heading() }
                    .focusable(),
                fontRamp = FontRamp.H2,
            )

            // Determine if the user will have any particular pages which they care about
            val personList = userContext?.personList
            // Each flag comes from the person list when one exists. A null list yields null, and
            // previewMode decides. For example, a null user context in preview mode shows all
            // three rows. An empty person list yields false for every flag, whatever the preview
            // mode.
            val hasLabsPage = personList.anyPersonHasSecurityPoint("LABCPTDETAILS") ?: previewMode
            val hasAppointmentsPage =
                personList.anyPersonHasSecurityPoint("APPTDETAILS") ?: previewMode
            val hasMessagesPage = personList.anyPersonHasSecurityPoint("INBOX") ?: previewMode
            // The explanatory text and the row list appear only when at least one row applies.
            // Otherwise the heading is followed directly by the disclaimer and the turn-off line.
            if (hasLabsPage || hasAppointmentsPage || hasMessagesPage) {
                MyChartText(
                    text = context.getString(R.string.wp_onboarding_detailed_push_details_body),
                    modifier = Modifier
                        .align(Alignment.Start)
                        .padding(
                            vertical = 4.dp,
                        ),
                    fontRamp = FontRamp.Body,
                )

                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    if (hasLabsPage) {
                        // mergeDescendants makes accessibility services read the icon, title and
                        // subtext as one item. The icon has no description, so it adds nothing
                        // spoken.
                        Column(
                            modifier = Modifier.semantics(mergeDescendants = true) {},
                            horizontalAlignment = Alignment.Start,
                        ) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Image(
                                    painter = painterResource(R.drawable.wp_test_result),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .height(24.dp)
                                        .aspectRatio(1.0f),
                                )
                                MyChartText(
                                    text = context.getString(R.string.wp_onboarding_detailed_push_details_test_row_title),
                                    modifier = Modifier.padding(horizontal = 8.dp),
                                    fontRamp = FontRamp.Body,
                                )
                            }
                            val defaultSubtext =
                                context.getString(R.string.wp_onboarding_detailed_push_details_test_row_subtext)
                            // A custom string from the organization takes priority. A null
                            // context, null organization or null custom string falls back to the
                            // default subtext.
                            val customSubtext = userContext?.organization?.getCustomString(
                                context,
                                IPEOrganization.OrganizationCustomString.DETAILED_PUSH_DETAILS_TEST_RESULTS,
                            )
                            MyChartText(
                                text = customSubtext ?: defaultSubtext,
                                modifier = Modifier.padding(horizontal = 32.dp),
                                fontRamp = FontRamp.Subtle,
                            )
                        }
                    }

                    if (hasAppointmentsPage) {
                        Column(
                            modifier = Modifier.semantics(mergeDescendants = true) {},
                            horizontalAlignment = Alignment.Start,
                        ) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Image(
                                    painter = painterResource(R.drawable.wp_calendar),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .height(24.dp)
                                        .aspectRatio(1.0f),
                                )
                                MyChartText(
                                    text = context.getString(R.string.wp_onboarding_detailed_push_details_appointments_row_title),
                                    modifier = Modifier.padding(horizontal = 8.dp),
                                    fontRamp = FontRamp.Body,
                                )
                            }
                            val defaultSubtext =
                                context.getString(R.string.wp_onboarding_detailed_push_details_appointments_row_subtext)
                            // Same override rule as the test results row, using the appointments
                            // custom string key.
                            val customSubtext = userContext?.organization?.getCustomString(
                                context,
                                IPEOrganization.OrganizationCustomString.DETAILED_PUSH_DETAILS_APPOINTMENTS,
                            )
                            MyChartText(
                                text = customSubtext ?: defaultSubtext,
                                modifier = Modifier.padding(horizontal = 32.dp),
                                fontRamp = FontRamp.Subtle,
                            )
                        }
                    }

                    if (hasMessagesPage) {
                        Column(
                            modifier = Modifier.semantics(mergeDescendants = true) {},
                            horizontalAlignment = Alignment.Start,
                        ) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Image(
                                    painter = painterResource(R.drawable.wp_envelope_filled),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .height(24.dp)
                                        .aspectRatio(1.0f),
                                )
                                MyChartText(
                                    text = context.getString(R.string.wp_onboarding_detailed_push_details_messages_row_title),
                                    modifier = Modifier.padding(horizontal = 8.dp),
                                    fontRamp = FontRamp.Body,
                                )
                            }
                            val defaultSubtext =
                                context.getString(R.string.wp_onboarding_detailed_push_details_messages_row_subtext)
                            // Same override rule, using the messages custom string key.
                            val customSubtext = userContext?.organization?.getCustomString(
                                context,
                                IPEOrganization.OrganizationCustomString.DETAILED_PUSH_DETAILS_MESSAGES,
                            )
                            MyChartText(
                                text = customSubtext ?: defaultSubtext,
                                modifier = Modifier.padding(horizontal = 32.dp),
                                fontRamp = FontRamp.Subtle,
                            )
                        }

                        // The closing "and more" row sits inside the messages condition, so it
                        // appears only together with the messages row.
                        Row(
                            modifier = Modifier.semantics(mergeDescendants = true) {},
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Image(
                                painter = painterResource(R.drawable.plus_icon),
                                contentDescription = null,
                                modifier = Modifier
                                    .height(24.dp)
                                    .aspectRatio(1.0f),
                            )
                            MyChartText(
                                text = context.getString(R.string.wp_onboarding_detailed_push_details_and_more_row_title),
                                modifier = Modifier.padding(horizontal = 8.dp),
                                fontRamp = FontRamp.Body,
                            )
                        }
                    }
                }
            }

            Spacer(
                modifier = Modifier
                    .height(16.dp),
            )

            // The disclaimer follows the same rule: the organization's custom string if present,
            // otherwise the bundled default.
            val disclaimerString = userContext?.organization?.getCustomString(
                context,
                IPEOrganization.OrganizationCustomString.DETAILED_PUSH_DISCLAIMER,
            ) ?: context.getString(
                R.string.wp_onboarding_detailed_push_details_disclaimer_line,
            )
            MyChartText(
                text = disclaimerString,
                fontRamp = FontRamp.Subtle,
            )

            Spacer(
                modifier = Modifier
                    .height(16.dp),
            )

            // The turn-off explanation is built as styled segments, so the link text can use a
            // different font ramp from the rest.
            val turnOffSegments = getTurnOffSegments(context)
            MyChartText(
                segments = turnOffSegments,
                modifier = Modifier
                    .semantics {
                        // For accessibility, the spoken label replaces the segment text. It is the
                        // settings line, formatted with the brand name, joined to the link string
                        // with no separator.
                        contentDescription = context.getString(
                            R.string.wp_onboarding_detailed_push_details_notification_settings_line,
                            userContext?.organization?.myChartBrandName,
                        ) + context.getString(
                            R.string.wp_onboarding_detailed_push_details_notification_settings_ax_link,
                        )
                        // Marking the text as a button tells accessibility services that the whole
                        // line is actionable, since the click handler sits on the full text.
                        role = Role.Button
                    }
                    .clickable {
                        // Open the system notification settings for this app
                        val settingsIntent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                        startActivity(settingsIntent)
                    },
            )
        }
    }

    /**
     * Builds five segments in order: the turn-off method sentence, a space, the settings sentence
     * with the brand name, a space, and the link text. Only the last segment uses the link font
     * ramp.
     */
    private fun getTurnOffSegments(context: Context): List<MyChartTextSegment> {
        val turnOffSegments = ArrayList<MyChartTextSegment>()
        turnOffSegments.add(
            MyChartTextSegment(
                text = context.getString(R.string.wp_onboarding_detailed_push_details_turn_off_method_line),
                fontRamp = FontRamp.Subtle,
                emptyList(),
            ),
        )
        turnOffSegments.add(
            MyChartTextSegment(
                text = " ",
                fontRamp = FontRamp.Subtle,
                emptyList(),
            ),
        )
        turnOffSegments.add(
            MyChartTextSegment(
                text = context.getString(
                    R.string.wp_onboarding_detailed_push_details_notification_settings_line,
                    userContext?.organization?.myChartBrandName,
                ),
                fontRamp = FontRamp.Subtle,
                emptyList(),
            ),
        )
        turnOffSegments.add(
            MyChartTextSegment(
                text = " ",
                fontRamp = FontRamp.Subtle,
                emptyList(),
            ),
        )
        // This segment passes secondaryFontRamp by name and omits the list argument the other four
        // pass positionally.
        turnOffSegments.add(
            MyChartTextSegment(
                text = context.getString(
                    R.string.wp_onboarding_detailed_push_details_notification_settings_link,
                ),
                fontRamp = FontRamp.Link,
                secondaryFontRamp = FontRamp.Subtle,
            ),
        )
        return turnOffSegments
    }
    // endregion
    // endregion

    // region Utility Methods
    private fun List<IPEPerson>?.anyPersonHasSecurityPoint(securityPointKey: String): Boolean? {
        // A null list returns null, so callers can fall back to preview mode. An empty list
        // returns false. Otherwise the result is true if any person has the given security point.
        // For example, two persons where only the second has the key give true.
        return this?.run {
            isNotEmpty() && any {
                it.hasSecurityPoint(securityPointKey)
            }
        }
    }
    // endregion
}
