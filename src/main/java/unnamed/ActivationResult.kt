package unnamed

/** What the VIP query reports: the offline licence ("" when none) and whether the user is VIP. */
data class ActivationResult(
    val offlineLicense: String,
    val isVip: Boolean,
)
