package elsarex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class FileStore
{
	/**
	 * Path of the file the kept stream belongs to; close leaves it set.
	 */
	private String openPath;
	private InputStream inputStream;
	private OutputStream outputStream;
	/**
	 * Bytes consumed from the kept stream, which is its position in the file.
	 */
	private int filePointer;
	private String[] roots;
	private byte[] header;
	
	
	public FileStore()
	{
		this.openPath = "";
		this.inputStream = null;
		this.outputStream = null;
		this.roots = null;
		this.filePointer = 0;
		this.header = null;
	}
	
	
	/**
	 * 判断文件是否存在
	 */
	public final boolean fileExists(String path) throws IOException
	{
		FileConnection fc = (FileConnection)Connector.open("file:///" + path);
		boolean b = fc.exists();
		fc.close();
		return b;
	}
	
	
	/**
	 * Closes both streams when done, or when a read or write fails, so callers must not reuse
	 * them. total is the size reported for the source file.
	 */
	private static void copyStream(InputStream in, OutputStream out, int total) throws IOException
	{
		// The loop stops once the byte count reaches total, writing each chunk of up to 10240
		// bytes as it is read.
		int read = 0;
		byte[] buffer = new byte[10240];
		try
		{
			while(read < total)
			{
				int count = in.read(buffer);
				read += count;
				out.write(buffer, 0, count);
			}
			out.flush();
		}
		finally
		{
			in.close();
			out.close();
		}
	}
	
	
	/**
	 * 移动文件
	 */
	public final boolean moveFile(String sourcePath, String targetPath)
	{
		// Copying a file onto itself is refused before any connection is opened.
		if(sourcePath.equals(targetPath))
			return false;
		boolean success = false;
		FileConnection source = null;
		FileConnection target = null;
		try
		{
			source = (FileConnection)Connector.open("file:///" + sourcePath);
			target = (FileConnection)Connector.open("file:///" + targetPath);
			// A missing source gives false and creates nothing.
			if(source.exists())
			{
				if(!target.exists())
					target.create();
				int size = (int)source.fileSize();
				copyStream(source.openInputStream(), target.openOutputStream(), size);
				// An older, longer target keeps no bytes past the copy.
				target.truncate(size);
				// The source is deleted only after copy and truncate succeed; an IOException
				// before that leaves it in place and returns false.
				source.delete();
				success = true;
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// A failure to close is only printed; the result stays as set.
			try
			{
				if(source != null)
					source.close();
				if(target != null)
					target.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		return success;
	}
	
	
	/**
	 * 复制文件
	 */
	public final boolean copyFile(String sourcePath, String targetPath)
	{
		if(sourcePath.equals(targetPath))
			return false;
		boolean success = false;
		FileConnection source = null;
		FileConnection target = null;
		try
		{
			source = (FileConnection)Connector.open("file:///" + sourcePath);
			target = (FileConnection)Connector.open("file:///" + targetPath);
			// Works like moveFile but keeps the source.
			if(source.exists())
			{
				if(!target.exists())
					target.create();
				int size = (int)source.fileSize();
				copyStream(source.openInputStream(), target.openOutputStream(), size);
				// An older, longer target keeps no bytes past the copy.
				target.truncate(size);
				success = true;
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if(source != null)
					source.close();
				if(target != null)
					target.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		return success;
	}
	
	
	/**
	 * 读取一定数量的字节数据
	 */
	public final int read(String path, byte[] buffer, int offset, int read) throws IOException
	{
		// Reads continue the kept stream when path matches; otherwise the old stream is closed,
		// the file reopened at 0, and 0 returned if opening fails.
		if(!path.equals(openPath) || inputStream == null)
		{
			try
			{
				close();
			}
			catch(Exception e)
			{
			}
			try
			{
				open(path, Connector.READ, false);
			}
			catch(Exception e)
			{
				return 0;
			}
		}
		int total = 0;
		if(filePointer == 0)
		{
			// 缓存文件开头的3个字节，回到开头时可直接使用
			if(header == null)
			{
				total = inputStream.read(buffer, offset, read);
				// The header is kept only when the first read yields at least 3 bytes.
				if(total >= 3)
				{
					header = new byte[3];
					System.arraycopy(buffer, offset, header, 0, 3);
				}
			}
			else
			{
				// After a rewind the stream still stands at byte 3. Example: read 10 copies 3
				// cached bytes and asks the stream for 7 more, returning 3 plus the count read.
				if(read <= 3)
				{
					System.arraycopy(header, 0, buffer, offset, read);
					total = read;
				}
				else
				{
					System.arraycopy(header, 0, buffer, offset, 3);
					total = 3 + inputStream.read(buffer, offset + 3, read - 3);
				}
			}
		}
		else
		{
			total = inputStream.read(buffer, offset, read);
		}
		// A count of 0 or -1 leaves the position unchanged.
		if(total > 0)
			filePointer += total;
		return total;
	}
	
	
	/**
	 * 读取文件内容
	 */
	public final byte[] readFile(String sourcePath)
	{
		FileConnection source = null;
		InputStream in = null;
		byte[] buffer = null;
		try
		{
			source = (FileConnection)Connector.open("file:///" + sourcePath);
			// Missing or empty files, and IO errors, give null; otherwise the whole file is read
			// in chunks of up to 10240 bytes.
			if(!source.exists() || source == null)
				return null;
			int total = (int)source.fileSize();
			in = source.openInputStream();
			if(total <= 0 || in == null)
				return null;
			buffer = new byte[total];
			int done = 0;
			while(done < total)
				done += in.read(buffer, done, buffer.length - done < 10240 ? buffer.length - done : 10240);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			buffer = null;
		}
		finally
		{
			try
			{
				if(source != null)
					source.close();
				if(in != null)
					in.close();
			}
			catch(IOException e)
			{
			}
		}
		return buffer;
	}
	
	
	/**
	 * 函数名称:写入文件
	 */
	public final int writeFile(String targetPath, byte[] buffer, int offset, int length)
	{
		FileConnection target = null;
		OutputStream out = null;
		// Returns length on success or -1 on an IOException; truncating to length removes any
		// older tail of the file.
		int total = length;
		try
		{
			target = (FileConnection)Connector.open("file:///" + targetPath);
			if(!target.exists())
				target.create();
			out = target.openOutputStream();
			out.write(buffer, offset, length);
			out.close();
			target.truncate(total);
			target.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
			total = -1;
		}
		finally
		{
			try
			{
				if(target != null)
					target.close();
				if(out != null)
					out.close();
			}
			catch(IOException e)
			{
			}
		}
		return total;
	}
	
	
	public final boolean seek(String path, int type, int newPosition) throws IOException
	{
		// 只读过开头的3个字节时，借助缓存直接回到开头
		if(path.equals(openPath) && filePointer == 3 && newPosition == 0 && header != null)
		{
			filePointer = 0;
		}
		else
		{
			// A stream cannot move backwards, so a backward seek, or one after close, reopens the
			// file and skips forward from 0.
			if(!path.equals(openPath) || inputStream == null || filePointer > newPosition)
			{
				try
				{
					close();
				}
				catch(Exception e)
				{
				}
				try
				{
					open(path, Connector.READ, false);
				}
				catch(Exception e)
				{
					return false;
				}
			}
			// skip may move less than asked, so the position grows by the count it returns.
			if(newPosition > filePointer)
				filePointer += inputStream.skip(newPosition - filePointer);
		}
		return true;
	}
	
	
	
	/**
	 * 打开一个输入输出流
	 */
	public final long open(String path, int type, boolean getFileSize) throws IOException
	{
		// Connector.READ opens an input stream and Connector.WRITE an output stream. Any other type
		// returns -1. The size is fetched only when getFileSize is true; otherwise the result is 0.
		long fileSize = 0;
		FileConnection fc;
		if((fc = (FileConnection)Connector.open("file:///" + path)) == null)
			return -1;
		if(getFileSize)
			fileSize = fc.fileSize();
		if(type == Connector.READ)
			inputStream = fc.openInputStream();
		else if(type == Connector.WRITE)
			outputStream = fc.openOutputStream();
		else
			fileSize = -1;
		// The connection is closed at once while the opened stream stays referenced for later
		// calls.
		fc.close();
		// A new stream starts at 0, and the old file's cached header no longer applies.
		openPath = path;
		filePointer = 0;
		header = null;
		return fileSize;
	}
	
	
	
	/**
	 * 关闭一个输入输出流
	 */
	public final void close() throws IOException
	{
		if(inputStream != null)
		{
			inputStream.close();
			// Nulling the streams makes the next read or seek reopen the file.
			inputStream = null;
		}
		if(outputStream != null)
		{
			outputStream.close();
			outputStream = null;
		}
	}
	
	
	public final String[] getRoots()
	{
		// Roots are listed on the first call only; later calls return the same array.
		if(roots == null)
		{
			Vector tmp = new Vector();
			Enumeration rootList = FileSystemRegistry.listRoots();
			while(rootList.hasMoreElements())
				tmp.addElement(rootList.nextElement());
			this.roots = new String[tmp.size()];
			for(int i=0; i<tmp.size(); i++)
				this.roots[i] = (String)tmp.elementAt(i);
		}
		return this.roots;
	}
	
}
