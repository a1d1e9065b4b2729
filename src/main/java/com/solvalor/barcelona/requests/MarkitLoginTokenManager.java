package com.solvalor.barcelona.requests;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.solvalor.barcelona.user.UserManager;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Gets the token that F2 finance apps (Markit) need for the signed-in user: POST /markit/token on
 * the content API with the user's access token as bearer token, answered with {"token": "…"}.
 */
public class MarkitLoginTokenManager {
    private static final MarkitLoginTokenManager DEFAULT_MANAGER = new MarkitLoginTokenManager();

    /**
     * Daemon threads do not keep the process alive. The cached pool adds a thread for each call
     * that runs at the same time as others.
     */
    private static final ListeningExecutorService EXECUTOR = MoreExecutors.listeningDecorator(Executors.newCachedThreadPool(
            new ThreadFactoryBuilder().setDaemon(true).setNameFormat("markit-token-%d").build()));

    public static MarkitLoginTokenManager getDefaultManager() {
        return DEFAULT_MANAGER;
    }

    /**
     * The token, or null when the answer holds none.
     *
     * @throws ExecutionException when no user is signed in, so there is no access token to send.
     */
    public ListenableFuture<String> getMarkitTokenForCurrentUser() throws ExecutionException {
        UserManager userManager = UserManager.Companion.getSharedInstance();
        // No UserManager is treated the same as being signed out.
        final Optional<String> accessToken = userManager != null ? userManager.getAccessToken() : Optional.<String>absent();
        if (!accessToken.isPresent()) {
            // This is thrown at once by this method, not through the returned future.
            throw new ExecutionException("No signed-in user's access token", new IllegalStateException("Not signed in"));
        }
        return EXECUTOR.submit(new Callable<String>() {
            @Override
            public String call() throws IOException {
                Request request = new Request.Builder()
                        .url(APIManager.baseUrl().newBuilder().addPathSegment("markit").addPathSegment("token").build())
                        .header("Authorization", "Bearer " + accessToken.get())
                        .post(RequestBody.create(null, new byte[0]))
                        .build();
                JsonNode answer = APIManager.fetchJson(request);
                // A missing or non-text token completes the future with null, not with an
                // exception.
                return answer.path("token").isTextual() ? answer.path("token").asText() : null;
            }
        });
    }
}
