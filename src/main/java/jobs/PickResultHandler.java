package jobs;

/**
 * Where a copy job's results go (TaskRunner kind 14): the activity, the pick id (0 when no chooser
 * callback is waiting), the picked URIs and their source codes, index by index.
 */
public final class PickResultHandler {
    public final Object activity;
    public final long callbackId;
    public final Object uris;
    public final Object sources;

    public PickResultHandler(Object activity, long callbackId, Object uris, Object sources) {
        this.activity = activity;
        this.callbackId = callbackId;
        this.uris = uris;
        this.sources = sources;
    }
}
