/*
 * Keeps small amounts of data as files in a directory on external storage, either as key/value
 * properties files or as line lists. File names, keys, values and lines all pass through
 * str2binary (Base64 of the UTF-8 bytes) before reaching disk, and readers decode with binary2str.
 * getAllProperties is the exception and returns keys and values still encoded. getDataPath builds
 * every path and creates the directory when needed. Errors are logged and swallowed, and readers
 * return null when the file is absent.
 */
package com.netease.pushservice.utils;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class FileUtil {

	private static final String LOGTAG = LogUtil
			.makeLogTag(FileUtil.class);

	/*************************************************************************
	 ******************************** Methods ********************************
	 *************************************************************************/
	private static String getDataPath(String file) {
		LogUtil.d(LOGTAG, "getDataPath()...");
		// The file name is encoded as well, so callers always pass the plain name and must never
		// build the path themselves.
		file = str2binary(file);
		String rootPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		String path = rootPath + File.separator
				+ Constants.NETEASE_DIR;
		File f = new File(path);
		// mkdir creates only the last directory level and its result is ignored, so a failure
		// surfaces later as an IOException in the caller.
		if (!f.exists()) {
			f.mkdir();
		}
		path = path + File.separator + file;
		return path;
	}

	/***
	 * judge whether exist file in the data directory
	 * 
	 * @param file
	 * @return
	 */
	public static boolean dataFileExists(String file) {
		LogUtil.d(LOGTAG, "dataFileExists()...");
		String path = getDataPath(file);
		File f = new File(path);
		return f.exists();
	}

	/***
	 * save the properties to the target file
	 * 
	 * @param file
	 * @param field
	 * @param value
	 */
	public static void writeProperty(String file, String field, String value) {
		LogUtil.d(LOGTAG, "writeProperty()...");
		String path = getDataPath(file);
		Properties prop = new Properties();
		try {
			File f = new File(path);
			// Creating the file first keeps the FileInputStream below from throwing on the first
			// write; loading an empty file gives an empty Properties.
			if (!f.exists()) {
				f.createNewFile();
			}
			InputStream fis = new FileInputStream(f);
			prop.load(fis);
			// close inputstream
			fis.close();
			// The input stream is closed before this stream opens the same path, which truncates
			// the file, and the whole property set is then rewritten with the new entry.
			OutputStream fos = new FileOutputStream(path);
			// A null or empty value becomes "", which getProperty later reports as null.
			prop.setProperty(str2binary(field), str2binary(value));
			// The header comment that store writes contains the unencoded field name.
			prop.store(fos, "Update '" + field + "' value");
			// close outputstream
			fos.close();
		} catch (Exception e) {
			LogUtil.e(LOGTAG, "write property failed -->IOException", e);
		}
	}

	/***
	 * get the property from the target file
	 * 
	 * @param file
	 * @param key
	 * @return
	 */
	public static String getProperty(String file, String key) {
		LogUtil.d(LOGTAG, "getValue()...");
		String path = getDataPath(file);
		if (!dataFileExists(file)) {
			return null;
		}
		Properties props = new Properties();
		try {
			InputStream in = new BufferedInputStream(new FileInputStream(path));
			// load and close inputstream
			props.load(in);
			in.close();
			key = str2binary(key);
			// An absent key gives null, binary2str turns null into "", and the check below turns
			// "" into null, so a missing key and an empty stored value both return null.
			String value = props.getProperty(key);
			value = binary2str(value);
			if (value.equals("")) {
				value = null;
			}
			return value;
		} catch (IOException e) {
			LogUtil.e(LOGTAG, "get property failed -->IOException", e);
			return null;
		}
	}

	/**
	 * Keys and values come back Base64-encoded, so the caller must decode them with binary2str.
	 */
	public static Properties getAllProperties(String file) {
		LogUtil.d(LOGTAG, "getAllValues()...");
		String path = getDataPath(file);
		if (!dataFileExists(file)) {
			return null;
		}
		Properties props = new Properties();
		try {
			InputStream in = new BufferedInputStream(new FileInputStream(path));
			// load and close inputstream
			props.load(in);
			in.close();
			return props;
		} catch (IOException e) {
			LogUtil.e(LOGTAG, "get property failed -->IOException", e);
			return null;
		}
	}

	/***
	 * remove the target field from the file
	 * 
	 * @param file
	 * @param key
	 */
	public static void removeValue(String file, String key) {
		LogUtil.d(LOGTAG, "removeValue()...");
		LogUtil.i(LOGTAG, "filename:" + file + ", key:" + key);
		String path = null;
		if (dataFileExists(file)) {
			path = getDataPath(file);
			Properties prop = new Properties();
			try {
				InputStream fis = new FileInputStream(path);
				prop.load(fis);
				// Removes the encoded key; if the key is absent the file is still rewritten
				// unchanged.
				prop.remove(str2binary(key));
				fis.close();
				OutputStream fos = new FileOutputStream(path);
				prop.store(fos, "Remove '" + key + "' value");
				fos.close();
			} catch (IOException e) {
				LogUtil.e(LOGTAG, "remove property failed -->IOException");
			}
		}
	}

	/***
	 * append the value to the end of the target file
	 * 
	 * @param file
	 * @param value
	 */
	public static void writeValue(String file, String value) {
		LogUtil.d(LOGTAG, "writeValue()...");
		LogUtil.i(LOGTAG, "filename:" + file + ", value:" + value);
		String path = getDataPath(file);
		try {
			File f = new File(path);
			if (!f.exists()) {
				f.createNewFile();
			}
			// Append mode adds one encoded line per call, and the file is opened and closed each
			// time.
			PrintWriter pw = new PrintWriter(new FileWriter(f, true));
			value = str2binary(value);
			pw.println(value);
			pw.flush();
			pw.close();
		} catch (IOException e) {
			LogUtil.e(LOGTAG, "write value failed -->IOException", e);
		}
	}

	/***
	 * append a bundle of values to the end of target file
	 * 
	 * @param file
	 * @param set
	 */
	public static void writeValues(String file, Set<String> set) {
		LogUtil.d(LOGTAG, "writeValues()...");
		// No duplicate check, so a value already in the file is appended again; getValues
		// collapses such repeats.
		for (String value : set) {
			writeValue(file, value);
		}
	}

	/***
	 * get all the values as a set in the target file
	 * 
	 * @param file
	 * @return
	 */
	public static Set<String> getValues(String file) {
		LogUtil.d(LOGTAG, "getValues()...");
		if (!dataFileExists(file)) {
			return null;
		}
		String path = getDataPath(file);
		BufferedReader br = null;
		String value = "";
		Set<String> set = new HashSet<String>();
		try {
			File f = new File(path);
			br = new BufferedReader(new FileReader(f));
			while (true) {
				String temp = br.readLine();
				if (temp == null) {
					break;
				} else {
					// Blank lines are skipped, decoded empty strings are dropped, and the HashSet
					// merges duplicate lines without keeping their order.
					if (!temp.equals("")) {
						LogUtil.i(LOGTAG, "value is :" + temp);
						value = binary2str(temp);
						if (!value.equals("") && value != null) {
							set.add(value);
						}
					}
				}
			}
		} catch (IOException e) {
			LogUtil.e(LOGTAG, "read value failed -->IOException", e);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					LogUtil.e(LOGTAG, "close reader failed -->IOException", e);
				}
			}
		}
		// If reading fails partway, the lines read so far are returned rather than null.
		return set;
	}

	/***
	 * delete the target file
	 * 
	 * @param file
	 */
	public static void deleteFile(String file) {
		LogUtil.d(LOGTAG, "deleteFile()...");
		if (dataFileExists(file)) {
			String path = getDataPath(file);
			File f = new File(path);
			f.delete();
		}
	}

	// encodes the UTF-8 bytes of a string as Base64; null or empty gives ""
	public static String str2binary(String str) {
		String encryptStr;
		byte[] strArray = null;
		if (str != null && !str.equals("")) {
			try {
				strArray = str.getBytes("utf-8");
			} catch (UnsupportedEncodingException e) {
				LogUtil.e(LOGTAG,
						"string get bytes failed -->UnsupportedEncodingException",
						e);
			}
		}
		// If getBytes fails, strArray stays null and the result is "", the same as for null or
		// empty input.
		if (strArray == null) {
			encryptStr = "";
		} else {
			encryptStr = Base64.encode(strArray);
		}
		return encryptStr;
	}

	// decodes a Base64 string back to UTF-8 text; null or empty gives ""
	public static String binary2str(String encryptStr) {
		String str = "";
		if (encryptStr == null || encryptStr.equals("")) {
			return str;
		} else {
			byte[] encryptArray = Base64.decode(encryptStr);
			// If decoding yields null, "" is returned, so a caller cannot tell bad input from
			// empty input.
			if (encryptArray != null) {
				try {
					str = new String(encryptArray, "utf-8");
				} catch (UnsupportedEncodingException e) {
					LogUtil.e(LOGTAG,
							"new string error -->UnsupportedEncodingException",
							e);
				}
			}
		}
		return str;
	}
}
