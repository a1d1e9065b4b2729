package com.solvalor.barcelona.layout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.view.GestureDetectorCompat;
import androidx.percentlayout.widget.PercentFrameLayout;
import androidx.percentlayout.widget.PercentLayoutHelper;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.google.android.youtube.player.YouTubePlayerView;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mindsea.library.logging.Log;
import com.solvalor.barcelona.BarcelonaApplication;
import com.solvalor.barcelona.PreferencesKeys;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.activities.StoryDetailActivity;
import com.solvalor.barcelona.persistence.model.AppConfig;
import com.solvalor.barcelona.persistence.model.VideoContentElement;

import java.util.Locale;

/**
 * This class places a YouTube player fragment in a wrapper over a target view and tracks full
 * screen and device orientation for it. It closes the player on an upward swipe or when the video
 * ends, and shows a one-time hint tooltip.
 */
public class StickyViewHelper {

    private static final String YOUTUBE_STICKY_VIEW = StoryDetailActivity.class.getName() + ".youtubeStickyView";
    private static final int YOUTUBE_STICKY_VIEW_ID = 999999;

    private static final int LANDSCAPE_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    private static final int PORTRAIT_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;

    private FrameLayout fullscreenVideoView; // The Element used to cover the view during full-screen on YouTube Videos.

    private ViewGroup stickyViewContainer = null;
    private View stickyView = null;
    private boolean stickyViewEnabled = false;
    private Activity activity;
    private ViewGroup targetView;
    private YouTubePlayer stickyYoutubePlayer = null;
    private YouTubePlayerFragment youTubePlayerFragment = null;

    private GestureDetectorCompat mDetector;
    private OrientationEventListener orientationEventListener = null;

    private boolean exitingStickyView = false;
    private boolean stickyPlayerIsInFullScreen = false;

    // 0 = portrait, 1 = landscape
    private int currentOrientation = 0;
    private int newOrientation = 0;


    // Interface implemented by the host that provides the sticky view helper and its dimensions

    public interface StickyViewHelperCoordinator {
        StickyViewHelper getStickyViewHelper();

        StickyViewDimensions calculateDimensionsForStickyView();

    }

    /**
     * An inner class that is used for storing width and height information that is
     * then passed around when we use sticky videos
     */
    public class StickyViewDimensions {
        private int stickyWidth = 0;
        private int stickyHeight = 0;
        /**
         * A ratio of 1.78 is close to 16:9, which is about 1.7778.
         */
        private float stickyAspectRatio = 1.7799988F;       // roughly 16:9 by default
        private float stickyThumbnailWidth = 1.0f;  //100%  default
        private float stickyThumbnailHeight = -1.0f;     // -1 leaves the height to the aspect ratio

        /**
         * Width and height are pixel sizes for the PercentFrameLayout. The thumbnail values are
         * percent-layout fractions, where 1.0 is full width.
         */
        public StickyViewDimensions(int stickyWidth, int stickyHeight, float stickyAspectRatio, float stickyThumbnailWidth, float stickyThumbnailHeight) {
            this.stickyWidth = stickyWidth;
            this.stickyHeight = stickyHeight;
            this.stickyAspectRatio = stickyAspectRatio;
            this.stickyThumbnailWidth = stickyThumbnailWidth;
            this.stickyThumbnailHeight = stickyThumbnailHeight;
        }
    }

    private StickyViewDimensions stickyViewDimensions;


    /**
     * Creates a new helper for the specified activity
     *
     * @param activity the activity hosting the sticky view
     */
    public StickyViewHelper(Activity activity) {
        setActivity(activity);
    }

    private void setActivity(Activity activity) {
        this.activity = activity;
        // The cover view is looked up once, when the activity is set. If the layout has no such
        // view, covering and uncovering do nothing.
        this.fullscreenVideoView = this.activity.findViewById(R.id.activity_story_fullscreen_video_view);
    }

    private void resetHelper() {
        stickyViewContainer = null;
        stickyView = null;
        stickyViewEnabled = false;
        stickyYoutubePlayer = null;
        youTubePlayerFragment = null;

        // The listener is disabled and dropped only when it can detect orientation; otherwise the
        // same instance stays and is reused by stickYoutubeView.
        if (orientationEventListener.canDetectOrientation()) {
            orientationEventListener.disable();
            orientationEventListener = null;
        }

        exitingStickyView = false;
        stickyPlayerIsInFullScreen = false;
        currentOrientation = 0;
        newOrientation = 0;

        mDetector = null;

        stickyViewDimensions = null;

    }

    public void addStickyView(final VideoContentElement video, ViewGroup targetView, StickyViewHelperCoordinator stickyViewHelperCoordinator) {

        if (activity == null) {
            return;
        }

        this.targetView = targetView;

        // While a sticky player already exists, a new video replaces the cued one in the same
        // player instead of creating a second fragment and wrapper.
        if (stickyViewEnabled && stickyYoutubePlayer != null) {
            queueStickyVideo(video);
            return;
        }

        stickyViewDimensions = stickyViewHelperCoordinator.calculateDimensionsForStickyView();

        // Create a player fragment for the sticky view
        youTubePlayerFragment = new YouTubePlayerFragment();

        // Without the key in the cached config, nothing is added to the screen. The fragment
        // created above is then left unattached.
        AppConfig config = AppConfig.readCachedAppConfig();
        if (!config.getKeys().containsKey("youtube-api-key")) {
            return;
        }

        youTubePlayerFragment.initialize(config.getKeys().get("youtube-api-key"), new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {

                stickyYoutubePlayer = youTubePlayer;

                youTubePlayer.setFullscreenControlFlags(YouTubePlayer.FULLSCREEN_FLAG_CONTROL_SYSTEM_UI);

                youTubePlayer.setPlayerStateChangeListener(new stickyPlayerStateChangeListener());
                youTubePlayer.setPlaybackEventListener(new stickyPlaybackEventListener());

                youTubePlayer.setOnFullscreenListener(new stickyFullScreenListener());

                queueStickyVideo(video);
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
                Log.d(String.format((Locale) null, "Unable to Load Youtube services"));

            }
        });

        // Target the view that the we want to wrap the fragment in.
        RelativeLayout stickyViewWrapper = new RelativeLayout(activity) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent mev) {
                mDetector.onTouchEvent(mev);
                return super.onInterceptTouchEvent(mev);
            }

            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                return super.dispatchTouchEvent(ev);
            }
        };

        stickyViewWrapper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Inflate the target view.
        LinearLayout stickyViewInflatedLayout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.cell_story_sticky_featured_youtube_video, targetView, false);

        // The percent layout allows the fragment to be constrained to an aspect ratio
        PercentFrameLayout percentFrameLayout = new PercentFrameLayout(activity);

        // Give the new container a custom id. We will need to pass this to the youtube fragment manager.
        percentFrameLayout.setId(YOUTUBE_STICKY_VIEW_ID);

        // Size the new view with the sticky view dimensions.
        percentFrameLayout.setLayoutParams(new ViewGroup.LayoutParams(stickyViewDimensions.stickyWidth, stickyViewDimensions.stickyHeight));
        // Insert as the first child of the inflated layout
        stickyViewInflatedLayout.addView(percentFrameLayout, 0);

        stickyViewWrapper.addView(stickyViewInflatedLayout);

        // Add the Youtube fragment inside the percent frame layout.
        activity.getFragmentManager().beginTransaction().add(percentFrameLayout.getId(), youTubePlayerFragment, YOUTUBE_STICKY_VIEW).commit();

        // The wrapper is placed in the target's parent, which must be a RelativeLayout, and is
        // then translated over the target's position. With no parent, the fragment transaction is
        // committed but never attached to a view.
        RelativeLayout parentRelativeLayout = ((RelativeLayout) targetView.getParent());
        if (parentRelativeLayout == null) {
            return;
        }

        // Add the wrapper-view to the container.
        parentRelativeLayout.addView(stickyViewWrapper);

        // Execute pending transactions will commit the youtube view into our subview
        activity.getFragmentManager().executePendingTransactions();

        //show  hide Sticky tool tip
        showHideStickyToolTip(stickyViewWrapper);

        // Position the wrapper over the target view.
        stickyViewWrapper.setTranslationY(targetView.getY());
        stickyViewWrapper.setTranslationX(targetView.getX());


        YouTubePlayerView youTubePlayerView = (YouTubePlayerView) this.youTubePlayerFragment.getView();
        if (youTubePlayerView == null) {
            return;
        }


        /* Constrain the player view using the percent layout helper */
        PercentFrameLayout.LayoutParams youtubeViewParams = (PercentFrameLayout.LayoutParams) youTubePlayerView.getLayoutParams();
        PercentLayoutHelper.PercentLayoutInfo percentLayoutInfo = youtubeViewParams.getPercentLayoutInfo();

        // The width and height are fractions of the PercentFrameLayout; a height of -1 leaves the
        // height to the aspect ratio.
        percentLayoutInfo.widthPercent = stickyViewDimensions.stickyThumbnailWidth;
        percentLayoutInfo.heightPercent = stickyViewDimensions.stickyThumbnailHeight;
        percentLayoutInfo.aspectRatio = stickyViewDimensions.stickyAspectRatio;

        //then add back
        youTubePlayerView.setLayoutParams(youtubeViewParams);
        youTubePlayerView.requestLayout();


        // Instantiate a new gesture detector used to detect swipes on the sticky view.
        // Only an upward swipe closes the sticky view.
        mDetector = new GestureDetectorCompat(activity, new MyGestureListener());

        stickYoutubeView(stickyViewWrapper, percentFrameLayout);
    }


    private final class stickyPlaybackEventListener implements YouTubePlayer.PlaylistEventListener, YouTubePlayer.PlaybackEventListener {

        @Override
        public void onPlaying() {
        }

        @Override
        public void onPaused() {
        }

        @Override
        public void onStopped() {
            //if end video unstick it
            if (stickyYoutubePlayer.getCurrentTimeMillis() > stickyYoutubePlayer.getDurationMillis() - 1000 && stickyYoutubePlayer.getCurrentTimeMillis() > 1000) {
                unStickYoutubeView();
            }
        }

        @Override
        public void onBuffering(boolean b) {
        }

        @Override
        public void onSeekTo(int i) {
        }

        @Override
        public void onPrevious() {
        }

        @Override
        public void onNext() {
        }

        @Override
        public void onPlaylistEnded() {
        }
    }


    private final class stickyPlayerStateChangeListener implements YouTubePlayer.PlayerStateChangeListener {

        @Override
        public void onLoading() {

        }

        @Override
        public void onLoaded(String s) {

            // Cued videos are only loaded, so playback starts here once loading finishes, giving
            // autoplay.
            stickyYoutubePlayer.play();
        }

        @Override
        public void onAdStarted() {

        }

        @Override
        public void onVideoStarted() {

        }

        @Override
        public void onVideoEnded() {             //if end video unstick it
            unStickYoutubeView();
        }

        @Override
        public void onError(YouTubePlayer.ErrorReason errorReason) {

        }
    }

    private void queueStickyVideo(final VideoContentElement video) {

            /*
             * Now that we have our YoutubePlayer initialized we need to lookup the the youtubeVideoId from the
             * youtubeVideoUrl and pass that on so we can pre-load the video for playing when ready
             */
        ListenableFuture<Optional<String>> youtubeVideoIdFuture = video.getYoutubeVideoId();

        /* Define how to handle successful or unsuccessful calls */
        FutureCallback<Optional<String>> callback = new FutureCallback<Optional<String>>() {
            @Override
            public void onSuccess(Optional<String> result) {
                String youtubeVideoId = result.or("");

                // An absent or empty id leaves whatever video was cued before.
                if (!youtubeVideoId.equals("")) {
                    stickyYoutubePlayer.cueVideo(youtubeVideoId);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.d(String.format((Locale) null, "Unable to fetch a valid youTubeVideoId for videoContentElement: %s", video));
            }
        };

        /* Connect the future and callback */
        Futures.addCallback(youtubeVideoIdFuture, callback);
    }


    /**
     * The container and player view are cached for unsticking, and the wrapper is raised above its
     * siblings. The orientation listener is created once and reused while it is not cleared.
     */
    private void stickYoutubeView(ViewGroup stickyViewContainer, View stickyView) {

        // Cache the view that will hold our sticky container
        this.stickyView = stickyView;
        this.stickyViewContainer = stickyViewContainer;

        // Bring the container to the top
        stickyViewContainer.bringToFront();

        // Set stickyViewEnabled to true
        stickyViewEnabled = true;

        // Start listening for orientation changes.
        if (orientationEventListener == null) {
            /*
             * We need to track device orientation changing without having NoSensor portrait mode.
             * To accomplish this we create a new OrientationEventListener that listens for orientation
             * changes and then sets the screen orientation to either landscape or portrait.
             */
            orientationEventListener = new OrientationEventListener(activity) {
                @Override
                public void onOrientationChanged(int orientation) {
                    // Once the activity finishes, the sensor is released here, since a sticky
                    // view still shown then never reaches resetHelper.
                    if (activity.isFinishing()) {
                        disable();
                        return;
                    }
                    // Values of 0 or below are ignored and keep the previous orientation. This
                    // includes the negative value the listener reports when the device lies flat.
                    // From 1 to 30 and above 330 counts as portrait (0); 31 to 330 counts as
                    // landscape (1). For example, 90 or 270 gives landscape and 345 gives
                    // portrait.
                    if (orientation > 0) {
                        if (orientation <= 30) {
                            newOrientation = 0;
                        } else if (orientation <= 180) {
                            newOrientation = 1;
                        } else if (orientation <= 330) {
                            newOrientation = 1;
                        } else {
                            newOrientation = 0;
                        }
                    }

                    // Only a change between the two buckets reaches onOrientationChange, so small
                    // tilts inside one range cause no repeated orientation requests.
                    if (currentOrientation != newOrientation) {
                        currentOrientation = newOrientation;
                        onOrientationChange(currentOrientation);
                    }
                }
            };

        }

        if (orientationEventListener.canDetectOrientation()) {
            orientationEventListener.enable();
        }
    }

    private void onOrientationChange(int orientation) {
        if (activity == null) {
            return;
        }

        FirebaseCrashlytics.getInstance().log("Crashlytics.log onOrientationChange  " + this.getClass().getName() + " Orientation :" + orientation);
        switch (orientation) {
            case 1:      //landscape

                // When the device turns landscape and the player is not yet full screen, it is put
                // into full screen, and the full screen listener then requests landscape. If it is
                // already full screen, landscape is requested directly.
                if (stickyViewEnabled && stickyYoutubePlayer != null) {
                    try {
                        if (!stickyPlayerIsInFullScreen) {
                            stickyYoutubePlayer.setFullscreen(true);
                        } else{
                            activity.setRequestedOrientation(LANDSCAPE_ORIENTATION);
                        }
                    } catch (Exception exception) {
                        Log.d("Sticky video error while trying to change orientation msg:" + exception.getMessage());
                    }

                }
                break;
            case 0:      //portrait
                // Portrait is requested even when no sticky view is active.
                activity.setRequestedOrientation(PORTRAIT_ORIENTATION);  //portrait
                break;
            default:
                break;
        }

    }

    /**
     * Uses the fullscreenVideoView to cover the screen while the YouTube player is in full screen.
     *
     * @see: unCoverViewInFullScreen
     */
    private void coverViewInFullScreen() {
        if (this.fullscreenVideoView != null) {
            this.fullscreenVideoView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * INVISIBLE, not GONE, is used so the cover keeps its place in the layout.
     */
    private void unCoverViewInFullScreen() {
        if (this.fullscreenVideoView != null) {
            this.fullscreenVideoView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Swipe to close the Sticky YouTube container.
     */
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            /*
             * Define the slope that we wish to allow a swipe from for our sticky element.
             */
            StickyViewHelper.SlopeDirection orientation = this.getSlope(e1.getX(), e1.getY(), e2.getX(), e2.getY());

            /*
             * Given the translation that the user has done determine if the swipe was valid or not.
             */
            switch (orientation) {
                case TOP:
                    if (stickyViewEnabled && stickyViewContainer != null) {
                        unStickYoutubeView();
                    }
                    return true;
                case LEFT:
                case RIGHT:
                case DOWN:
                case UNKNOWN:
                    break;
            }

            return true;
        }


        private SlopeDirection getSlope(float x1, float y1, float x2, float y2) {
            Double angle = Math.toDegrees(Math.atan2(y1 - y2, x2 - x1));
            // The y difference is taken as y1 - y2 because screen y grows downward, so an upward
            // swipe gives a positive angle. For example, a fling from (100, 500) to (110, 200)
            // gives atan2(300, 10), about 88 degrees, which is TOP. An angle of exactly 135 is
            // caught here first. Exactly 180 (a purely leftward swipe) and exactly -45 match no
            // branch and fall through to UNKNOWN.
            if (angle > 45 && angle <= 135) {
                //If angle is between 45 and 135 degree
                return StickyViewHelper.SlopeDirection.TOP;
            } else if ((angle >= 135 && angle < 180) || (angle < -135 && angle > -180)) {
                //If angle is between 135 (inclusive) and 180 degree or
                //angle is between -180 and -135 (-135 not inclusive)
                return StickyViewHelper.SlopeDirection.LEFT;
            } else if (angle < -45 && angle >= -135) {
                //If angle is between -45 (not inclusive) and -135 (inclusive)
                return StickyViewHelper.SlopeDirection.DOWN;
            } else if (angle > -45 && angle <= 45) {
                //If angle is between -45 and 45 degree
                return StickyViewHelper.SlopeDirection.RIGHT;
            }
            return StickyViewHelper.SlopeDirection.UNKNOWN;
        }
    }


    /**
     * Coordinate the short animation required to close the sticky view: the container height
     * is animated down to zero, then the container is removed and the player released.
     */
    private void unStickYoutubeView() {
        if (activity == null) {
            return;
        }

        // The flag is set before the animation starts, so flings, end-of-video and stop callbacks
        // arriving during the close are ignored instead of starting a second animation.
        if (exitingStickyView) {
            return;
        }

        if(stickyYoutubePlayer ==null) {
            return;
        }

        // At this point we know that the sticky-view is not in the process of exiting
        // Next we need to make sure that we exit out of full screen mode first.
        if (stickyPlayerIsInFullScreen) {
            stickyYoutubePlayer.setFullscreen(false);

            // Wait 200ms after leaving full screen before trying to remove the player again.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    unStickYoutubeView();
                }
            }, 200);

            return;
        }

        // The player is switched to chromeless so no controls show while the height shrinks.
        exitingStickyView = true;
        stickyYoutubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);

        // The container height goes from its current height to 0 over 300 ms. The layout params
        // are rewritten each frame, so the container must already be laid out for getHeight to be
        // non-zero.
        ValueAnimator animator = ValueAnimator.ofInt(stickyViewContainer.getHeight(), 0).setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                stickyViewContainer.getLayoutParams().height = (int) animation.getAnimatedValue();
                stickyViewContainer.requestLayout();
            }
        });

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(animator);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.start();

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                exitingStickyView = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                stickyViewContainer.removeAllViews();

                // Remove the stickyViewContainer from the targetView's parent.
                ((RelativeLayout) targetView.getParent()).removeView(stickyViewContainer);

                //Release the youtube player instance.
                stickyYoutubePlayer.release();

                // Clean up the youtube fragment
                if (youTubePlayerFragment != null) {
                    FragmentTransaction fragmentTransaction = activity.getFragmentManager().beginTransaction();
                    fragmentTransaction.remove(youTubePlayerFragment);
                    fragmentTransaction.commit();
                }

                // Reset Helper state
                exitingStickyView = false;
                stickyViewEnabled = false;
                resetHelper();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });
    }


    /**
     * The swipe direction is classified from the fling's start and end points by getSlope.
     */
    private enum SlopeDirection {
        TOP, LEFT, RIGHT, DOWN, UNKNOWN
    }

    private final class stickyFullScreenListener implements YouTubePlayer.OnFullscreenListener {
        @Override
        public void onFullscreen(boolean updated) {
            // Requesting orientation and toggling the cover both need the activity, so nothing is
            // done without one.
            if (StickyViewHelper.this.activity == null) {
                return;
            }

            if (updated) {
                // As we enter full screen mode we need to set the screen orientation to landscape and cover window with black background.
                StickyViewHelper.this.activity.setRequestedOrientation(LANDSCAPE_ORIENTATION);
                coverViewInFullScreen();

            } else {
                // As we exit full screen mode we need to set the screen orientation back to portrait and reveal the window.
                StickyViewHelper.this.activity.setRequestedOrientation(PORTRAIT_ORIENTATION);
                unCoverViewInFullScreen();

            }

            // The flag is updated after the orientation request, and unStickYoutubeView's retry
            // loop reads it to know when it can proceed.
            stickyPlayerIsInFullScreen = updated;
        }
    }


//////////  tool tip

    /**
     * Animate a view to collapse it to gone
     *
     * @param youTubePlayerViewToClose the view to collapse
     */
    private static void hideViewWithAnimation(final View youTubePlayerViewToClose) {
        // The height shrinks to 0 over 300 ms, and only then is the view marked GONE so it no
        // longer takes layout space.
        ValueAnimator animator = ValueAnimator.ofInt(youTubePlayerViewToClose.getHeight(), 0).setDuration(300);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                youTubePlayerViewToClose.getLayoutParams().height = (int) animation.getAnimatedValue();
                youTubePlayerViewToClose.requestLayout();
            }
        });

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(animator);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.start();

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                youTubePlayerViewToClose.setVisibility(View.GONE);
            }
        });
    }


    private static void showHideStickyToolTip(final ViewGroup stickyViewWrapper) {
        // Setup shared preference
        BarcelonaApplication application = BarcelonaApplication.getApplication();
        SharedPreferences sharedPreferences = application.getBarcelonaSharedPreferences();

        // A stored value of 0 means the tooltip has never been shown. Any other value skips it, so
        // the hint appears once per install of these preferences.
        if (sharedPreferences.getInt(PreferencesKeys.getPreferencesStickyVideoToolTip(), 0) != 0) {
            return;
        }
        // Lookup the tooltip view to hide. If it does not exist we should return
        final LinearLayout stickyToolTip = stickyViewWrapper.findViewById(R.id.stickyHintTooltip);
        if (stickyToolTip == null) {
            return;
        }

        // Show tooltip view
        stickyToolTip.setVisibility(View.VISIBLE);

        // Set hintTooltipShown
        SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
        // The flag is saved as soon as the tooltip is shown, so it counts as seen even if the user
        // never touches it.
        preferencesEditor.putInt(PreferencesKeys.getPreferencesStickyVideoToolTip(), 1);
        preferencesEditor.apply();

        // Touching the tooltip consumes the event and collapses it.
        stickyToolTip.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideViewWithAnimation(stickyToolTip);
                return true;
            }
        });

        // Auto hide the StickyHintTooltip
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (stickyToolTip != null)
                    hideViewWithAnimation(stickyToolTip);
            }
        }, 3500);
    }

}
