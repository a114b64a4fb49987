/*
 * Exposes the app's stored clipboard text to other apps as a content provider, but only when the
 * session policy permits pasting into the current paste URL. query applies the policy check,
 * records the allow or block decision with the session connection, and returns a one-row,
 * one-column cursor. openTypedAssetFile reuses query and streams that cursor's text through a pipe
 * filled by writeDataToPipe. The only type offered is text/plain, and insert, update and delete
 * throw. Clipboard text, paste URL and session are read from ThisApp's shared static state.
 */
package com.garnozo.flamingo.android.app;

import android.content.ClipDescription;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import com.garnozo.flamingo.android.R;
import com.garnozo.flamingo.session.Session;
import com.garnozo.common.Logger;
import com.garnozo.common.LoggerFactory;
import com.garnozo.util.LoggerCache;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

public class ClipboardContentProvider extends
    ContentProvider implements ContentProvider.PipeDataWriter {

  static {
    LoggerFactory.initialize(LoggerCache.getInstance());
  }

  private static final Logger log = LoggerFactory.getLogger("Garnozo.Clipboard");
  
  private static final ClipDescription plainTextDescription = 
      new ClipDescription(null, new String[]{ ClipDescription.MIMETYPE_TEXT_PLAIN });

  /* (non-javadoc) 
   * @see android.content.ContentProvider#delete(android.net.Uri, java.lang.String, java.lang.String[])
   */
  
  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  /* (non-javadoc) 
   * @see android.content.ContentProvider#getStreamTypes(android.net.Uri, java.lang.String)
   */
  
  @Override
  public String[] getStreamTypes(Uri uri, String mimeTypeFilter) {
    // Returns null when the filter does not match text/plain, and openTypedAssetFile then falls
    // back to the superclass behavior.
    return plainTextDescription.filterMimeTypes(mimeTypeFilter);
  }

  /* (non-javadoc) 
   * @see android.content.ContentProvider#getType(android.net.Uri)
   */
  
  @Override
  public String getType(Uri uri) {
    return ClipDescription.MIMETYPE_TEXT_PLAIN;
  }

  /* (non-javadoc) 
   * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
   */
  
  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }
  
  /* (non-javadoc)
   * @see android.content.ContentProvider#onCreate()
   */

  @Override
  public boolean onCreate() {
    return true;
  }
  
  /* (non-javadoc)
   * @see android.content.ContentProvider#openTypedAssetFile(android.net.Uri, java.lang.String, android.os.Bundle)
   */
  
  @Override
  public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts)
      throws FileNotFoundException {
    AssetFileDescriptor fd;
    if (getStreamTypes(uri, mimeTypeFilter) != null) {
      Cursor clipboard = query(uri, null, null, null, null);
      if ((clipboard == null) || !clipboard.moveToFirst()) {
        throw new FileNotFoundException("clipboard is empty");
      }

      // openPipeHelper returns the read end at once and runs writeDataToPipe on a background
      // thread with the cursor as its argument, so the cursor is closed there rather than here.
      ParcelFileDescriptor pipe = openPipeHelper(uri, ClipDescription.MIMETYPE_TEXT_PLAIN, 
          opts, clipboard, this);
      // The length is unknown because the text is streamed rather than stored as a file.
      fd = new AssetFileDescriptor(pipe, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    } else {
      fd = super.openTypedAssetFile(uri, mimeTypeFilter, opts);
    }
    return fd;
  }

  /* (non-javadoc) 
   * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
   */

  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {
    
    // returns the stored clipboard text if the policy allows pasting into the current paste url
    
    Session session = ThisApp.getSession();
    
    CharSequence value = null;
    String pasteUrl = ThisApp.getPasteUrl();
    // With no paste URL set, no policy check runs and no decision is recorded.
    if (pasteUrl != null) {
      boolean blocked;
      if (session.getPolicy().isPasteAllowed(pasteUrl)) {
        log.debug("allowing paste");
        value = ThisApp.getClipboardText();
        blocked = false;
      } else {
        log.debug("blocking paste");
        // Queries from other apps arrive on binder threads, so the toast is shown on the main thread.
        new Handler(Looper.getMainLooper()).post(() ->
            Toast.makeText(ThisApp.getInstance(), R.string.error_pastingNotAllowed, Toast.LENGTH_SHORT)
            .show());
        blocked = true;
      }
      // Records the outcome for both branches, with blocked true only when the policy refused the
      // paste URL.
      session.getConnection().recordPasteDecision(pasteUrl, blocked);
    }

    // An absent value, whether from a missing paste URL or a blocked paste, becomes an empty
    // string, so the cursor always holds exactly one row.
    CharSequence toReturn = value;
    if (value == null) {
      toReturn = "";
    }
    
    MatrixCursor cursor = new MatrixCursor(new String[] { "value" });
    cursor.addRow(new Object[] { toReturn });
    
    return cursor;
  }
  
  /* (non-javadoc) 
   * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues, java.lang.String, java.lang.String[])
   */
  
  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  /* (non-javadoc) 
   * @see android.content.ContentProvider.PipeDataWriter#writeDataToPipe(android.os.ParcelFileDescriptor, android.net.Uri, java.lang.String, android.os.Bundle, java.lang.Object)
   */
  
  @Override
  public void writeDataToPipe(ParcelFileDescriptor output, Uri uri, String mimeType, Bundle opts,
      Object args) {
    
    Cursor cursor = (Cursor)args;
    PrintWriter writer = null;
    
    try {
      writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(output.getFileDescriptor()), "UTF-8"));
      // Reads column 0 of the cursor's current row, which is the value column positioned by
      // moveToFirst in openTypedAssetFile.
      writer.append(cursor.getString(0));
      writer.flush();
      
    } catch (UnsupportedEncodingException e) {
      log.info("UTF-8 is unsupported", e);
      
    } finally {
      // Closes the cursor and the writer even when the UTF-8 writer could not be created.
      cursor.close();
      if (writer != null) {
        writer.close();
      }
    }
  }
}
