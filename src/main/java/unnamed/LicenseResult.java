package unnamed;

/** The outcome of VipManager.verifyLicense for one offline licence. */
public enum LicenseResult {
    VALID,
    INVALID_SIGN,
    DEVICE_MISMATCH,
    EXPIRED
}
