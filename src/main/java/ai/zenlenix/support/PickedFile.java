package ai.zenlenix.support;

// A picked file together with its name.
public final class PickedFile {
	public final java.io.File file;
	public final String name;

	/**
	 * The arguments are in name-then-file order, unlike the field order.
	 */
	public PickedFile(final String name, final java.io.File file) {
		this.file = file;
		this.name = name;
	}
}
