/*
 * Carries User.isLoggedIn's asynchronous token-check result as one boolean.
 */
package com.zenlavio;

public interface VolleyCallback {
    void onSuccess(boolean success);
}
