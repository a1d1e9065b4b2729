/*
 * Runs blocks through WithAppConfig, which hands each block an AppConfig, under an application
 * that starts with no reachable server. serverUp points APIManager at the test server through a
 * system property. The tests cover four cases: a block run at once when a fetch succeeds, a block
 * held until a config is stored, a block run by the retry function returned with the result, and
 * fetches that are forced or that hit a server error.
 */
package com.solvalor.barcelona.requests;

import static com.solvalor.barcelona.TestApplication.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.solvalor.barcelona.TestApplication;
import com.solvalor.barcelona.persistence.model.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Deferred;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.Offline.class)
public class WithAppConfigTest {
    /**
     * Completes at once with the config's ad unit prefix, so the awaited result shows which config
     * the block received.
     */
    private static final AsyncFunction<AppConfig, String> PREFIX = new AsyncFunction<AppConfig, String>() {
        @Override
        public ListenableFuture<String> apply(AppConfig config) {
            return Futures.immediateFuture(config.getAdConfig().getAdUnitPrefix());
        }
    };

    private static AppConfig fetch(boolean force) throws Exception {
        // runBlocking lets Java call the suspend function by passing the coroutine's continuation
        // through the lambda.
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> APIManager.INSTANCE.fetchAppConfigIfNecessaryOrForced(force, continuation));
    }

    private static void serverUp() {
        System.setProperty(APIManager.BASE_URL_PROPERTY, TestApplication.server.getBaseUrl());
    }

    @Test
    public void blockRunsAtOnceWhenAConfigCanBeHad() throws Exception {
        serverUp();
        assertEquals("/1234/barcelona", await(WithAppConfig.runAsyncFunctionWithAppConfig(false, PREFIX)));
    }

    @Test
    public void withTheServerDownTheBlockWaitsForAStoredConfig() throws Exception {
        ListenableFuture<String> result = WithAppConfig.runAsyncFunctionWithAppConfig(false, PREFIX);
        // After pending work settles, the future is still open: with no server and no stored
        // config, the block has nothing to run on.
        TestApplication.settle();
        assertFalse(result.isDone());
        await(AppConfig.store(AppConfig.fromJSON(new ObjectMapper().readTree("{\"ads\":{\"ad_unit_prefix\":\"/9/stored\"}}"))));
        assertEquals("/9/stored", await(result));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Test
    public void retryFunctionRunsTheBlockOnceTheServerIsBack() throws Exception {
        final List<WithAppConfigRunStatus> statuses = new ArrayList<>();
        // The raw Pair and Continuation casts bridge the Kotlin generic signatures for Java. The
        // call returns after the first attempt has failed, leaving a Deferred for the block's
        // result and a function that retries.
        Pair<Deferred<String>, Function0<Unit>> pair = (Pair) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> WithAppConfig.runBlockWithAppConfig(false,
                        (config, c) -> config.getKeys().get("mparticle_key"),
                        (status, c) -> {
                            statuses.add(status);
                            return Unit.INSTANCE;
                        }, (Continuation) continuation));
        assertEquals(WithAppConfigRunStatus.FailedPendingRetry, statuses.get(statuses.size() - 1));
        serverUp();
        pair.getSecond().invoke();
        // The retry completes asynchronously, so the test polls the Deferred rather than reading
        // it at once.
        TestApplication.waitUntil(() -> pair.getFirst().isCompleted());
        assertEquals("us1-barcelona-sample-key", pair.getFirst().getCompleted());
        assertEquals(WithAppConfigRunStatus.Completed, statuses.get(statuses.size() - 1));
    }

    @Test
    public void forcedFetchReplacesTheStoredConfigAndAServerErrorFails() throws Exception {
        // With an empty stored config, a non-forced fetch returns that config as it is, without
        // the server's key, while a forced fetch replaces it.
        await(AppConfig.store(AppConfig.fromJSON(new ObjectMapper().readTree("{}"))));
        serverUp();
        assertNull(fetch(false).getKeys().get("mparticle_key"));
        assertNotNull(fetch(true).getKeys().get("mparticle_key"));
        assertNotNull(AppConfig.readCachedAppConfig().getKeys().get("mparticle_key"));

        // A path the server does not serve makes the forced fetch throw an IOException whose
        // message carries the 404 status.
        System.setProperty(APIManager.BASE_URL_PROPERTY, TestApplication.server.getBaseUrl() + "missing/");
        try {
            fetch(true);
            fail();
        } catch (java.io.IOException expected) {
            assertTrue(expected.getMessage().contains("404"));
        }
    }
}
