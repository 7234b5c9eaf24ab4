package com.cyrizo.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves files from the app's private `cacheDir/uploads/` directory to other
 *  packages as `content://` URIs. Insert, delete and update are no-ops. The
 *  single flat subdirectory keeps [getUriForFile]'s encoded path and
 *  [fileForUri]'s resolution inverse operations with no path hierarchy to
 *  sanitize. */
public class CacheFileProvider extends ContentProvider {
    /**
     * Must match the authority under which this provider is registered, or resolvers cannot route
     * the generated URIs to it.
     */
    public static final String AUTHORITY = "com.cyrizo.app.fileprovider";
    private static final String[] COLUMNS = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};

    public static Uri getUriForFile(File file){
        return Uri.parse("content://"+AUTHORITY+"/files/"+Uri.encode(file.getName()));
    }

    /** The only directory this provider will ever serve from. Created lazily. */
    public static File getUploadsDir(Context ctx){
        File dir = new File(ctx.getCacheDir(), "uploads");
        //noinspection ResultOfMethodCallIgnored
        if(!dir.exists()) dir.mkdirs();
        return dir;
    }

    @Override public boolean onCreate(){ return true; }

    private File fileForUri(Uri uri){
        String path = uri.getPath(); if(path==null) return null;
        // Everything up to the last slash is dropped, so "/files/a.jpg" resolves to "a.jpg".
        int slash = path.lastIndexOf('/'); if(slash>=0) path=path.substring(slash+1);
        String name = Uri.decode(path);
        if(name.contains("..")) return null;
        File f = new File(getUploadsDir(getContext()), name);
        return f.exists() ? f : null;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = fileForUri(uri);
        if(f==null || !f.exists()) throw new FileNotFoundException(uri.toString());
        // "r" opens read-only; "w", "rw" or "wt" open read-write.
        return ParcelFileDescriptor.open(f, mode!=null && mode.contains("w") ? ParcelFileDescriptor.MODE_READ_WRITE : ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] proj, String sel, String[] selArgs, String sort){
        File f = fileForUri(uri); if(f==null) return null;
        // A null projection returns both the name and size columns.
        if(proj==null) proj = COLUMNS;
        Object[] row = new Object[proj.length];
        for(int i=0;i<proj.length;i++){
            if(OpenableColumns.DISPLAY_NAME.equals(proj[i])) row[i]=f.getName();
            else if(OpenableColumns.SIZE.equals(proj[i])) row[i]=f.length();
            else row[i]=null;
        }
        MatrixCursor c = new MatrixCursor(proj, 1); c.addRow(row); return c;
    }

    @Override public String getType(Uri uri){
        // Unknown or missing files and unmapped extensions all report this generic type; e.g.
        // "Photo.JPG" maps through "jpg" to an image type.
        File f = fileForUri(uri); if(f==null) return "application/octet-stream";
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        if(dot>=0){
            String ext = name.substring(dot+1).toLowerCase();
            String mapped = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if(mapped!=null) return mapped;
        }
        return "application/octet-stream";
    }

    @Override public Uri insert(Uri uri, ContentValues values){ return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs){ return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs){ return 0; }
}
