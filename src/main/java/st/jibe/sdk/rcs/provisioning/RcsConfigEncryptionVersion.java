package st.jibe.sdk.rcs.provisioning;

/**
 * How the stored configuration is protected. The versions a build may use are listed in the
 * resources (st_allowed_rcs_config_encryption_versions); the store writes with the highest one
 * allowed and reads every one of them.
 */
public enum RcsConfigEncryptionVersion {
    /** Stored as it is. */
    NONE,
    /** Encrypted with AES (CBC, a random IV before the data) under a key kept by the app. */
    V1
}
