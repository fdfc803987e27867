/*
 * Holds the callback that pigeon_newInstance failures are reported to.
 */
package webview

class PigeonHostApi(val callback: (Result<Unit>) -> Unit)
