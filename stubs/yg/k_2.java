/*
 * Stand-in for HMS Account Kit's task type, under the minified name the project uses: a sign-in
 * service not served here. l adds a success listener and i a failure listener; each runs at once
 * when the task is already complete, else when it completes.
 */
package yg;

import java.util.ArrayList;
import java.util.List;

public class k_2<T> {
    private boolean complete;
    private T result;
    private Exception exception;
    private final List<OnSuccess<T>> successListeners = new ArrayList<>();
    private final List<OnFailure> failureListeners = new ArrayList<>();

    public k_2<T> l(OnSuccess<T> listener) {
        successListeners.add(listener);
        notifyListeners();
        return this;
    }

    public k_2<T> i(OnFailure listener) {
        failureListeners.add(listener);
        notifyListeners();
        return this;
    }

    public boolean v() {
        return complete && exception == null;
    }

    public T r() {
        return result;
    }

    public Exception q() {
        return exception;
    }

    public void succeed(T value) {
        result = value;
        complete = true;
        notifyListeners();
    }

    public void fail(Exception e) {
        exception = e;
        complete = true;
        notifyListeners();
    }

    private void notifyListeners() {
        if (!complete) {
            return;
        }
        if (exception == null) {
            for (OnSuccess<T> listener : successListeners) {
                listener.onSuccess(result);
            }
        } else {
            for (OnFailure listener : failureListeners) {
                listener.onFailure(exception);
            }
        }
        successListeners.clear();
        failureListeners.clear();
    }

    public interface OnSuccess<T> {
        void onSuccess(T result);
    }

    public interface OnFailure {
        void onFailure(Exception e);
    }
}
