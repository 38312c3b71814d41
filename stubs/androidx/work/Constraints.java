// Stand-in for AndroidX Work's Constraints (only the members this app calls).
package androidx.work;

public final class Constraints {
    final NetworkType requiredNetworkType;

    private Constraints(NetworkType requiredNetworkType) { this.requiredNetworkType = requiredNetworkType; }

    public static final class Builder {
        private NetworkType networkType = NetworkType.NOT_REQUIRED;

        public Builder setRequiredNetworkType(NetworkType networkType) { this.networkType = networkType; return this; }

        public Constraints build() { return new Constraints(networkType); }
    }
}
