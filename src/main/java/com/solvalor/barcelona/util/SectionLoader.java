/*
 * Runs the request on its own daemon pool, then chains the store write and the fallback read
 * through Guava futures on the direct executor. Each follow-up therefore runs on whichever thread
 * completed the step before it. Only IOException triggers the fallback; other exceptions reach the
 * caller's future unchanged. parentTitle takes no part in loading and only shows in toString.
 */
package com.solvalor.barcelona.util;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.mindsea.library.logging.Log;
import com.solvalor.barcelona.persistence.DatabaseManager;
import com.solvalor.barcelona.persistence.model.Section;
import com.solvalor.barcelona.requests.APIManager;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import okhttp3.HttpUrl;

/**
 * Loads one section from the content API, by key (GET /sections/{key}) or else by title
 * (GET /sections?title=…), and stores it under its key in {@link #COLLECTION}. When the request
 * fails, a section asked for by key comes from the store if it was stored before.
 */
public class SectionLoader {
    public static final String COLLECTION = "sections";

    /**
     * A cached pool gives each load a thread when none is idle, so loads started together are not
     * queued behind one another.
     */
    private static final ListeningExecutorService EXECUTOR = MoreExecutors.listeningDecorator(Executors.newCachedThreadPool(
            new ThreadFactoryBuilder().setDaemon(true).setNameFormat("section-loader-%d").build()));

    private final Optional<String> databaseKey;
    private final Optional<String> title;
    private final Optional<String> parentTitle;

    public SectionLoader(Optional<String> databaseKey, Optional<String> title, Optional<String> parentTitle) {
        // With both given, the key wins for the URL and for the fallback. With only a title, a
        // failed request has no stored copy to fall back on.
        Preconditions.checkArgument(databaseKey.isPresent() || title.isPresent(), "Must provide either databaseKey or title");
        this.databaseKey = databaseKey;
        this.title = title;
        this.parentTitle = parentTitle;
    }

    public ListenableFuture<Section> loadSection() {
        final HttpUrl url = sectionUrl();
        ListenableFuture<Section> fetched = EXECUTOR.submit(new Callable<Section>() {
            @Override
            public Section call() throws IOException {
                return Section.fromJSON(APIManager.getJson(url));
            }
        });
        ListenableFuture<Section> stored = Futures.transformAsync(fetched, new AsyncFunction<Section, Section>() {
            @Override
            public ListenableFuture<Section> apply(Section section) {
                // The stored key comes from the fetched section. A section asked for by title is
                // therefore stored under its own key and can later be read back by key.
                return DatabaseManager.sharedInstance().write(COLLECTION, section.getKey(), section);
            }
        }, MoreExecutors.directExecutor());
        // Catches an IOException from the fetch or from the write's future, and logs it with this
        // loader's toString.
        return Futures.catchingAsync(stored, IOException.class, new AsyncFunction<IOException, Section>() {
            @Override
            public ListenableFuture<Section> apply(final IOException e) {
                Log.w("Unable to load section %s: %s", SectionLoader.this, e);
                if (!databaseKey.isPresent()) {
                    return Futures.immediateFailedFuture(e);
                }
                ListenableFuture<Section> storedSection = DatabaseManager.sharedInstance().read(COLLECTION, databaseKey.get());
                return Futures.transformAsync(storedSection, new AsyncFunction<Section, Section>() {
                    @Override
                    public ListenableFuture<Section> apply(Section section) {
                        // If nothing is stored under the key, the fallback ends with the original
                        // request error instead of a null section.
                        return section != null ? Futures.immediateFuture(section) : Futures.<Section>immediateFailedFuture(e);
                    }
                }, MoreExecutors.directExecutor());
            }
        }, MoreExecutors.directExecutor());
    }

    private HttpUrl sectionUrl() {
        // By key the path is sections/{key}. Otherwise the title goes in the query, e.g. title
        // "Sport" gives sections?title=Sport, which the builder encodes. title.get() cannot fail
        // because the constructor demands a key or a title.
        HttpUrl.Builder builder = APIManager.baseUrl().newBuilder().addPathSegment("sections");
        if (databaseKey.isPresent()) {
            return builder.addPathSegment(databaseKey.get()).build();
        }
        return builder.addQueryParameter("title", title.get()).build();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("databaseKey", databaseKey)
                .add("title", title)
                .add("parentTitle", parentTitle)
                .toString();
    }
}
