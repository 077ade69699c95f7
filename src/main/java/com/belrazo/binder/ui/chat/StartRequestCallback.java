/*
 * Receives the result of AcdActions.requestChat from AcdStatusController.startAcdRequest. On
 * success it marks the controller's chat as started and asks for routing status 70; on error it
 * only logs.
 */
package com.belrazo.binder.ui.chat;

import app.binder.ResultCallback2;

import com.belrazo.util.Log;

class StartRequestCallback implements ResultCallback2<Void> {
    final AcdStatusController controller;

    StartRequestCallback(AcdStatusController controller) {
        this.controller = controller;
    }

    @Override
    public void onResult(Void aVoid) {
        controller.chatStarted = true;
        controller.actions.setStatus(70);
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        Log.e(AcdStatusController.TAG, "errorCode=" + errorCode + " ,message=" + errorMsg);
    }
}
