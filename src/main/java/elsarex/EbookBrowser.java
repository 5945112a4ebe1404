package elsarex;

/**
 * File browser whose chosen file is handed to the reader canvas.
 */
public final class EbookBrowser extends FileBrowser2 {
	private static boolean enabled, locked;
	private String currentPath, currentName;
	private ReaderCanvas bookLocation;

	public EbookBrowser(ElsaRex elsarex, ReaderCanvas bookLocation) {
		super(elsarex, bookLocation, false, false, "EBOOKFL");
		currentPath = "";
		currentName = "";

		if (bookLocation != null) {
			this.bookLocation = bookLocation;
			currentPath = bookLocation.getFolder();
			currentName = bookLocation.getFileName();
		}
	}

	/**
	 * Opening several items at once does nothing in this browser.
	 */
	protected final void openItems(String path, String names[], int type) {

	}

	protected final void openFile(String path, String name) {
		System.out.println("applyFileName ... " + path + "/" + name);
		// The file already shown is not reopened.
		if (currentPath.equals(path) && currentName.equals(name)) {
			return;
		}

		currentPath = path;
		currentName = name;

		if (bookLocation != null) {
			bookLocation.openFile(path, name);
		}
	}

	/**
	 * Records the current file without opening it, so a later openFile of the same file is
	 * skipped.
	 */
	public final void addCachedItem(String path, String file) {
		currentPath = path;
		currentName = file;
	}
}
