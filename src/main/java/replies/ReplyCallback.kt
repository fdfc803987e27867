/*
 * Receives Dart's decoded answer; null means no Dart handler answered.
 */
package replies

interface ReplyCallback {
  fun reply(response: Any?)
}
