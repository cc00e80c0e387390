/*
 * Builds the web-service calls that fetch a login token or a MyChart URL for a signed-in user, and
 * runs them as suspend functions. The two create methods copy the caller's query parameters and
 * add the view version, an optional theme and the language. Each then picks a primary, secondary
 * or user-context endpoint on the shared generated API. The async wrappers switch to the IO
 * dispatcher, set a 3000 timeout and suspend until the service's complete or error listener fires.
 * Errors come back as null rather than as exceptions.
 */
package com.brivitra.patientengagement.core.mychartweb

import com.brivitra.patientengagement.core.component.util.getAuthenticationComponentAPI
import com.brivitra.patientengagement.core.model.PEOrganizationInfo
import com.brivitra.patientengagement.core.session.PEThemeProvider
import com.brivitra.patientengagement.core.webservice.IWebService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal object WebSessionWebServiceAPI {
    /**
     * Created once, when the object is first used; every request in this object goes through this
     * one instance.
     */
    private val generatedApi: IWebSessionWebServiceAPI = GeneratedWebSessionWebServiceAPI.create()

    /**
     * Each case carries the raw value that is passed to the generated API as the access type.
     */
    private enum class LoginTokenAccessType(val rawValue: String) {
        Standard("7"),
        FullSite("4"),
        MobileJump("2")
    }

    @JvmStatic
    fun createWebService(
        args: MyChartWebArgs,
        peOrganization: PEOrganizationInfo?,
        useH2GMYChartFullSiteAccessToken: Boolean,
        usePinchToZoomTokenType: Boolean
    ): IWebService<LoginTokenInfo>? {
        // A missing user ends the call with null before any parameters are built, so callers must
        // handle null.
        args.getUserContext().user ?: return null
        // The copy lets parameters be added without touching the list held by args; a null list
        // starts as empty.
        val queryParams = args.getQueryParameters().orEmpty().toMutableList()
        queryParams.add(Parameter("GenericMOViewVersion", "11.5.2"))

        // Sets the theme name if we know the name of the theme.
        PEThemeProvider.getCurrentTheme()?.currentThemeName()?.takeIf { themeName ->
            !themeName.isNullOrEmpty() && !themeName.equals("default", true)
        }?.let { themeName ->
            queryParams.add(Parameter("theme", themeName))
        }

        // Adds the SAML token to the request when one is available.
        getAuthenticationComponentAPI()?.let { authApi ->
            authApi.samlToken?.let { samlToken ->
                queryParams.add(Parameter("samltoken", samlToken))
            }
        }
        // The language is always added, as an empty string when the user has no locale string.
        queryParams.add(Parameter("lang", args.getUserContext().user?.commandLocaleString.orEmpty()))

        // The full-site flag wins over the pinch-to-zoom flag: with both true the type is
        // FullSite, and with both false it is MobileJump.
        val loginTokenAccessType = when {
            useH2GMYChartFullSiteAccessToken -> LoginTokenAccessType.FullSite
            usePinchToZoomTokenType -> LoginTokenAccessType.Standard
            else -> LoginTokenAccessType.MobileJump
        }

        // With no organization, the website name and organization ID are empty strings and both
        // flags are false.
        val websiteName = args.getUserContext().organization?.websiteName.orEmpty()
        val isExternal = peOrganization?.isExternal ?: false
        val orgId = peOrganization?.organizationID.orEmpty()
        val isHSP = peOrganization?.isHSP() ?: false

        // A primary context takes precedence over a secondary one, and the user context is the
        // fallback; all three calls get the same remaining arguments.
        val webService: IWebService<LoginTokenInfo> = when {
            args.getPrimaryContext() != null -> {
                generatedApi.getLoginTokenForPrimaryContext(args.getPrimaryContext(), args.getDestination(), queryParams, loginTokenAccessType.rawValue, websiteName, isExternal, orgId, isHSP)
            }
            args.getSecondaryContext() != null -> {
                generatedApi.getLoginTokenForSecondaryContext(args.getSecondaryContext(), args.getDestination(), queryParams, loginTokenAccessType.rawValue, websiteName, isExternal, orgId, isHSP)
            }
            else -> {
                generatedApi.getLoginTokenForUserContext(args.getUserContext(), args.getDestination(), queryParams, loginTokenAccessType.rawValue, websiteName, isExternal, orgId, isHSP)
            }
        }

        // Set on every login-token service before it is returned, so direct callers of
        // createWebService get it as well.
        webService.setFindSamlTokenIfExists(true)
        return webService
    }

    @JvmStatic
    suspend fun getLoginTokenAsync(
        args: MyChartWebArgs,
        peOrganization: PEOrganizationInfo? = null,
        useH2GMYChartFullSiteAccessToken: Boolean = false,
        usePinchToZoomTokenType: Boolean = false
    ): LoginTokenInfo? {
        // Both the service creation and the wait for its result happen off the caller's thread.
        return withContext(Dispatchers.IO) {
            // A null service, meaning no user, returns null without any request being made.
            val webService = createWebService(args, peOrganization, useH2GMYChartFullSiteAccessToken, usePinchToZoomTokenType)
                ?: return@withContext null

            webService.setTimeout(3000)

            // suspendCoroutine allows only one resume, so the complete and error listeners must
            // not both fire for one run. Any error resumes with null.
            suspendCoroutine<LoginTokenInfo?> { continuation ->
                webService.setOnCompleteListener { result -> continuation.resume(result) }
                    .setOnErrorListener { continuation.resume(null) }.run()
            }
        }
    }

    @JvmStatic
    fun createMyChartUrlWebService(args: MyChartWebArgs): IWebService<String>? {
        // Same user precondition as createWebService, but this request adds no SAML token and no
        // organization fields.
        args.getUserContext().user ?: return null

        val queryParams = args.getQueryParameters().orEmpty().toMutableList()
        queryParams.add(Parameter("GenericMOViewVersion", "11.5.2"))

        // Sets the theme name if we know the name of the theme.
        PEThemeProvider.getCurrentTheme()?.currentThemeName()?.takeIf {
            // A theme named "Default" in any letter case is skipped, as is an empty name.
            it.isNotEmpty() && !it.equals("default", true)
        }?.let { themeName ->
            queryParams.add(Parameter("theme", themeName))
        }

        queryParams.add(Parameter("lang", args.getUserContext().user?.commandLocaleString.orEmpty()))

        // URL requests always use MobileJump, whatever the caller needs.
        val loginTokenAccessType = LoginTokenAccessType.MobileJump
        val websiteName = args.getUserContext().organization?.websiteName.orEmpty()

        // The web-session flag picks between two endpoint families, and each family keeps the
        // primary, then secondary, then user context order.
        return if (WebSessionManager.isWebSessionEnabled()) {
            when {
                args.getPrimaryContext() != null -> {
                    generatedApi.requestWebSessionUrlForPrimaryContext(args.getPrimaryContext(), args.getDestination(), websiteName, loginTokenAccessType.rawValue, queryParams)
                }
                args.getSecondaryContext() != null -> {
                    generatedApi.requestWebSessionUrlForSecondaryContext(args.getSecondaryContext(), args.getDestination(), websiteName, loginTokenAccessType.rawValue, queryParams)
                }
                else -> {
                    generatedApi.requestWebSessionUrlForUserContext(args.getUserContext(), args.getDestination(), websiteName, loginTokenAccessType.rawValue, queryParams)
                }
            }
        } else {
            when {
                args.getPrimaryContext() != null -> {
                    generatedApi.requestMyChartUrlForPrimaryContext(args.getPrimaryContext(), args.getDestination(), websiteName, loginTokenAccessType.rawValue, queryParams)
                }
                args.getSecondaryContext() != null -> {
                    generatedApi.requestMyChartUrlForSecondaryContext(args.getSecondaryContext(), args.getDestination(), websiteName, loginTokenAccessType.rawValue, queryParams)
                }
                else -> {
                    generatedApi.requestMyChartUrlForUserContext(args.getUserContext(), args.getDestination(), websiteName, loginTokenAccessType.rawValue, queryParams)
                }
            }
        }
    }

    @JvmStatic
    suspend fun requestMyChartUrlAsync(
        args: MyChartWebArgs
    ): String? {
        return withContext(Dispatchers.IO) {
            // Returns null with no request when the user context has no user.
            val webService = createMyChartUrlWebService(args) ?: return@withContext null

            webService.setTimeout(3000)

            // The error listener resumes with null, so a timeout or failure looks the same to the
            // caller as having no URL.
            suspendCoroutine<String?> { continuation ->
                webService.setOnCompleteListener { result -> continuation.resume(result) }
                    .setOnErrorListener { continuation.resume(null) }.run()
            }
        }
    }
}
