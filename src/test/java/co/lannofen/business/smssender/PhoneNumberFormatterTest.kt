package co.lannofen.business.smssender

import org.junit.Assert.assertEquals
import org.junit.Test

class PhoneNumberFormatterTest {
    @Test
    fun toLocalFormat_dropsPlusAndCountryCodeButKeepsABare258() {
        assertEquals("841234567", PhoneNumberFormatter.toLocalFormat(" +258841234567"))
        assertEquals("841234567", PhoneNumberFormatter.toLocalFormat("258841234567"))
        assertEquals("258", PhoneNumberFormatter.toLocalFormat("+258"))
    }
}
