// Stand-in for the Facebook SDK's interface of the same name: sign-in is not rebuilt here.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands each activity result to the handler registered for its request code. The login and
 * share screens of this stand-in answer only through the activity result: RESULT_OK gives
 * onSuccess, a result with the extra "error" gives onError, anything else onCancel.
 */
public interface CallbackManager {
    String EXTRA_ERROR = "error";

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Not part of the SDK's public interface; here LoginManager and ShareDialog hook their
     * handlers in through it.
     */
    void registerCallback(int requestCode, ResultHandler<?> handler);

    abstract class ResultHandler<RESULT> {
        private final FacebookCallback<RESULT> callback;

        protected ResultHandler(FacebookCallback<RESULT> callback) {
            this.callback = callback;
        }

        protected abstract RESULT result(Intent data);

        protected FacebookException error(String message) {
            return new FacebookException(message);
        }

        void onActivityResult(int resultCode, Intent data) {
            String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
            if (error != null)
                callback.onError(error(error));
            else if (resultCode == Activity.RESULT_OK && data != null)
                callback.onSuccess(result(data));
            else
                callback.onCancel();
        }
    }

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                private final Map<Integer, ResultHandler<?>> handlers = new HashMap<>();

                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    ResultHandler<?> handler = handlers.get(requestCode);
                    if (handler == null)
                        return false;
                    handler.onActivityResult(resultCode, data);
                    return true;
                }

                @Override
                public void registerCallback(int requestCode, ResultHandler<?> handler) {
                    handlers.put(requestCode, handler);
                }
            };
        }
    }
}
