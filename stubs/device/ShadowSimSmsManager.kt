// Stand-in of the phone's SIM (ver README): a Robolectric shadow of SmsManager that gives it a
// subscription id, so that divideMessage works; sending is still recorded by ShadowSmsManager.
package co.lannofen.business.smssender

import android.telephony.SmsManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSmsManager

@Implements(SmsManager::class)
class ShadowSimSmsManager : ShadowSmsManager() {
    /**
     * This always gives 1, whichever SmsManager it is called on. On a phone, the id comes from the
     * subscription the manager was obtained for, or from the default SMS subscription.
     */
    @Implementation
    protected fun getSubscriptionId(): Int = SIM_SUBSCRIPTION_ID

    companion object {
        const val SIM_SUBSCRIPTION_ID = 1
    }
}
