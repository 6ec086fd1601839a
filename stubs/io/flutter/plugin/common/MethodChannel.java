// Stand-in for the Flutter engine's MethodChannel: the Flutter engine is not served here.
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.appHandlers.put(name, handler);
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    /** The app calls Dart; with no Dart-side handler the result gets notImplemented. */
    public void invokeMethod(String method, Object arguments, Result callback) {
        Result result = callback != null ? callback : new Result() {
            public void success(Object value) {
            }

            public void error(String errorCode, String errorMessage, Object errorDetails) {
            }

            public void notImplemented() {
            }
        };
        MethodCallHandler dartHandler = messenger.dartHandlers.get(name);
        if (dartHandler == null) {
            result.notImplemented();
        } else {
            // Here the Dart handler runs at once on the calling thread, whereas Flutter sends the
            // call as an asynchronous message and answers later.
            dartHandler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }
}
