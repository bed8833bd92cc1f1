package com.ralvera.filecopy;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import java.io.File;
import java.io.IOException;

/**
 * Writes and extracts zip archives, with or without a password (standard zip encryption).
 * Each call answers 0 on success or one of the minizip error codes below.
 */
public class MinizipWrapper {
	static final int ZIP_ERRNO = -1;
	static final int ZIP_BADZIPFILE = -103;
	static final int ZIP_INTERNALERROR = -104;
	static final int UNZ_CRCERROR = -105;

	private ZipFile zipFile;

	/**
	 * Starts a new archive at zipPath, replacing any file there.
	 */
	public int createZip(String zipPath) {
		File file = new File(zipPath);
		if (file.exists() && !file.delete())
			return ZIP_ERRNO;
		zipFile = new ZipFile(file);
		return 0;
	}

	/**
	 * Adds the file at filePath under entryName; a password encrypts the entry.
	 */
	public int addFileToZip(String filePath, String entryName, String password) {
		ZipParameters parameters = new ZipParameters();
		parameters.setFileNameInZip(entryName);
		if (password != null) {
			zipFile.setPassword(password.toCharArray());
			parameters.setEncryptFiles(true);
			parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
		}
		try {
			zipFile.addFile(new File(filePath), parameters);
			return 0;
		} catch (ZipException e) {
			e.printStackTrace();
			return new File(filePath).canRead() ? ZIP_INTERNALERROR : ZIP_ERRNO;
		}
	}

	public int closeZipFile() {
		try {
			zipFile.close();
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
			return ZIP_ERRNO;
		}
	}

	/**
	 * Extracts every entry of zip into folder; a password decrypts the entries.
	 */
	public int unzipFileTo(String zip, String folder, String password) {
		ZipFile archive = new ZipFile(zip, password == null ? null : password.toCharArray());
		try {
			if (!archive.isValidZipFile())
				return new File(zip).canRead() ? ZIP_BADZIPFILE : ZIP_ERRNO;
			archive.extractAll(folder);
			return 0;
		} catch (ZipException e) {
			e.printStackTrace();
			return e.getType() == ZipException.Type.WRONG_PASSWORD ? UNZ_CRCERROR : ZIP_BADZIPFILE;
		} finally {
			try {
				archive.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The text that tells the user what an error code means.
	 */
	public static int errorMessageId(int code) {
		switch (code) {
		case ZIP_ERRNO:
			return R.string.zip_errno;
		case ZIP_BADZIPFILE:
			return R.string.zip_badzipfile;
		case UNZ_CRCERROR:
			return R.string.zip_wrong_password;
		default:
			return R.string.zip_internalerror;
		}
	}
}
