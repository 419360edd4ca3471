/*
 * Unpacks a ZIP archive into a directory and packs a file or directory tree into a ZIP. Unpacking
 * checks each entry for a '..' path segment, then either makes the directory or copies the entry
 * into a file whose parent folders getEntryFile creates. Names are re-decoded from ISO-8859-1
 * bytes as GB2312. Packing recurses: compressEntry hands directories to compressDirectory, which
 * adds the directory name and a slash to the base prefix. It hands files to compressFile, which
 * writes one entry named base plus file name.
 */
package com.melvera.redkangaroo.family.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * ZIP解压、压缩
*/
public class ZipUtils {
	
	/**
	 * 读取文件缓存
	 */
	private static final int BUFFER_SIZE = 8192; //8K

	/**
	 * 解压
	 * unzip
	 * @param zipFile	压缩格式文件
	 * @param targetDir 解压到的目标目录，需以'/'结束
	 * @return	成功返回0
	 */
	public static final int unzip(File zipFile,String targetDir) throws ZipException,IOException{
		ZipFile zip = new ZipFile(zipFile);
		
		Enumeration<? extends ZipEntry> en = zip.entries();
		
		byte[] buffer = new byte[1024];
		while(en.hasMoreElements()){
			ZipEntry entry = en.nextElement();
			// Runs before anything for this entry is written, so a name like a/../b.txt throws
			// ZipException; entries already extracted remain on disk.
			checkEntryName(entry.getName());
			if (entry.isDirectory()){
				String name = targetDir + entry.getName();
				// Reads the name's ISO-8859-1 bytes as GB2312, the same conversion getEntryFile
				// applies to each path part.
				String decodeName = new String(name.getBytes("8859_1"),"GB2312");
				File dir = new File(decodeName);
				dir.mkdir();	
				continue;
			}
			
			OutputStream os = new BufferedOutputStream(new FileOutputStream(getEntryFile(targetDir, entry.getName())));
			InputStream is = new BufferedInputStream(zip.getInputStream(entry));
			
			int readLength;
			while((readLength = is.read(buffer,0,1024))!=-1){
				os.write(buffer,0,readLength);
			}
			is.close();
			os.close();
		}
		
		zip.close();
		return 0;
	}
	
	private static void checkEntryName(String entryName) throws ZipException{
		// Splits on both forward and back slashes, so '..' is caught with either separator.
		for (String part : entryName.split("[/\\\\]")){
			if ("..".equals(part)){
				throw new ZipException("invalid entry name: "+entryName);
			}
		}
	}
	
	private static File getEntryFile(String rootPath,String entryName){
		// For 'a/b/c.txt' the loop appends a and b under rootPath, creates them if missing, then
		// appends c.txt.
		String[] names = entryName.split("/");
		File file;
		
		if (names.length>1){
			file = new File(rootPath);
			for (int i=0;i<names.length-1;i++){
				String name = names[i];
				try{
					name = new String(name.getBytes("8859_1"),"GB2312");
				}catch(UnsupportedEncodingException e){
					e.printStackTrace();
				}
				file = new File(file,name);
			}
			if (!file.exists()){
				file.mkdirs();
			}
			String name = names[names.length-1];
			try{
				name = new String(name.getBytes("8859_1"),"GB2312");
			}catch(UnsupportedEncodingException e){
			}
			file = new File(file,name);
		}else{
			// A name without '/' is used as given, with no GB2312 re-decoding.
			file = new File(rootPath);
			file =  new File(file,entryName);
		}
		
		return file;
	}

	/**
	 * 压缩文件(夹)
	 * @param source 要压缩的文件(夹)，可以是文件夹
	 * @param target 压缩成的ZIP文件
	 * @return 压缩成功，返回true
	 */
	public static final boolean zip(File source,File target){
		boolean flag = false;
		if (source.exists()){
			// Only a plain file is deleted; if target is a directory, opening the output stream
			// fails and false is returned.
			if (target.exists() && target.isFile()){
				target.delete();
			}
			
			ZipOutputStream zos = null;
			try{
				zos = new ZipOutputStream(new CheckedOutputStream(new FileOutputStream(target),new CRC32()));
				// An empty base makes entry names start with the source's own name, so zipping a
				// folder 'logs' yields entries like 'logs/a.txt'.
				compressEntry(source, zos, "");
				zos.flush();
				// compressFile catches its own errors, so an unreadable file does not stop this
				// from becoming true.
				flag = true;
			}catch(Exception e){
				Log.e("rk","can not compress: "+e.getMessage());
			}finally{
				if (zos!=null){
					try{
						zos.close();
					}catch(IOException e2){}
				}
			}
		}
		return flag;
	}
	
	/**
	 * 递归压缩方法
	 */
	private static final void compressEntry(File sourceFile, ZipOutputStream zos, String base) {
		if (sourceFile.isDirectory()) {// 判断是否为目录
            Log.e("rk","压缩："+base+sourceFile.getName());
            compressDirectory(sourceFile, zos, base);
        }else{// 如果是文件，对文件用ZipEntry包装
        	Log.e("rk","压缩："+base+sourceFile.getName());
            compressFile(sourceFile, zos, base);
        }
	}
	
	private static final void compressDirectory(File dir, ZipOutputStream zos, String base) {
		if (dir.exists()){
			// 如果是目录，取得目录下所有文件信息
	        File[] files = dir.listFiles();
	        for (int i = 0; i < files.length; i++) {
	            // 递归调用
	        	compressEntry(files[i], zos, base + dir.getName() + "/");
	        }			
		}
    }
	
	private static final void compressFile(File dir, ZipOutputStream zos, String base) {
		if (dir.exists()){
			try{
				BufferedInputStream is = new BufferedInputStream(new FileInputStream(dir));
				// The name is the accumulated relative path: base 'logs/sub/' plus 'x.log' gives
				// 'logs/sub/x.log'.
				ZipEntry entry = new ZipEntry(base+dir.getName());
				zos.putNextEntry(entry);  
				
				byte[] buffer = new byte[BUFFER_SIZE];
				int readCount = 0;
				while ((readCount = is.read(buffer, 0, BUFFER_SIZE)) != -1) {
					zos.write(buffer, 0, readCount);
				}
				is.close();
			}catch(Exception e){
				Log.e("rk","can not compress file: "+e.getMessage());
			}
		}
		
    }	

}
