package kmi.tools;

import java.io.File;
import java.io.FilenameFilter;

/**
 * File name extension filter. Matches file name by extension. Good for File selection dialog, or
 * Directory file lister.
 *
 */
public class ExtFilenameFilter
	implements FilenameFilter
{
	private String[] _extensions = null;

	/**
	 * Contruct a filename filter, accepting one given extension.
	 * @param extension the extension, should be in ".txt" form
	 */
	public ExtFilenameFilter(String extension)
	{
		_extensions = new String[1];
		// Lower-cased once so that accept() compares without regard to case.
		_extensions[0] = extension.toLowerCase();
	}
	
	/**
	 * Contruct a filename filter, accepting the given extensions.
	 * @param extensions the extensions, should be in ".txt" form
	 */
	public ExtFilenameFilter(String[] extensions)
	{
		_extensions = new String[extensions.length];
		for (int i=0; i<extensions.length; i++)
			_extensions[i] = extensions[i].toLowerCase();
	}

	/**
	 * Overridden method to accept or reject file by its filename. Returns
	 * true if the file extension matches the given extension(s).
	 */
	public boolean accept(File dir, String name)
	{
		String filename = name.toLowerCase();

		for (int i=0; i<_extensions.length; i++)
		{
			// This is a plain suffix test, which is why the leading dot matters. For example,
			// "Notes.TXT" matches ".txt", but a bare "txt" would also match "report_txt".
			if (filename.endsWith(_extensions[i]))
				return true;
		}

		return false;
	}

	/**
	 * Return filter description. For displaying in FileDialog.
	 */
	public String getDescription()
	{
		StringBuffer description = new StringBuffer();
		for (int i=0; i<_extensions.length; i++)
		{
			description.append(_extensions[i]);
			description.append(" ");
		}

		// For example, ".txt .log " followed by "Files".
		description.append("Files");

		return description.toString();
	}
}
