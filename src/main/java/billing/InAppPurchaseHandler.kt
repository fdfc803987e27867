/*
 * Keeps the messenger; all instances share one codec, created on first access.
 */
package billing

import messaging.BillingMethodCodec
import messaging.MessengerInterface

class InAppPurchaseHandler(val messenger: MessengerInterface) {
  companion object {
    val codec = lazy { BillingMethodCodec() }
  }
}
