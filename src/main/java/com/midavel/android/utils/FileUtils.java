/*
 * Downloads an HTTP response body into a file under a folder named after the app package on
 * external storage, reporting percentage progress through the given command. saveFile builds the
 * file path from the URL path, rejects paths that resolve outside that folder, creates parent
 * folders, then streams the body. APP_DIR is read from AppActivity.instance when the class first
 * loads, so that instance must already exist.
 */
package com.midavel.android.utils;

import android.content.Context;
import android.os.Environment;

import com.midavel.android.AppActivity;
import com.midavel.android.services.BaseCommand;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;

/**
 * <p>Class for saving and find files in external and internal storage</p>
 */
public class FileUtils {
    private final static String APP_DIR = AppActivity.instance.getPackageName();
    
    /**
     * External storage is always treated as writable
     */
    private static boolean isEnabledWrite(){
        return true;
    }
    
    /**
     * Returns the path to the folder with the application files
     */
    private static File getLeftPart(){
        // Returns null when the external storage root does not exist; saveFile turns that into a
        // RuntimeException.
        File file = Environment.getExternalStorageDirectory();
        boolean isSdCard = file.exists();
        return isSdCard ? new File(file , APP_DIR) : null;
    }
    
    /**
     * Checks that the file lies inside the given folder
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        // Canonical paths resolve '..' segments and symbolic links, so a URL path such as /../x
        // cannot leave the folder through its text alone.
        String folderPath = folder.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The trailing separator stops a sibling such as /sdcard/app2/f from matching the folder
        // /sdcard/app.
        String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
        return filePath.startsWith(prefix);
    }
    
    /**
     * Saving a file on external storage
     */
    private static void saveFileExternalStorage(BaseCommand command, File local , HttpURLConnection connection) throws IOException {
        FileOutputStream out = new FileOutputStream(local, true);
        InputStream in = connection.getInputStream();
        
        byte[] buffer = new byte[1024];
        
        long all = connection.getContentLength();
        // summ is the byte count of one percent; getContentLength gives -1 when the length is
        // unknown, and -1 / 100 is 0 in integer division, as is any length below 100, so those
        // downloads send no progress.
        long summ = all / 100;
        
        long size = 0;
        
        int count = 0, progress = 0, old;

        while( (count = in.read(buffer)) != -1){
            size += count;
            out.write(buffer, 0 , count);
            
            old = progress;
            // no progress for unknown or tiny content lengths
            if (summ > 0) {
                progress = (int) (size / summ);
            }
            
            // show progres
            if (old > 0 && old < progress) {
                command.sendProgress(progress);
            }
        }
        
        out.close();
        in.close();
    }
    
    /**
     * Saving a file on a private place on internal storage
     */
    private static void saveFileInternalStorage(BaseCommand command, File local , HttpURLConnection connection) throws IOException {
        // Writes into the app's private internal file area under the name local.toString(), with
        // the same progress rule as the external-storage version.
        FileOutputStream out = AppActivity.instance.openFileOutput(local.toString(), Context.MODE_PRIVATE);
        
        InputStream in = connection.getInputStream();
        
        byte[] buffer = new byte[1024];
        
        long all = connection.getContentLength();
        long summ = all / 100;
        
        long size = 0;
        
        int count = 0, progress = 0, old;

        while( (count = in.read(buffer)) != -1){
            size += count;
            out.write(buffer, 0 , count);
            
            old = progress;
            // no progress for unknown or tiny content lengths
            if (summ > 0) {
                progress = (int) (size / summ);
            }
            
            // show progres
            if (old > 0 && old < progress) {
                command.sendProgress(progress);
            }
        }
        
        out.close();
        in.close();
    }

    /**
     * <p>Saving the file</p>
     */
    public static File saveFile(BaseCommand command, HttpURLConnection connection) throws URISyntaxException, IOException {
        File leftPart = getLeftPart();
        
        if (leftPart == null ) {
            throw new RuntimeException("leftPart");
        }
        
        // A URL path such as /files/a.pdf lands under the app folder as files/a.pdf.
        File local = new File(leftPart, connection.getURL().getPath());
        
        if (!isInsideFolder(leftPart, local)) {
            throw new IOException("File path is outside of the application folder");
        }
        
        // The result of mkdirs is not checked; if the folders cannot be made, opening the output
        // stream fails instead.
        local.getParentFile().mkdirs();
        
        // Leaves either no file or a new empty one, so the append-mode write starts with no old
        // bytes.
        if (local.exists()) local.delete();
        else local.createNewFile();
        
        FileUtils.saveFileExternalStorage(command, local, connection);
        
        return local;
    }
}
