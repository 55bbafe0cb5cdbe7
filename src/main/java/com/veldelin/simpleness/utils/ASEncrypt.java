/*
 * XORs every byte of a file with the low 8 bits of key and writes it back in place, 8 KB at a
 * time, so running it twice with the same key restores the file.
 */
package com.veldelin.simpleness.utils;

import java.io.IOException;
import java.io.RandomAccessFile;

public class ASEncrypt {

	//文件每个字节与key异或，原地加密/解密
	public static void FileEncrypt(String path, char key) {
		RandomAccessFile file = null;
		try {
			file = new RandomAccessFile(path, "rw");
			byte[] buffer = new byte[8192];
			long pos = 0;
			int len;
			while ((len = file.read(buffer)) != -1) {
				for (int i = 0; i < len; i++) {
					buffer[i] ^= key;
				}
				// Seek back because read moved the pointer past this chunk; after the write it
				// sits at pos + len, where the next read must start.
				file.seek(pos);
				file.write(buffer, 0, len);
				pos += len;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (file != null) {
				try {
					file.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
