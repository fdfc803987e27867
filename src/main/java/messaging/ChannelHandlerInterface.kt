/*
 * Takes a decoded message and answers it through the given reply.
 */
package messaging

import replies.ReplyCallback

interface ChannelHandlerInterface {
  fun onMessage(message: Any?, reply: ReplyCallback)
}
