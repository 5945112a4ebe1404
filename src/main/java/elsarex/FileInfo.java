package elsarex;

/**
 * One file system entry as FileUtils.getFileInfo read it. The parent folder ends with "/", and so
 * does a directory's name.
 */
public final class FileInfo
{
	private String parent;
	private String name;
	private boolean directory;
	private long size;
	private long modified;
	private boolean readable;
	private boolean writable;
	private boolean hidden;
	private long totalSize;
	private long usedSize;
	
	
	public FileInfo(String parent, String name, boolean isDirectory, long size, long lastModified,
			boolean canRead, boolean canWrite, boolean isHidden, long totalSize, long usedSize)
	{
		// FileConnection.getPath() starts with "/"; the browser's folders, and the "file:///" +
		// folder URLs made from them, do not.
		this.parent = parent.startsWith("/") ? parent.substring(1) : parent;
		this.name = name;
		this.directory = isDirectory;
		this.size = size;
		this.modified = lastModified;
		this.readable = canRead;
		this.writable = canWrite;
		this.hidden = isHidden;
		this.totalSize = totalSize;
		this.usedSize = usedSize;
	}
	
	
	public final String getParent()
	{
		return parent;
	}
	
	
	public final String getName()
	{
		return name;
	}
	
	
	public final boolean isDirectory()
	{
		return directory;
	}
	
	
	public final long getSize()
	{
		return size;
	}
	
	
	public final long getModified()
	{
		return modified;
	}
	
	
	public final boolean canRead()
	{
		return readable;
	}
	
	
	public final boolean isReadOnly()
	{
		return !writable;
	}
	
	
	public final boolean isHidden()
	{
		return hidden;
	}
	
	
	public final long getTotalSize()
	{
		return totalSize;
	}
	
	
	/**
	 * Total less used, so the space still free on the entry's device.
	 */
	public final long getFreeSize()
	{
		return totalSize - usedSize;
	}
}
