/*
 * Gives created native instances the registrar, and through it PigeonApi.
 */
package webview

class InstanceHolder(val registrar: PigeonRegistrar)
