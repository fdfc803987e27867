package webview

// The instance manager: keeps each native instance that Dart created under its identifier.
class PigeonApi {
  val instances = HashMap<Long, Any>()

  fun execute(identifier: Long, instance: Any) {
    // A taken identifier throws and keeps the first instance.
    if (instances.containsKey(identifier)) {
      throw IllegalArgumentException("Identifier already holds an instance: " + identifier)
    }
    instances[identifier] = instance
  }
}
