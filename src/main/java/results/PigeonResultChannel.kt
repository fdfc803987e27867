package results

import replies.ReplyCallback

// The pending answer to one call from Dart.
class PigeonResultChannel(val callback: ReplyCallback)
