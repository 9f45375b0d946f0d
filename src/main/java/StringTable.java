/*
 * Loads the 92 localized strings from a resource made of two UTF chunks: every string joined into
 * one, then a string whose character k holds the length of string k.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StringTable
{
	public static String[] strings = new String[92];

	private static final StringTable loader = new StringTable();

	public static void load(String path) throws IOException
	{
		InputStream is;
		String allChars;
		String lengths;
		int allCount;
		DataInputStream dis;

		if ((is = loader.getClass().getResourceAsStream(path)) == null)
		{
			throw new IOException(path + ": File not found");
		}
		
		dis = new DataInputStream(is);
		
		// first chunk holds all strings joined together, second one holds their lengths
		try
		{
			allChars = dis.readUTF();
			lengths = dis.readUTF();
		}
		finally
		{
			dis.close();
		}
		
		// count all strings
		allCount = lengths.length();
		if (allCount != 92)
		{
			throw new IOException("Wrong string count: " + allCount);
		}
		
		// load the strings
		int counter = 0;
		int num = 0;
		
		for (int i = 0; i < 92; i++)
		{
			// The character's code is used as a length: codes 3 and 5 give strings 0..3 and 3..8.
			num = lengths.charAt(i);
			
			strings[i] = allChars.substring(counter, counter + num);
			counter += num;
		}
	}
}
