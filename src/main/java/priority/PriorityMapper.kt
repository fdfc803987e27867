/*
 * Turns a stored ordinal back into Priority; values outside 0–2 throw.
 */
package priority

object PriorityMapper {
  fun valueOf(value: Int): Priority {
    return Priority.entries[value]
  }
}
