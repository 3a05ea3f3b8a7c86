/*
 * Packs a file or directory tree into a .zip file and unpacks a zip file or stream into a
 * directory. zip picks the target directory and name, zipToFile opens the output, zipToStream
 * wraps it in a ZipOutputStream, and compress walks the tree writing one entry per regular file.
 * The unZip overloads reduce their inputs to unZip(InputStream, String). That overload writes each
 * entry under the target path once entryTarget has checked its canonical path, and returns the
 * files it wrote.
 */
package com.melvavel.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * 提供zip与unzip
 */

public class ZipUtils {
    /**
     * <br>功能简述:zip 未指定路径时，zip路径为当前文件父级路径
     * @param sourceFile
     * @return 生成后的zip文件
     * @throws IOException
     */
	public static File zip(File sourceFile) throws IOException {
		return zip(sourceFile,null);
	}
	/**
     * <br>功能简述: zip
     * @param sourceFile 源文件或者源文件夹
     * @param targetDir 生成zip到指定路径
     * @return 生成后的zip文件
     * @throws IOException
     */
	public static File zip(File sourceFile, String targetDir) throws IOException {
		File targetZip = null;
		// The parent of the absolute path plus a slash, used as the default target directory.
		String parentPath = sourceFile.getAbsoluteFile().getParent()+"/";
		if(targetDir == null){
			targetDir = parentPath;
		} else if(targetDir != null && !targetDir.endsWith("/")){
			targetDir = targetDir+"/";
		}
		File td = new File(targetDir);
		// A missing target directory is created, while an existing plain file at that path is
		// rejected with IOException.
		if(!td.exists()){
			td.mkdirs();
		} else {
			if(td.isFile())
			{
				throw new IOException("指定目标为文件");
			}
		}
		String fileName = sourceFile.getName();
		// Only the last extension is dropped: archive.tar.gz gives archive.tar.zip, and a name
		// starting with a dot such as .cfg (pointPos 0) keeps its full name, giving .cfg.zip.
		int pointPos = sourceFile.getName().lastIndexOf('.');
		if(pointPos > 0){
			fileName = fileName.substring(0, pointPos);
		}
		targetZip = new File(targetDir+fileName+".zip");
		// A failed write is reported by returning null rather than by throwing.
		boolean success = zipToFile(sourceFile, targetZip);
		if(!success){
			targetZip = null;
		}
		return targetZip;
	}    
    
	/**
	 * 将source压缩至指定文件,成功返回true
	 * @param source
	 * @param targetFile
	 * @return
	 */
	public static boolean zipToFile(File source, File targetFile){
		boolean success = false;
		try {
			// A target that cannot be opened is reported as false; otherwise the stream goes to
			// zipToStream, which closes it on both success and failure.
			FileOutputStream fos = new FileOutputStream(targetFile);
			success = zipToStream(source, fos);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * 将source压缩至指定文件流,成功返回true
	 * @param source
	 * @param out
	 * @return
	 */
	public static boolean zipToStream(File source, OutputStream out){
		boolean success = false;
		try {
			ZipOutputStream zos = new ZipOutputStream(out);
			// Entry names are relative to the source's parent, so zipping the directory /d/logs
			// gives entries such as /logs/a.txt that keep the top folder.
			compress(zos,source.getAbsoluteFile().getParent(), source);
			// Closing the ZipOutputStream writes the archive's central directory and closes out;
			// without it the zip is incomplete.
			zos.close();
			success = true;
		} catch (IOException e) {
			e.printStackTrace();
			try {
				// On failure only out is closed here, and the error surfaces as the false return.
				out.close();
			} catch (IOException e1) {
			}
		}
		return success;
	}

    /** 
     * 压缩文件或文件夹
     *  
     * @param basePath zip存储到文件的父层路径
     * @param srcFile 源文件或源文件夹
     * @throws IOException 
     */  
    private static void compress(ZipOutputStream zos, String basePath, File srcFile) throws IOException {  
        // A directory adds no entry of its own, so an empty directory leaves nothing in the
        // archive.
        if (srcFile.isDirectory()) {
        	File[] files = srcFile.listFiles();
        	for(File f: files){
        		compress(zos, basePath, f);
        	}
        } else {
            byte[] buf = new byte[1024 * 4];  
            // Cuts the basePath prefix off the absolute path. For basePath /a and file
            // /a/b/c.txt, the entry name is /b/c.txt.
            ZipEntry zipEntry = new ZipEntry(srcFile.getAbsolutePath().substring(basePath.length()));  
            FileInputStream fis = new FileInputStream(srcFile);  
            try {
                // The file is opened before the entry is started, so an unreadable file throws
                // before any entry is begun.
                zos.putNextEntry(zipEntry);  
                int len;  
                while ((len = fis.read(buf)) != -1) {  
                    zos.write(buf, 0, len);  
                }  
            } finally {
                fis.close();  
            }
            // closeEntry ends this entry before the next putNextEntry.
            zos.closeEntry();
            zos.flush();
        }
    }     
    
    /**
     * 将压缩文件解压到原文件父级路径下，返回所有文件的File对象
     * @param source
     * @return
     * @throws IOException
     */
    public static List<File> unZip(File source) throws IOException {
    	return unZip(source,null);
    }
    /**
     * 将压缩文件解压到至指定路径，返回所有文件的File对象
     * @param source
     * @param targetPath
     * @return
     * @throws IOException
     */
    public static List<File> unZip(File source, String targetPath) throws IOException {
    	// A null or non-file source gives an empty list without reading anything.
    	List<File> resultFileList = new ArrayList<File>(0);
    	if(source == null){
    		return resultFileList;
    	} else {
    		if(!source.isFile()){
    			return resultFileList;
    		} else {
    			// The default target is the zip file's own directory.
    			targetPath = targetPath == null ? source.getParent() : targetPath;
    			// When targetPath is non-null, this stream is closed in unZip(InputStream, String)
    			// when its ZipInputStream is closed.
    			InputStream in = new FileInputStream(source);
    			resultFileList = unZip(in, targetPath);
    		}
    	}
    	return resultFileList;
    }
    
    /**
     * 解压输入流到指定路径，输出后会关闭输入流，返回所有文件的File对象
     * @param source
     * @param targetPath
     * @return
     * @throws IOException
     */
    public static List<File> unZip(InputStream source, File targetPath) throws IOException {
    	List<File> resultFileList = new ArrayList<File>(0);
    	if(source == null){
    		return resultFileList;
    	} else {
    		if(targetPath == null){
    			return resultFileList;
    		} else {
    			// A file given as the target stands for its directory, and a directory that cannot
    			// be written yields an empty list.
    			if(targetPath.isFile()){
    				targetPath = targetPath.getParentFile();
    			} 
    			if(targetPath.canWrite()){
    				resultFileList = unZip(source, targetPath.toString());
    			}
    		}
    	}
    	return resultFileList;
    }
    
    public static List<File> unZip(InputStream source, String targetPath) throws IOException {
    	List<File> resultFileList = new ArrayList<File>(0);
    	if(source == null){
    		return resultFileList;
    	} else {
    		// A null targetPath returns an empty list without reading the stream.
    		if(targetPath != null){
    	    	resultFileList = new ArrayList<File>();
    	    	ZipInputStream zis = new ZipInputStream(source);
    	    	ZipEntry entry = null;
    	    	try {
    				while((entry = zis.getNextEntry()) != null){
    	    			// An entry that resolves outside targetPath throws IOException, which ends
    	    			// the whole extraction; files written before it stay on disk.
    	    			File targetFile = entryTarget(targetPath, entry.getName()); // 导出文件名
    	    			if(entry.isDirectory()){
							targetFile.mkdirs();								
    	    			} else {
    	    				OutputStream out = null;
    						// Parent folders are created here as well, since an archive need not
    						// list a folder entry before its files.
    						targetFile.getParentFile().mkdirs();
    						out = new FileOutputStream(targetFile);
    						byte[] b = new byte[1024*4];
    						int tmpInt = -1;
    						try {
    							while((tmpInt = zis.read(b)) != -1){
    								out.write(b, 0, tmpInt);
    							}
    							out.flush();
    						} finally {
    							out.close();
    						}
    						// Only regular files are listed; directory entries are created but not
    						// returned.
    						resultFileList.add(targetFile);
    	    			}
    	    		}
    				zis.closeEntry();
    	    	} finally {
    				zis.close();	
    	    	}
    		}
    	}
    	return resultFileList;
    }  

    private static File entryTarget(String targetPath, String entryName) throws IOException {
    	// Both paths are made canonical so that .. segments and symlinks are resolved before they
    	// are compared.
    	String basePath = new File(targetPath + "/").getCanonicalPath();
    	// The added separator makes the prefix test match whole path components, so a base of
    	// /tmp/out does not accept /tmp/outside/x.
    	String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    	File targetFile = new File(targetPath + "/" + entryName);
    	String filePath = targetFile.getCanonicalPath();
    	// Example: targetPath /t with entry ../x resolves to /x, which neither equals /t nor
    	// starts with /t/, so it throws.
    	if (!filePath.equals(basePath) && !filePath.startsWith(prefix)) {
    		throw new IOException("解压路径超出目标目录:" + entryName);
    	}
    	return targetFile;
    }

}
