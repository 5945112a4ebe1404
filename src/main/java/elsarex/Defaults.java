/*
 * Holds a name and path that stay null here; both checks call FileUtils.getMediaType with null and
 * then return false.
 */
package elsarex;

public final class Defaults
{
	private static String name = null;
	private static String path = null;
	
	
	public static String getName()
	{
		return name;
	}
	
	
	public static String getPath()
	{
		return path;
	}
	
	
	public static boolean isReady()
	{
		FileUtils.getMediaType(null);
		return false;
	}
	
	
	public static boolean isEnabled()
	{
		FileUtils.getMediaType(null);
		return false;
	}
	
}
