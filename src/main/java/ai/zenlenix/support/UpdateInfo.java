/*
 * Immutable description of an available update. The constructor takes latestVersionCode second,
 * before store, unlike the field order, so positional calls must follow the constructor.
 */
package ai.zenlenix.support;

public final class UpdateInfo {
    public final String channel;
    public final String store;
    public final String versionName;
    public final String url;
    public final int latestVersionCode;

    public UpdateInfo(final String channel, final int latestVersionCode, final String store, final String versionName, final String url) {
        this.channel = channel;
        this.latestVersionCode = latestVersionCode;
        this.store = store;
        this.versionName = versionName;
        this.url = url;
    }
}
