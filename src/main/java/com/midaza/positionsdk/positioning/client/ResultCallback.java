/*
 * Receives a request's outcome: the response text on success, nothing on failure.
 */
package com.midaza.positionsdk.positioning.client;

public interface ResultCallback {

    void onSuccess(String result);

    void onFailure();
}
