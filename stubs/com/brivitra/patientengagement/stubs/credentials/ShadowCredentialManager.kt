/*
 * Stand-in for the device's credential provider (a sign-in service; tests and the start command only): a Robolectric
 * shadow of androidx.credentials' CredentialManager factory, swapped in through robolectric.properties ("shadows=", with
 * androidx.credentials in "instrumentedPackages="). The CredentialManager it hands out keeps an EC key pair per passkey
 * it creates, under the request's relying party: a new passkey answers the request's challenge with its public key; a
 * sign-in signs the request's challenge (authenticator data and client data hash) with the newest passkey of that party.
 */
package com.brivitra.patientengagement.stubs.credentials

import android.app.PendingIntent
import android.content.Context
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PrepareGetCredentialResponse
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.util.Base64
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "androidx.credentials.CredentialManager\$Companion", isInAndroidSdk = false)
class ShadowCredentialManager {
    /**
     * Hands out the same Provider object whatever the context. The library's create builds a new
     * CredentialManager on each call, but here passkeys persist across callers until reset.
     */
    @Implementation
    fun create(context: Context): CredentialManager = Provider

    /** A passkey: its relying party and its key pair. */
    class Passkey(val rpId: String, val keys: KeyPair)

    object Provider : CredentialManager {
        /** the passkeys by credential id, oldest first */
        val passkeys = LinkedHashMap<String, Passkey>()

        override fun createCredentialAsync(context: Context, request: CreateCredentialRequest, cancellationSignal: CancellationSignal?,
                                           executor: Executor, callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>) {
            // Only public-key requests are handled: a password creation request fails this cast,
            // where the library accepts it.
            val options = JsonParser.parseString((request as CreatePublicKeyCredentialRequest).requestJson).asJsonObject
            val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
            val id = encode(ByteArray(16).also { SecureRandom().nextBytes(it) })
            passkeys[id] = Passkey(options["rp"].asJsonObject["id"].asString, keys)
            val response = JsonObject().apply {
                addProperty("clientDataJSON", encode(clientData("webauthn.create", options)))
                addProperty("publicKey", encode(keys.public.encoded))
                addProperty("publicKeyAlgorithm", -7)
            }
            executor.execute { callback.onResult(CreatePublicKeyCredentialResponse(credential(id, response))) }
        }

        override fun getCredentialAsync(context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?,
                                        executor: Executor, callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>) {
            // Only the first credential option is read, and it must be a public-key option,
            // whereas the library considers every option in the request. No prompt is shown, and
            // the cancellation signal is ignored.
            val options = JsonParser.parseString((request.credentialOptions[0] as GetPublicKeyCredentialOption).requestJson).asJsonObject
            val rpId = options["rpId"].asString
            val (id, passkey) = passkeys.entries.lastOrNull { it.value.rpId == rpId }
                ?: return executor.execute { callback.onError(NoCredentialException()) }
            val clientData = clientData("webauthn.get", options)
            val authenticatorData = sha256(rpId.toByteArray()) + byteArrayOf(5, 0, 0, 0, 1)
            val signature = Signature.getInstance("SHA256withECDSA").run {
                initSign(passkey.keys.private)
                update(authenticatorData)
                update(sha256(clientData))
                sign()
            }
            val response = JsonObject().apply {
                addProperty("clientDataJSON", encode(clientData))
                addProperty("authenticatorData", encode(authenticatorData))
                addProperty("signature", encode(signature))
            }
            executor.execute { callback.onResult(GetCredentialResponse(PublicKeyCredential(credential(id, response)))) }
        }

        /**
         * These calls throw UnsupportedOperationException at once instead of delivering a result
         * or error through the callback as the library does.
         */
        override fun getCredentialAsync(context: Context, pendingGetCredentialHandle: PrepareGetCredentialResponse.PendingGetCredentialHandle,
                                        cancellationSignal: CancellationSignal?, executor: Executor,
                                        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>) = unsupported()

        override fun prepareGetCredentialAsync(request: GetCredentialRequest, cancellationSignal: CancellationSignal?, executor: Executor,
                                               callback: CredentialManagerCallback<PrepareGetCredentialResponse, GetCredentialException>) = unsupported()

        override fun clearCredentialStateAsync(request: ClearCredentialStateRequest, cancellationSignal: CancellationSignal?, executor: Executor,
                                               callback: CredentialManagerCallback<Void?, ClearCredentialException>) = unsupported()

        override fun createSettingsPendingIntent(): PendingIntent = unsupported()

        private fun unsupported(): Nothing = throw UnsupportedOperationException("not offered by the stand-in")

        private fun clientData(type: String, options: JsonObject): ByteArray =
            JsonObject().apply { addProperty("type", type); addProperty("challenge", options["challenge"].asString) }.toString().toByteArray()

        private fun credential(id: String, response: JsonObject): String = JsonObject().apply {
            addProperty("id", id)
            addProperty("rawId", id)
            addProperty("type", "public-key")
            add("response", response)
        }.toString()

        private fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

        private fun encode(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    companion object {
        /** Forgets every passkey (a new device). */
        @JvmStatic
        fun reset() = Provider.passkeys.clear()
    }
}
