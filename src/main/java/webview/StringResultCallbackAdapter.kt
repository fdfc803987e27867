/*
 * Native instance Dart creates with a string, kept as text.
 */
package webview

class StringResultCallbackAdapter(val text: String, val holder: InstanceHolder)
