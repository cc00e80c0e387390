package com.brivitra.patientengagement.authentication.login.models

import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry

/** A login request answered with a passkey assertion instead of a username and secret. */
class PasskeyLoginRequest(
    phonebookEntry: IPEPhonebookEntry,
    val credential: PasskeyCredential,
    val sessionAffinityCookie: String?
) : IAuthenticationComponentAPI.LoginRequest(phonebookEntry, IAuthenticationComponentAPI.LoginRequest.AuthType.PASSKEY)
