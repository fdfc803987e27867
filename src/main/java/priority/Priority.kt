package priority

// Stored as its ordinal: DEFAULT 0, VERY_LOW 1, HIGHEST 2.
enum class Priority {
  /**
   * Do not reorder: stored rows hold these ordinals.
   */
  DEFAULT,
  VERY_LOW,
  HIGHEST
}
