/*
 * Links instance holders to the PigeonApi that stores created instances.
 */
package webview

class PigeonRegistrar(val api: PigeonApi)
