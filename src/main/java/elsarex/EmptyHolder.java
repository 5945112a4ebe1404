/*
 * Holds no state; its constructor takes a ReaderCanvas and ignores it.
 */
package elsarex;

final class EmptyHolder
{
	EmptyHolder(ReaderCanvas readerCanvas)
	{
	}
}
