package model;

/**
 * Push registration state read from the "zenlenix_native_push" preferences by
 * NativePushRegistry.loadPushConfig; blank strings are null.
 */
public final class PushConfig {
    public final String pairingCode;
    public final String deviceSecret;
    public final String provider;
    public final String installationId;
    public final long lastSyncAt;

    public PushConfig(String pairingCode, String deviceSecret, String provider, String installationId, long lastSyncAt) {
        this.pairingCode = pairingCode;
        this.deviceSecret = deviceSecret;
        this.provider = provider;
        this.installationId = installationId;
        this.lastSyncAt = lastSyncAt;
    }
}
