package www.glinkwin.com.glink.zip;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Unzip {

	/**
	 * Unpacks the zip asset assetName into outDir, keeping its folders. An existing file is
	 * replaced only when isReWrite is true. An entry whose path leads outside outDir stops the
	 * unpacking with an IOException; entries already written stay.
	 */
	public static void unZip(Context context, String assetName, String outDir, boolean isReWrite) throws IOException {
		File outFolder = new File(outDir);
		outFolder.mkdirs();
		String outPath = outFolder.getCanonicalPath() + File.separator;
		InputStream inputStream = context.getAssets().open(assetName);
		ZipInputStream zipInputStream = new ZipInputStream(inputStream);
		try {
			byte[] buffer = new byte[4096];
			ZipEntry zipEntry;
			while ((zipEntry = zipInputStream.getNextEntry()) != null) {
				File file = new File(outFolder, zipEntry.getName());
				if (!file.getCanonicalPath().startsWith(outPath)) {
					throw new IOException("zip entry outside " + outDir + ": " + zipEntry.getName());
				}
				if (zipEntry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				if (file.exists() && !isReWrite) {
					continue;
				}
				file.getParentFile().mkdirs();
				FileOutputStream fileOutputStream = new FileOutputStream(file);
				try {
					int count;
					while ((count = zipInputStream.read(buffer)) > 0) {
						fileOutputStream.write(buffer, 0, count);
					}
				} finally {
					fileOutputStream.close();
				}
			}
		} finally {
			zipInputStream.close();
		}
	}
}
