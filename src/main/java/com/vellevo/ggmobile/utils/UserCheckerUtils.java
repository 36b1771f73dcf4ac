package com.vellevo.ggmobile.utils;

import com.android.volley.VolleyError;
import com.vellevo.ggmobile.VellevoConfig;
import com.vellevo.ggmobile.api.API;
import com.vellevo.ggmobile.api.RequestBuilder;
import com.vellevo.ggmobile.api.VolleyListener;
import com.vellevo.ggmobile.api.json.OrdersJson;
import com.vellevo.ggmobile.module.Account;

/**
 * Process-wide check of the user's account: loads it from the server and tells whether the user
 * has an active offer. The screens poll its state (NULL before any check, PENDING while loading,
 * then FINISHED or ERROR).
 */
public final class UserCheckerUtils {

    public enum RequestStatus { NULL, PENDING, FINISHED, ERROR }

    private static RequestStatus requestStatus = RequestStatus.NULL;
    /**
     * Only counted here; callers increment it, and resetRequest sets it back to 0.
     */
    private static int requestCounter;
    private static Account account;
    private static boolean userAccountStatus;

    private UserCheckerUtils() {
    }

    public static void checkUserOffer(VellevoConfig config) {
        // Set before queueing so pollers wait instead of reading an old result.
        requestStatus = RequestStatus.PENDING;
        RequestBuilder<Account> builder = new RequestBuilder<>(Account.class);
        builder.setUrl(config.getAccountURL());
        builder.setVolleyListener(new VolleyListener<Account>() {
            @Override
            public void onResponse(Account response) {
                // The account is kept even when no offer is active.
                account = response;
                // The offer counts as active while the server marks the current order as current.
                OrdersJson currentOrder = response.getCurrentOffer().getValue();
                userAccountStatus = currentOrder != null && currentOrder.getIsCurrent() == 1;
                requestStatus = RequestStatus.FINISHED;
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // account and userAccountStatus keep their earlier values on error.
                requestStatus = RequestStatus.ERROR;
            }
        });
        API.getRequestQueue().add(builder.buildGET());
    }

    public static RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public static Account getAccount() {
        return account;
    }

    public static boolean getUserAccountStatus() {
        return userAccountStatus;
    }

    public static int getRequestCounter() {
        return requestCounter;
    }

    public static void incrementRequestCounter() {
        requestCounter++;
    }

    /**
     * Forgets the account and the checks made, e.g. at login or logout.
     */
    public static void resetRequest() {
        // Back to NULL, so a poller waits for a new check.
        requestStatus = RequestStatus.NULL;
        requestCounter = 0;
        account = null;
        userAccountStatus = false;
    }
}
