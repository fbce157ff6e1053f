/*
 * Converts a phone number to local form by trimming it and dropping a leading plus and the country
 * code.
 */
package co.lannofen.business.smssender

object PhoneNumberFormatter {
    private const val MZ_COUNTRY_CODE = "258"

    fun toLocalFormat(phone: String): String {
        val clean = phone.trim().removePrefix("+")
        // For example, " +258841234567" gives 841234567, while "258" alone stays unchanged.
        return if (clean.startsWith(MZ_COUNTRY_CODE) && clean.length > MZ_COUNTRY_CODE.length) {
            clean.removePrefix(MZ_COUNTRY_CODE)
        } else {
            clean
        }
    }
}
