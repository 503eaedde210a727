/*
 * A callback the provisioner calls with each provisioning event code as it happens.
 */
package st.jibe.sdk.rcs.provisioning;

/**
 * Told by the provisioner of each provisioning event (40050 configuration available, 40051
 * failure, 40053 update not allowed, 40054 disabled, 40055 SIM swap, 40056 enabled, ...).
 */
public interface ProvisioningListener {
    void onImsEvent(int event);
}
