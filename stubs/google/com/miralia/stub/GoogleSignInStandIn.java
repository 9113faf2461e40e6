/*
 * Answers every getCredential call the same way, ignoring the request's options, the context and
 * the cancellation signal, unlike the framework, which matches the request and shows the user a
 * chooser. The ID token carries alg none and an empty signature, while Google's tokens are signed.
 */
package com.miralia.stub;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executor;

/**
 * Stand-in for Google's sign-in service, which is not rebuilt here. As a Robolectric shadow of the
 * framework CredentialManager it answers the app's Credential Manager request the way the service
 * would: with a Google ID token credential for the one account it is set up with (an unsigned
 * token whose claims carry that email, which the stub server's user/loginGoogle reads), or, set
 * up with no account, the way the service answers when the user cancels.
 */
@Implements(value = CredentialManager.class, minSdk = 34)
public class GoogleSignInStandIn {

    /** The account on the device; null means none, and the request ends as canceled. */
    public static String account;

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
                                 Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        if (account == null) {
            executor.execute(() -> callback.onError(
                    new GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "No account chosen")));
            return;
        }
        try {
            String claims = new JSONObject().put("email", account).put("iss", "accounts.google.com").toString();
            Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
            String idToken = encoder.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                    + encoder.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".";
            GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder().setId(account).setIdToken(idToken).build();
            GetCredentialResponse response = new GetCredentialResponse(
                    new Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, credential.getData()));
            executor.execute(() -> callback.onResult(response));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
