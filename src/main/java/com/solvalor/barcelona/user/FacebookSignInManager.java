/*
 * One shared manager starts the "facebook" sign-in page; request code 201 lets onActivityResult
 * tell its answer from Google's 202 and Twitter's 203.
 */
package com.solvalor.barcelona.user;

/**
 * Sign-in with Facebook, through its own sign-in page.
 */
public class FacebookSignInManager extends ProviderSignInManager {
    public static final int REQUEST_CODE = 201;

    private static final FacebookSignInManager sharedInstance = new FacebookSignInManager();

    private FacebookSignInManager() {
        super("facebook", REQUEST_CODE);
    }

    public static FacebookSignInManager getSharedInstance() {
        return sharedInstance;
    }
}
