/*
 * One shared manager starts the "twitter" sign-in page; code 203 sets its answers apart from
 * Facebook's 201 and Google's 202 in onActivityResult.
 */
package com.solvalor.barcelona.user;

/**
 * Sign-in with Twitter, through its own sign-in page.
 */
public class TwitterSignInManager extends ProviderSignInManager {
    public static final int REQUEST_CODE = 203;

    private static final TwitterSignInManager sharedInstance = new TwitterSignInManager();

    private TwitterSignInManager() {
        super("twitter", REQUEST_CODE);
    }

    public static TwitterSignInManager getSharedInstance() {
        return sharedInstance;
    }
}
