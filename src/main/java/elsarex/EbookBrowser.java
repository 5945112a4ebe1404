/*
 * Tracks the folder and file last handed to the reader canvas; openFile passes a new folder and
 * name on to the reader, and a repeat of the same pair is ignored.
 */
package elsarex;

public final class EbookBrowser extends FileBrowser2 {
	private static boolean enabled, locked;
	private String currentFolder, currentName;
	private ReaderCanvas reader;

	public EbookBrowser(ElsaRex elsarex, ReaderCanvas reader) {
		super(elsarex, reader, false, false, "EBOOKFL");
		currentFolder = "";
		currentName = "";

		if (reader != null) {
			this.reader = reader;
			// Starts from the book the reader already shows, so picking that same book does not
			// reopen it.
			currentFolder = reader.getFolder();
			currentName = reader.getFileName();
		}
	}

	protected final void openItems(String path, String names[], int count) {

	}

	protected final void openFile(String path, String name) {
		System.out.println("applyFileName ... " + path + "/" + name);
		if (currentFolder.equals(path) && currentName.equals(name)) {
			return;
		}

		currentFolder = path;
		currentName = name;

		if (reader != null) {
			reader.openFile(path, name);
		}
	}

	/**
	 * Records a pair as current without opening it, so a later openFile of that pair does nothing.
	 */
	public final void addCachedItem(String path, String file) {
		currentFolder = path;
		currentName = file;
	}
}
