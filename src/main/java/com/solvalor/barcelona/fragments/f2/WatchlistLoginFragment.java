/*
 * Shows the signed-out watchlist screen and swaps between its content, a loading state and error
 * states as the shared UserManager's status changes. onActivityCreated looks up the views,
 * registers this fragment as a UserManager listener, reads the starting status, styles each view
 * from the property refs and then calls updateView. statusChanged stores each new status and calls
 * updateView again, and onDestroyView removes the listener. The create-account button and the
 * sign-in text start AccountCreationActivity and SignInActivity, but only while the fragment is
 * attached to an activity.
 */
package com.solvalor.barcelona.fragments.f2;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.solvalor.barcelona.BarcelonaApplication;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.StatusView;
import com.solvalor.barcelona.activities.AccountCreationActivity;
import com.solvalor.barcelona.activities.SignInActivity;
import com.solvalor.barcelona.analytics.NavigationContext;
import com.solvalor.barcelona.fragments.BarcelonaFragment;
import com.solvalor.barcelona.propertyManager.ColorRef;
import com.solvalor.barcelona.propertyManager.FontRef;
import com.solvalor.barcelona.propertyManager.FontSizeRef;
import com.solvalor.barcelona.user.UserManager;

public class WatchlistLoginFragment extends BarcelonaFragment implements UserManager.EventListener {
    /**
     * Returned by getBarcelonaFragmentTag to identify this fragment.
     */
    public static final String TAG = "WatchlistLoginFragment";

    private TextView watchlistOverviewTextView;
    private TextView watchlistCTATextView;
    private Button watchlistCreateAccountButton;
    private TextView watchlistAlreadyHaveAccountView;
    private RelativeLayout layoutContainer;
    private StatusView errorStatusView;
    /**
     * The latest UserManager status. It is set in onActivityCreated, replaced in statusChanged and
     * is the only input to updateView.
     */
    private UserManager.Status status;
    private TextView errorTextView;

    public WatchlistLoginFragment() {
    }

    @Override
    public Optional<String> getToolbarTitle() {
        return Optional.of(BarcelonaApplication.getApplication().getResources().getString(R.string.watchlist_title));
    }

    @Override
    public Optional<Typeface> getTypefaceForTitle() {
        return Optional.of(FontRef.WATCHLIST_TITLE.get());
    }

    @Override
    public Optional<Float> getFontSizeForTitle() {
        return Optional.of(FontSizeRef.WATCHLIST_TITLE.get());
    }

    @Override
    public boolean shouldShowMasthead() {
        return false;
    }

    @Override
    public String getBarcelonaFragmentTag() {
        return TAG;
    }

    @Override
    public boolean toolbarTitleAllUppercase() {
        return true;
    }

    /**
     * Use this factory rather than the constructor. The parent context is stored in the arguments
     * under NavigationContext.INTENT_KEY_PARENT, and only when present.
     */
    public static WatchlistLoginFragment newFragment(Optional<NavigationContext> parentContext) {
        WatchlistLoginFragment fragment = new WatchlistLoginFragment();

        Bundle args = new Bundle();
        if (parentContext.isPresent()) {
            args.putSerializable(NavigationContext.INTENT_KEY_PARENT, parentContext.get());
        }
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_watchlist_login, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View v = getView();
        if (v != null)
            v.setBackgroundColor(ColorRef.APP_BACKGROUND.get());

        // Every view is looked up here and not in onCreateView, so the configure methods and
        // updateView must not run before this method.
        layoutContainer = getView().findViewById(R.id.fragment_watchlist_login_UI_container);
        watchlistOverviewTextView = getView().findViewById(R.id.fragment_watchlist_login_overview_text_view);
        watchlistCTATextView = getView().findViewById(R.id.fragment_watchlist_login_cta_text_view);
        watchlistCreateAccountButton = getView().findViewById(R.id.fragment_watchlist_login_create_account_button);
        watchlistAlreadyHaveAccountView = getView().findViewById(R.id.fragment_watchlist_login_already_have_account_button);
        errorStatusView = getView().findViewById(R.id.fragment_watchlist_login_status_view);
        // The error text view sits inside the status view's own layout, so it is found through
        // errorStatusView rather than the root.
        errorTextView = errorStatusView.findViewById(R.id.no_content_view_error_message_text_view);

        // The listener is registered before the status is read, so a change arriving afterwards
        // still reaches statusChanged.
        UserManager um = UserManager.Companion.getSharedInstance();
        if (um != null)
            um.addEventListener(this);

        // Without a shared UserManager there is no sign-in, and so no watchlist.
        status = (um != null) ? um.getStatus() : UserManager.Status.PREPARE_FAILED_FATAL;

        // Styling is applied before updateView so that views made visible already have their
        // fonts, colours and text.
        configureErrorTextView();
        configureOverviewTextView();
        configureAlreadyHaveAccountTextView();
        configureCTATextview();
        configureCreateAccountButton();

        updateView();
    }

    @Override
    public void onDestroyView() {
        // Removing the listener undoes the registration in onActivityCreated. Without it, later
        // status changes would call updateView on views that belong to a destroyed layout.
        super.onDestroyView();

        UserManager um = UserManager.Companion.getSharedInstance();
        if (um != null)
            um.removeEventListener(this);
    }

    private void updateView() {
        // Maps each status to the visibility of the content container and the status view's mode.
        switch (status) {
            case PREPARE_FAILED_FATAL:
                // GONE drops the content from the layout entirely, whereas the recoverable and
                // loading cases only hide it with INVISIBLE.
                layoutContainer.setVisibility(View.GONE);
                errorStatusView.setStatus(StatusView.Status.ERROR);
                errorTextView.setText(getResources().getString(R.string.watchlist_login_fragment_fatal_error));
                Button errorViewReloadButton = errorStatusView.findViewById(R.id.no_content_view_button_reload);
                // The fatal state offers no retry, so the status view's reload button is hidden.
                errorViewReloadButton.setVisibility(View.INVISIBLE);
                break;
            case PREPARE_FAILED_RECOVERABLE:
                layoutContainer.setVisibility(View.INVISIBLE);
                errorStatusView.setStatus(StatusView.Status.ERROR);
                // Reload asks the UserManager to retry and shows loading at once; the outcome
                // arrives later through statusChanged, which redraws.
                errorStatusView.setReloadListener(new StatusView.ReloadListener() {
                    @Override
                    public void requestReload() {
                        UserManager um = UserManager.Companion.getSharedInstance();
                        if (um != null)
                            um.retry();

                        errorStatusView.setStatus(StatusView.Status.LOADING);
                    }
                });
                errorTextView.setText(getResources().getString(R.string.watchlist_login_fragment_recoverable_error));
                break;
            // All four in-progress statuses share the loading presentation.
            case PREPARING:
            case SIGNING_IN:
            case SENDING_FORGOT_PASSWORD:
            case RECONFIGURING:
                layoutContainer.setVisibility(View.INVISIBLE);
                errorStatusView.setStatus(StatusView.Status.LOADING);
                break;
            // The content is shown only once the UserManager is ready.
            case READY:
                errorStatusView.setStatus(StatusView.Status.HIDDEN);
                layoutContainer.setVisibility(View.VISIBLE);
                break;
            // Any other status leaves the views as the previous status set them.
            default:
                //We never handle these cases
                break;
        }
    }

    /**
     * The error text uses the same font, size and colour refs as the overview text.
     */
    private void configureErrorTextView() {
        errorTextView.setTypeface(FontRef.WATCHLIST_SIGNED_OUT_OVERVIEW.get());
        errorTextView.setTextSize(FontSizeRef.WATCHLIST_SIGNED_OUT_OVERVIEW.get());
        errorTextView.setTextColor(ColorRef.WATCHLIST_SIGNED_OUT_OVERVIEW_TEXT.get());
    }

    private void configureOverviewTextView() {
        // Each configure method skips a view the layout did not provide instead of failing.
        if (watchlistOverviewTextView == null)
            return;

        watchlistOverviewTextView.setTypeface(FontRef.WATCHLIST_SIGNED_OUT_OVERVIEW.get());
        watchlistOverviewTextView.setTextSize(FontSizeRef.WATCHLIST_SIGNED_OUT_OVERVIEW.get());
        watchlistOverviewTextView.setTextColor(ColorRef.WATCHLIST_SIGNED_OUT_OVERVIEW_TEXT.get());
        watchlistOverviewTextView.setText(getResources().getString(R.string.watchlist_login_fragment_overview));
    }

    private void configureCTATextview() {
        if (watchlistCTATextView == null)
            return;

        watchlistCTATextView.setTypeface(FontRef.WATCHLIST_SIGNED_OUT_CTA.get());
        watchlistCTATextView.setTextSize(FontSizeRef.WATCHLIST_SIGNED_OUT_CTA.get());
        watchlistCTATextView.setTextColor(ColorRef.WATCHLIST_SIGNED_OUT_CTA_TEXT.get());
        watchlistCTATextView.setText(getResources().getString(R.string.watchlist_login_fragment_cta));
    }

    private void configureAlreadyHaveAccountTextView() {
        if (watchlistAlreadyHaveAccountView == null)
            return;

        // ColorStateList uses the first state set that matches, and an empty set matches any
        // state, so the pressed entry must come first. A press shows
        // ACCOUNT_CREATE_BUTTON_PRESSED; every other state shows PRIMARY.
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_pressed }, // pressed
                new int[] {} // default
        };

        int[] colors = new int[] {
                ColorRef.ACCOUNT_CREATE_BUTTON_PRESSED.get(),
                ColorRef.PRIMARY.get()
        };

        ColorStateList colorStateList = new ColorStateList(states, colors);

        watchlistAlreadyHaveAccountView.setTextColor(colorStateList);
        watchlistAlreadyHaveAccountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                // Guards against a click that arrives after the fragment has been detached, when
                // startActivity would have no host.
                if (activity != null && isAdded()) {
                    final Intent signInIntent = SignInActivity.createIntent(activity, false);
                    startActivity(signInIntent);
                }
            }
        });
    }

    private void configureCreateAccountButton() {
        if (watchlistCreateAccountButton == null)
            return;

        watchlistCreateAccountButton.setBackgroundColor(ColorRef.WATCHLIST_SIGNED_OUT_BUTTON_BACKGROUND.get());
        watchlistCreateAccountButton.setTypeface(FontRef.WATCHLIST_SIGNED_OUT_BUTTON_TITLE.get());
        watchlistCreateAccountButton.setTextColor(ColorRef.WATCHLIST_SIGNED_OUT_BUTTON_TITLE.get());
        watchlistCreateAccountButton.setTextSize(FontSizeRef.WATCHLIST_SIGNED_OUT_BUTTON_TITLE.get());
        watchlistCreateAccountButton.setText(getResources().getString(R.string.watchlist_login_fragment_create_account_button_title));
        watchlistCreateAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same attachment check as the sign-in link before starting the account creation
                // activity.
                if (getActivity() != null && isAdded()) {
                    Intent intent = AccountCreationActivity.Companion.createIntent(getActivity(), false);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Callback from the UserManager; stores the new status and redraws from it.
     */
    @Override
    public void statusChanged(UserManager.Status status) {
        this.status = status;
        updateView();
    }
}
