package auth.api;

/**
 * Has no members; it only implements Api.ApiOptions.NotRequiredOptions.
 */
public final class NullOptions implements com.google.android.gms.common.api.Api.ApiOptions.NotRequiredOptions {
}
