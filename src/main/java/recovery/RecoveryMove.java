package recovery;

import java.util.ArrayList;

/**
 * Picks to move (PickedFile) and their target files, index by index.
 */
public final class RecoveryMove {
    public final ArrayList sources;
    public final ArrayList targets;

    public RecoveryMove(ArrayList sources, ArrayList targets) {
        this.sources = sources;
        this.targets = targets;
    }
}
