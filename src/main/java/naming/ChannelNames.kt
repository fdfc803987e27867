/*
 * withSuffix("a", "b") gives "a.b"; an empty suffix returns the name unchanged.
 */
package naming

object ChannelNames {
  fun withSuffix(name: String, suffix: String): String {
    return if (suffix.isEmpty()) name else name + "." + suffix
  }
}
