/*
 * Identifier of the Dart instance whose strong reference is removed.
 */
package webview

class StrongReferenceHolder(val identifier: Long)
