/*
 * Describes where a story page gets its story and carries that choice through an intent as a
 * Serializable. The one concrete source here waits until an AppConfig is stored, fetches the story
 * JSON on its own thread pool, parses it into one of three story types, writes it to the database
 * under a collection and key chosen by the RemoteStory's key type, and returns it as a
 * LoadedStory. On request, any failure along that path is replaced by reading the copy stored
 * under the same collection and key.
 */
package com.solvalor.barcelona.activities;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.mindsea.library.logging.Log;
import com.solvalor.barcelona.persistence.DatabaseManager;
import com.solvalor.barcelona.persistence.StoryDetailContent;
import com.solvalor.barcelona.persistence.model.AppConfig;
import com.solvalor.barcelona.persistence.model.Content;
import com.solvalor.barcelona.persistence.model.Pointer;
import com.solvalor.barcelona.persistence.model.Story;
import com.solvalor.barcelona.persistence.model.SunshineGirl;
import com.solvalor.barcelona.requests.APIManager;
import com.solvalor.barcelona.requests.WithAppConfig;

import java.io.Serializable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import okhttp3.HttpUrl;

/**
 * Where the story page gets its story from; travels in the page's intent.
 */
public abstract class StoryContentSource implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Loads the story. With loadFromPointerWhenError set, a failed load falls back to the copy that
     * an earlier load stored.
     */
    public abstract ListenableFuture<LoadedStory> loadStory(boolean loadFromPointerWhenError);

    /** A loaded story and the key and collection it is stored under. */
    public static class LoadedStory {
        private final StoryDetailContent story;
        private final String storyContentKey;
        private final String databaseCollection;

        public LoadedStory(final StoryDetailContent story, final String storyContentKey, final String databaseCollection) {
            // Every field must be non-null; checkNotNull throws a NullPointerException at
            // construction otherwise.
            this.story = Preconditions.checkNotNull(story);
            this.storyContentKey = Preconditions.checkNotNull(storyContentKey);
            this.databaseCollection = Preconditions.checkNotNull(databaseCollection);
        }

        public StoryDetailContent getStory() {
            return story;
        }

        public String getStoryContentKey() {
            return storyContentKey;
        }

        public String getDatabaseCollection() {
            return databaseCollection;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("storyContentKey", storyContentKey)
                    .add("databaseCollection", databaseCollection).add("story", story).toString();
        }
    }

    /**
     * A story fetched from the content API: GET /stories/{id} or GET /stories?url=…, stored in
     * "single_stories" by id or in "deeplink_single_stories" by URL.
     */
    public static class RemoteStoryContentSource extends StoryContentSource {
        private static final long serialVersionUID = 1L;

        public static final String COLLECTION_BY_ID = "single_stories";
        public static final String COLLECTION_BY_URL = "deeplink_single_stories";

        /**
         * One pool shared by every instance; being static it is not serialized with the source.
         * Its daemon threads, named story-fetch-0, story-fetch-1 and so on, do not keep the
         * process alive.
         */
        private static final Executor FETCH_EXECUTOR = Executors.newCachedThreadPool(
                new ThreadFactoryBuilder().setNameFormat("story-fetch-%d").setDaemon(true).build());

        /**
         * The only instance state, so it is all that travels in an intent.
         */
        private final RemoteStory remoteStory;

        public RemoteStoryContentSource(final RemoteStory remoteStory) {
            this.remoteStory = Preconditions.checkNotNull(remoteStory);
        }

        public boolean isPushNotification() {
            return remoteStory.isPushNotification();
        }

        @Override
        public ListenableFuture<LoadedStory> loadStory(final boolean loadFromPointerWhenError) {
            // The block only makes sure an AppConfig is stored: a block that fails waits for the
            // next AppConfig, so the story is fetched after it, where a failure fails the load.
            final ListenableFuture<AppConfig> appConfig = WithAppConfig.<AppConfig>runAsyncFunctionWithAppConfig(false, Futures::immediateFuture);
            // Runs fetchAndStore on FETCH_EXECUTOR once the AppConfig future completes; an
            // exception thrown by fetchAndStore fails this future.
            final ListenableFuture<LoadedStory> fetched = Futures.transformAsync(appConfig, config -> fetchAndStore(), FETCH_EXECUTOR);
            if (!loadFromPointerWhenError) {
                return fetched;
            }
            // Catches any Throwable, so network, parse and write failures alike fall back to the
            // stored copy; if that read fails too, the returned future fails with it.
            return Futures.catchingAsync(fetched, Throwable.class, throwable -> {
                Log.w("Fetching %s failed (%s), reading the stored copy", remoteStory, throwable);
                // Reads the same collection and key that fetchAndStore writes, so an id key of 123
                // is read as key 123 in single_stories.
                return Futures.transform(DatabaseManager.sharedInstance().<Content>readOrFail(getCollection(), remoteStory.getKey()),
                        content -> new LoadedStory((StoryDetailContent) content, remoteStory.getKey(), getCollection()),
                        MoreExecutors.directExecutor());
            }, MoreExecutors.directExecutor());
        }

        private ListenableFuture<LoadedStory> fetchAndStore() throws Exception {
            // getJson is called directly, so the fetch thread waits here for the response before
            // parsing.
            final StoryDetailContent story = parse(APIManager.getJson(getUrl()));
            // The load completes only after the write does, and a failed write fails it; the
            // LoadedStory holds the parsed story, not what the write returns.
            return Futures.transform(DatabaseManager.sharedInstance().write(getCollection(), remoteStory.getKey(), story.getContent()),
                    content -> new LoadedStory(story, remoteStory.getKey(), getCollection()),
                    MoreExecutors.directExecutor());
        }

        private HttpUrl getUrl() {
            final HttpUrl.Builder url = APIManager.baseUrl().newBuilder().addPathSegment("stories");
            if (remoteStory.getKeyType() == RemoteStory.RemoteStoryKeyType.ID) {
                // An id becomes a path segment, stories/{id}.
                return url.addPathSegment(remoteStory.getKey()).build();
            }
            // A URL key goes into the url query parameter, which HttpUrl percent-encodes.
            return url.addQueryParameter("url", remoteStory.getKey()).build();
        }

        private String getCollection() {
            // Because the collection follows the key type, a story opened once by id and once by
            // URL is stored twice, once in each collection.
            return remoteStory.getKeyType() == RemoteStory.RemoteStoryKeyType.ID ? COLLECTION_BY_ID : COLLECTION_BY_URL;
        }

        private static StoryDetailContent parse(final JsonNode node) {
            // Checked in this order, and the first type that can parse the node wins; anything
            // else fails the load with the node's type field in the message.
            if (Story.canParse(node)) {
                return Story.FROM_JSON_FACTORY.createFromJSON(node);
            }
            if (Pointer.canParse(node)) {
                return Pointer.FROM_JSON_FACTORY.createFromJSON(node);
            }
            if (SunshineGirl.canParse(node)) {
                return SunshineGirl.FROM_JSON_FACTORY.createFromJSON(node);
            }
            throw new IllegalArgumentException("Not a story page's content: type " + node.path("type"));
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("remoteStory", remoteStory).toString();
        }
    }
}
