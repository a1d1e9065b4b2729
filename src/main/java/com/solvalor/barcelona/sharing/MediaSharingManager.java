package com.solvalor.barcelona.sharing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import com.google.common.base.Optional;
import com.mindsea.library.logging.Log;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.persistence.model.Content;
import com.solvalor.barcelona.persistence.model.Gallery;
import com.solvalor.barcelona.persistence.model.Story;
import com.solvalor.barcelona.persistence.model.SunshineGirl;
import com.solvalor.barcelona.propertyManager.StringRef;
import com.solvalor.barcelona.util.Util;

import java.net.URI;
import java.util.Locale;

/**
 * Entry point for every outgoing share and feedback intent. Each public method builds a plain-text
 * or mail intent and hands it to launchChooserIntent, which always wraps it in a chooser.
 */
public class MediaSharingManager {
    private static final String YOUTUBE_BASE_URL = "https://www.youtube.com/watch?v=";

    private static MediaSharingManager instance;

    /**
     * Lazily created and not synchronized, so two threads calling at once could each construct an
     * instance. The class holds no state, so a second instance changes no behaviour.
     */
    public static MediaSharingManager getInstance() {
        if (instance == null) {
            instance = new MediaSharingManager();
        }

        return instance;
    }

    /**
     * Publishes a story to the android system.
     * @param context
     *  Implementation context
     * @param story
     *  Details of the story.
     */
    public void shareStory(final Context context,
                           final Story story) {
        // Prep the story for sharing
        this.shareContent(context, story);
    }

    /**
     * Publishes a sunshine girl post to the android system.
     * @param context
     *  Implementation context
     * @param sunshinegirl
     *  Details of the sunshineGirl.
     */
    public void shareSunshineGirl(final Context context,
                                  final SunshineGirl sunshinegirl) {
        // Prep the story for sharing
        this.shareContent(context, sunshinegirl);
    }

    /**
     * Publishes the index content to the Android system.
     * @param context
     *  Implementation context
     * @param content
     *  Details of the content.
     */
    public void shareIndexContent(final Context context,
                                  final Content content) {
        // Prep the content for sharing
        this.shareContent(context, content);
    }

    /**
     * Publishes a photo gallery to the Android system.
     * @param context
     *  Implementation context
     */
    public void shareGallery(final Context context,
                             final Gallery gallery) {
        // Galleries share like any other content, using the headline as subject and the origin URL
        // as body.
        this.shareContent(context, gallery);
    }

    /**
     * Publishes an image type to the android system.
     * @param context
     *  Implementation context
     * @param imageBitmap
     *  The image to share.
     * @param content
     *  The source content object.
     */
    public void shareImage(final Context context,
                           final Optional<Bitmap> imageBitmap,
                           final Optional<? extends Content> content) {
        // Share as specified
        this.shareImageContent(context, imageBitmap, content);
    }

    /**
     * Publishes a video type to the Android system.
     * @param context
     *  Implementation context
     * @param content
     *  Details of the content.
     */
    public void shareVideo(final Context context,
                           final Optional<? extends Content> content,
                           final Optional<URI> videoUrl) {
        // Share as specified
        this.shareVideoContent(context, content, videoUrl);
    }

    /**
     * Initiates an intent for the application to be shared.
     * @param context
     *  Implementation context
     */
    public void shareApp(final Context context) {
        // Share as specified
        this.shareGooglePlayStoreLink(context);
    }

    /**
     * Initiates an intent for feedback on the application to be sent.
     * @param context
     *  Implementation context
     */
    public void shareFeedback(final Context context) {
        // Share as specified
        this.shareAppFeedback(context);
    }

    /**
     * Registers a generic content item to the system for cross application
     * discovery.
     * @param context
     *  Implementation context
     * @param content
     *  Details of the content.
     */
    public void shareContent(final Context context,
                             final Content content) {
        // Content must not be null here. Only the origin URL is optional, and when it is absent
        // the body text is an empty string rather than missing.
        final String headline = content.getHeadline();
        final Optional<URI> originURL = content.getOriginURL();
        // Share as specified
        this.performContentShare(context,
                                 headline,
                                 originURL.isPresent() ?
                                         originURL.get().toString() : "");
    }

    /**
     * Registers an image type onto the Android system.
     * @param context
     *  Implementation context
     * @param imageBitmap
     *  The image to share.
     * @param content
     *  The source content object.
     */
    private void shareImageContent(final Context context,
                                   final Optional<Bitmap> imageBitmap,
                                   final Optional<? extends Content> content) {
        // A missing content object yields an empty headline, so the subject becomes "<property
        // name>: " with nothing after the colon. The bitmap argument is never attached; only text
        // is shared.
        final String headline = content.isPresent() ? content.get().getHeadline() : "";
        String contentUri = "";
        if (content.isPresent()) {
            final Optional<URI> originURL = content.get().getOriginURL();
            if (originURL.isPresent()) {
                // The body stays empty unless both the content and its origin URL are present.
                contentUri = originURL.get().toString();
            }
        }
        // Share as specified
        this.performContentShare(context,
                                 headline,
                                 contentUri);
    }

    /**
     * Registers a video type to the system for cross application discovery.
     * @param context
     *  Implementation context
     * @param content
     *  Details of the content.
     */
    private void shareVideoContent(final Context context,
                                   final Optional<? extends Content> content,
                                   final Optional<URI> videoUrl) {
        // Share as specified
        this.performVideoShare(context,
                               content.isPresent() ? content.get().getHeadline() : "",
                               String.format((Locale) null,
                                             "%s%s",
                                             YOUTUBE_BASE_URL,
                                             videoUrl.isPresent() ?
                                                     videoUrl.get().toString() : ""));
    }

    /**
     * Registers a generic content item to the system for cross application
     * discovery.
     * @param context
     *  Implementation context
     * @param headline
     *  Headline for the content.
     * @param contentUri
     *  Unique resource identifier for the content.
     */
    private void performContentShare(final Context context,
                                     final String headline,
                                     final String contentUri) {
       // Plain-text SEND lets any text-accepting app appear in the chooser. The subject is
       // prefixed with the property name, e.g. property "X" and headline "Y" give "X: Y". The null
       // locale passed to String.format means no localization is applied.
       final Intent contentShareIntent = new Intent(Intent.ACTION_SEND);
        contentShareIntent.setType("text/plain");
        contentShareIntent.putExtra(Intent.EXTRA_SUBJECT,
                                    String.format((Locale) null,
                                                  "%s: %s",
                                                  StringRef.PROPERTY_NAME.get(),
                                                  headline));
        contentShareIntent.putExtra(Intent.EXTRA_TEXT,
                                    contentUri);

        // Start the activity chooser for the intent
        this.launchChooserIntent(context, contentShareIntent);
    }

    /**
     * Registers a video type to the system for cross application discovery.
     * @param context
     *  Implementation context
     * @param headline
     *  Headline for the video content.
     * @param videoUri
     *  Unique resource identifier for the video content
     */
    private void performVideoShare(final Context context,
                                   final String headline,
                                   final String videoUri) {
        final Intent contentShareIntent = new Intent(Intent.ACTION_SEND);
        contentShareIntent.setType("text/plain");
        contentShareIntent.putExtra(Intent.EXTRA_SUBJECT,
                                    String.format((Locale) null,
                                                  "%s: %s",
                                                  StringRef.PROPERTY_NAME.get(),
                                                  headline));
        contentShareIntent.putExtra(Intent.EXTRA_TEXT,
                                    videoUri);

        // Start the activity chooser for the intent
        this.launchChooserIntent(context, contentShareIntent);
    }

    /**
     * Report this application to a friend.
     * @param context
     *  Implementation context
     */
    private void shareGooglePlayStoreLink(final Context context) {
        // Subject and body come from format-string resources. The share_app resource receives the
        // property name, and the store-link prefix receives the package name.
        final Intent shareAppIntent = new Intent(Intent.ACTION_SEND);
        shareAppIntent.setType("text/plain");
        shareAppIntent.putExtra(Intent.EXTRA_SUBJECT,
                                String.format(context.getResources().getString(R.string.share_app),
                                              StringRef.PROPERTY_NAME.get()));
        shareAppIntent.putExtra(Intent.EXTRA_TEXT,
                                String.format(context.getResources().getString(R.string.google_play_store_link_prefix),
                                              "com.example.newsreader"));

        // Start the activity chooser for the intent
        this.launchChooserIntent(context, shareAppIntent);
    }

    /**
     * Report feedback for this platform.
     * @param context
     *  Implementation context
     */
    private void shareAppFeedback(final Context context) {
        // SENDTO with a bare "mailto:" URI limits handlers to email apps. The recipient goes in
        // EXTRA_EMAIL, which must be a String array.
        final Intent shareAppIntent = new Intent(Intent.ACTION_SENDTO);
        shareAppIntent.setData(Uri.parse("mailto:"));
        shareAppIntent.putExtra(Intent.EXTRA_EMAIL,
                                new String[]{
                                        context.getResources().getString(R.string.app_feedback_mailto)
                                });
        shareAppIntent.putExtra(Intent.EXTRA_SUBJECT,
                                String.format(context.getResources().getString(R.string.app_feedback_subject),
                                              StringRef.PROPERTY_NAME.get()));
        // The app version is placed in the body so feedback mail shows which build sent it.
        shareAppIntent.putExtra(Intent.EXTRA_TEXT,
                                String.format("App Version: %s",
                                              Util.getAppVersion()));

        // Start the activity chooser for the intent
        this.launchChooserIntent(context, shareAppIntent);
    }

    /**
     * Starts the chooser with the provided intent.
     * @param context
     *  Implementation context
     * @param shareIntent
     *  Intent to be processed.
     */
    private void launchChooserIntent(final Context context,
                                     final Intent shareIntent) {
        // Create the chooser
        Intent intentChooser = null;
        // The three-argument createChooser, which reports the chosen target through an
        // IntentSender, needs API 22. Older devices get a chooser with no destination callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {


            // Create a pending intent for our receiver so it realize when the intent is completed
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                                                                           0,
                                                                           new Intent(context,
                                                                                      ShareChooserReceiver.class),
                                                                           PendingIntent.FLAG_MUTABLE);
            // Request code 0 with an explicit receiver intent means every share reuses the same
            // PendingIntent. It must be mutable: the system adds EXTRA_CHOSEN_COMPONENT when it
            // fills in the intent, and an immutable one drops that fill-in.
            intentChooser = Intent.createChooser(shareIntent,
                                                 context.getResources().getString(R.string.sharingChooserHeader),
                                                 pendingIntent.getIntentSender());

        } else {
            // Create the chooser
            intentChooser = Intent.createChooser(shareIntent,
                                                 context.getResources().getString(R.string.sharingChooserHeader));
        }

        // Flag the chooser to be placed in a new task
        intentChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Ensure Android can process the intent
        if (intentChooser.resolveActivity(context.getPackageManager()) != null) {
            // Start the activity
            context.startActivity(intentChooser);
        } else {
            // No activity handles the chooser, so the share is dropped with only a warning and the
            // user gets no feedback.
            Log.w("Unable to resolve an Activity capable of processing our content share intent");
        }
    }
}
