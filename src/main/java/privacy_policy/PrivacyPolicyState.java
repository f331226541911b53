/*
 * Three privacy policy states: current, updated or unknown.
 */
package privacy_policy;

public enum PrivacyPolicyState {
    CURRENT,
    UPDATED,
    UNKNOWN
}
