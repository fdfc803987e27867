/*
 * Native instance Dart creates; keeps the holder it was made with.
 */
package webview

class ResultCallbackAdapter(val holder: InstanceHolder)
