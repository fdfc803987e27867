package messaging

import replies.ReplyCallback

// Declares the handler's reply: a handler can be given wherever a reply is taken.
interface PigeonHandlerInterface : ReplyCallback
