package ai.zenlenix.support;

import java.util.concurrent.ThreadFactory;

// Creates the named threads for the push image decoder (kind 0) and the daemon registration thread.
public final class NamedThreadFactory implements ThreadFactory {
	public final int kind;

	public NamedThreadFactory(final int kind) {
		this.kind = kind;
	}

	@Override
	public Thread newThread(final Runnable task) {
		switch (kind) {
			case 0: {
				return new Thread(task, "lumen-push-image");
			}
			default: {
				final Thread thread = new Thread(task, "lumen-hms-registration");
				// A daemon thread does not keep the process alive.
				thread.setDaemon(true);
				return thread;
			}
		}
	}
}
