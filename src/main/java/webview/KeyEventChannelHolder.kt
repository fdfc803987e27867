/*
 * Holds the sink that a key-event reply's "handled" flag completes.
 */
package webview

import keyevent.ResultSink

class KeyEventChannelHolder(val callback: ResultSink)
