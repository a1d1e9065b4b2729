/*
 * One shared manager starts the "google" sign-in page; its request code 202, unlike 201 and 203,
 * lets onActivityResult take only this page's answer.
 */
package com.solvalor.barcelona.user;

/**
 * Sign-in with Google, through its own sign-in page.
 */
public class GoogleSignInManager extends ProviderSignInManager {
    public static final int REQUEST_CODE = 202;

    private static final GoogleSignInManager sharedInstance = new GoogleSignInManager();

    private GoogleSignInManager() {
        super("google", REQUEST_CODE);
    }

    public static GoogleSignInManager getSharedInstance() {
        return sharedInstance;
    }
}
