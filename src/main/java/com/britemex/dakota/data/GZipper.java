/*
 * Packs a list of files and folders into a single tar.gz archive. zip turns each input into a
 * File, tars them, with any folder first tarred on its own and then nested as a .tar entry, and
 * then gzips the result to the name given plus ".tar.gz". Every intermediate .tar made along the
 * way is kept in the tars list and deleted once the gzip is written.
 */
package com.britemex.dakota.data;

import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.xeustechnologies.jtar.TarEntry;
import org.xeustechnologies.jtar.TarOutputStream;

public class GZipper
{
	private static Logger logger = Logger.getLogger(GZipper.class);

	/**
	 * Holds either File or String entries, depending on the constructor; makeFile turns each one
	 * into a File when zip runs.
	 */
	private Object[] _files;
	private String _zipFile;


	public GZipper(File[] files, String zipFile)
	{
		_files = files;
		_zipFile = zipFile;
	}

	public GZipper(List<File> files, String zipFile)
	{
		_files = new File[files.size()];
		files.toArray(_files);

		_zipFile = zipFile;
	}

	public GZipper(String[] files, String zipFile)
	{
		_files = files;
		_zipFile = zipFile;
	}

	public File getOutputFile()
	{
		return new File(_zipFile + ".tar.gz");
	}

	/**
	 * An instance field, so it keeps adding across calls to tar and zip on the same object.
	 */
	List<File> tars = new MyList<File>();

	public void tar(File dir, File tarFile) throws IOException
	{
		tar(dir.listFiles(), tarFile);
	}

	/**
	 * Modifies the passed array in place, swapping each folder for its tar. For example, a folder
	 * "logs" holding a.txt is first written to "logs.tar" and then added to the outer archive as
	 * one entry named "logs.tar".
	 */
	public void tar(File[] filesToTar, File tarFile) throws IOException
	{
		logger.info("writing tar file: " + tarFile);

		// tar sub directories
		for (int i = 0; i < filesToTar.length; i++)
		{
			File f = filesToTar[i];
			if (f.isDirectory())
			{
				File dirTar = new File(f + ".tar");
				tar(f, dirTar);
				tars.add(dirTar);
				filesToTar[i] = dirTar;
			}
			else
			{
				filesToTar[i] = f;
			}
		}

		FileOutputStream dest = new FileOutputStream(tarFile);
		TarOutputStream out = new TarOutputStream(new BufferedOutputStream(dest));
		try
		{
			for (File f : filesToTar)
			{
				// Entries are named by file name only, so folder paths inside the archive are
				// flattened to single names.
				out.putNextEntry(new TarEntry(f, f.getName()));
				BufferedInputStream origin = new BufferedInputStream(new FileInputStream(f));
				try
				{
					int count;
					byte data[] = new byte[2048];
					while ((count = origin.read(data)) != -1)
					{
						out.write(data, 0, count);
					}
					out.flush();
				}
				finally
				{
					origin.close();
				}
			}
		}
		finally
		{
			out.close();
		}
	}

	public void zip() throws IOException
	{
		// The uncompressed tar sits next to the target name, without the .gz suffix.
		File tarFile = new File(_zipFile + ".tar");

		File[] filesToTar = new File[_files.length];

		int i;
		for (i = 0; i < _files.length; i++)
		{
			Object fileObj = _files[i];
			filesToTar[i] = makeFile(fileObj);
		}

		tar(filesToTar, tarFile);
		// Added to the list so the top-level tar is removed along with the nested ones after
		// compression.
		tars.add(tarFile);

		// now compress
		File gzFile = getOutputFile();

		logger.info("writing tar.gz file: " + gzFile);
		GZIPOutputStream gzout = new GZIPOutputStream(new FileOutputStream(gzFile));
		InputStream in = new FileInputStream(tarFile);
		try
		{
			byte[] buf = new byte[1024];

			int len;

			while ((len = in.read(buf)) > 0)
			{
				gzout.write(buf, 0, len);
			}
		}
		finally
		{
			in.close();
			gzout.close();
		}

		// delete tars
		for (int t = 0; t < tars.size(); t++)
		{
			File f = tars.get(t);
			logger.info("deleting " + f);
			f.delete();
		}
	}

	/**
	 * Any entry that is neither a String nor a File raises a RuntimeException naming its class.
	 */
	private static File makeFile(Object o)
	{
		File f;
		if (o instanceof String)
		{
			f = new File((String) o);
		}
		else if (o instanceof File)
		{
			f = (File) o;
		}
		else
		{
			throw new RuntimeException("Couldn't recognise this type: " + o.getClass());
		}
		return f;
	}
}
