/*
 * Packs each given file into one zip at the target path, copying it in 2048-byte chunks under the
 * text after its last slash. Any failure is only logged, so callers cannot tell a finished archive
 * from a partial one.
 */
package tw.prisazo.ledlight;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

// 將照片與記錄檔壓縮成一個 zip，每個檔案以自己的檔名存入
public class Compress {
    private static final int BUFFER = 2048;
    private String[] _files;
    private String _zipFile;

    public Compress(String[] files, String zipFile) {
        _files = files;
        _zipFile = zipFile;
    }

    public void zip() {
        try {
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(_zipFile));
            byte data[] = new byte[BUFFER];
            for (int i = 0; i < _files.length; i++) {
                BufferedInputStream origin = new BufferedInputStream(new FileInputStream(_files[i]), BUFFER);
                // "dir/photo.jpg" becomes entry "photo.jpg"; two inputs with one base name
                // collide, which ZipOutputStream rejects.
                out.putNextEntry(new ZipEntry(_files[i].substring(_files[i].lastIndexOf("/") + 1)));
                int count;
                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }
            out.close();
        } catch (Exception e) {
            Log.e("Compress", "zip err=" + e.toString());
        }
    }
}
