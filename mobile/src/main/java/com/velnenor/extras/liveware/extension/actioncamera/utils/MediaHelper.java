package com.velnenor.extras.liveware.extension.actioncamera.utils;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.support.annotation.Nullable;

import com.velnenor.extras.liveware.extension.actioncamera.ActionCameraApp;
import com.velnenor.extras.liveware.extension.actioncamera.CameraConstants;
import com.velnenor.extras.liveware.extension.actioncamera.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.AbstractMap;
import java.util.Locale;
import java.util.Map;

/**
 * A helper class to download and save a taken picture to the phone
 * memory card (external storage directory).
 */
public final class MediaHelper implements
        MediaScannerConnection.MediaScannerConnectionClient {

    private static final String LOG_TAG = MediaHelper.class
            .getSimpleName();

    private static final String MIME_TYPE = "image/jpeg";
    private static final String IMAGE_GENERIC_MIME_TYPE = "image/*";
    private static final String FILE_NAME_PREFIX = "ActionCamera-";
    private static final String IMAGE_SAVE_PATH = "/DCIM/ActionCamera/";
    private static final String IMAGE_FORMAT = ".jpg";
    /** Minimum amount of memory space (in KB) required for saving pictures */
    private static final int MINIMUM_AVAILABLE_SPACE = 500000; //< 500 MB

    /**
     * An {@link android.media.MediaScannerConnection} object. This is needed
     * for refreshing the internal gallery after saving the downloaded picture
     * to the storage.
     */
    private MediaScannerConnection mMediaScannerConnection;

    /**
     * Constructor.
     */
    public MediaHelper() {
        mMediaScannerConnection = new MediaScannerConnection(
                ActionCameraApp.getAppContext(), this);
    }

    /**
     * Removes all data for supplied paths from the media content provider.
     *
     * @param context a context.
     * @param paths the paths.
     */
    private void removeAllForPaths(Context context, String... paths) {
        // Null or empty paths return early. An empty selection would match, and so delete, every
        // row of the table.
        if (paths == null || paths.length == 0) {
            return;
        }

        String[] projection = new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.AudioColumns.DATA,
                MediaStore.Audio.AudioColumns.TITLE
        };

        StringBuilder selection = new StringBuilder();

        // Adds one "_data=?" per path, joined by OR, so each path is bound as an argument. For
        // example, two paths give "_data=? OR _data=?".
        for (int i = 0; i < paths.length; ++i) {
            if (selection.length() != 0) {
                selection.append(" OR ");
            }
            selection.append(MediaStore.Audio.AudioColumns.DATA).append("=?");
        }

        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, selection.toString(), paths, null);

        try {
            if (cursor != null) {
                // On an empty cursor moveToFirst fails and isAfterLast is true, so the loop body
                // never runs.
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    int rowId = cursor.getInt(cursor
                            .getColumnIndex(MediaStore.Audio.Media._ID));
                    Uri uri = ContentUris.withAppendedId(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rowId);
                    context.getContentResolver().delete(uri, null, null);
                    cursor.moveToNext();
                }
            }
        } catch (SQLException e) {
            // An SQLException is only logged. Rows deleted before it stay deleted, and the cursor
            // is still closed below.
            LogUtils.d(LOG_TAG, "SQLException: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns last saved Picture!
     */
    public File findLastSavedPicture() {
        // Returns null when the directory is missing or holds no picture. A file is taken only if
        // it is newer than the one found so far and ends in one of these extensions (compared in
        // lower case).
        final String[] imgFileExtensions = new String[] { "jpg", "png",
                "gif", "jpeg" };
        File lastSavedFile = null;
        String imgDirPath = Environment.getExternalStorageDirectory().toString() + IMAGE_SAVE_PATH;

        File[] files = new File(imgDirPath).listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (lastSavedFile == null || lastSavedFile.lastModified() < file.lastModified()) {
                    for (String imgString : imgFileExtensions) {
                        String filePath = file.getAbsolutePath().toLowerCase(Locale.US);
                        if (filePath.endsWith(imgString)) {
                            lastSavedFile = file;
                        }
                    }
                }
            }
        }

        return lastSavedFile;
    }

    /**
     * Downloads and saves the file to disk. Execute this method only in
     * background thread!
     *
     * @param imageUrl
     *            URL of the picture to download.
     * @return Status code (0 = fail, 1 = success, 2 = not enough space) and the
     *         image's fully qualified path. The path is empty if there is not
     *         enough space.
     */
    private Map.Entry<Integer, String> downloadAndSaveToDisk(String imageUrl) {
        // The status code and path are returned together. The path stays "" when space runs short.
        int statusCode = CameraConstants.SAVE_OK; /** 0 = fail, 1 = success, 2 = not enough space */
        String imgDirPath;
        String imgFilePath = ""; /** Image file path including file's name */
        /** 1.) Make sure that phone has memory space for the new picture */
        if (getAvailableSpaceInKB() > MINIMUM_AVAILABLE_SPACE) {
            /** 2.) Write local file to disk. */
            long timeStamp = System.currentTimeMillis();
            StringBuilder strBuilder = new StringBuilder();
            strBuilder.append(Environment.getExternalStorageDirectory().getAbsolutePath());
            strBuilder.append(IMAGE_SAVE_PATH);
            imgDirPath = strBuilder.toString();
            // The file is first written without an extension, for example
            // "ActionCamera-123456789", and gets ".jpg" only after the whole download is written.
            strBuilder.append(FILE_NAME_PREFIX).append(timeStamp);
            imgFilePath = strBuilder.toString();

            /** Create directory if it does not exist */
            File path = new File(imgDirPath);
            // exists() is checked first because mkdirs() returns false for a directory that
            // already exists.
            if (!path.exists() && !path.mkdirs()) {
                statusCode = CameraConstants.SAVE_FAIL;
                LogUtils.e(LOG_TAG, "Fail to create path: " + imgFilePath);
            } else {
                InputStream inputStream = null;
                FileOutputStream fileOutput = null;
                byte[] dataBuffer = new byte[2048];
                int bufferLength;
                File imgFile = new File(imgFilePath);
                try {
                    /** Create the file */
                    if (!imgFile.createNewFile()) {
                        statusCode = CameraConstants.SAVE_FAIL;
                    } else {
                        URL url = new URL(imageUrl);
                        /** Open input stream from url to be saved */
                        inputStream = new BufferedInputStream(url.openStream());
                        /** Open output stream to save file on disk */
                        fileOutput = new FileOutputStream(imgFilePath);
                        /** Read the content of the image and write it to disk */
                        while ((bufferLength = inputStream.read(dataBuffer)) > 0) {
                            fileOutput.write(dataBuffer, 0, bufferLength);
                        }
                        /** Add .jpg to the image file name */
                        imgFilePath += IMAGE_FORMAT;
                        imgFile.renameTo(new File(imgFilePath));
                    }
                } catch (FileNotFoundException e) {
                    LogUtils.e(LOG_TAG, "Fail to save file: " + imgFilePath, e);
                    statusCode = CameraConstants.SAVE_FAIL;
                } catch (IOException e) {
                    LogUtils.e(LOG_TAG, "Fail to save file: " + imgFilePath, e);
                    statusCode = CameraConstants.SAVE_FAIL;
                } finally {
                    if (fileOutput != null) {
                        try {
                            fileOutput.close();
                        } catch (IOException e) {
                            LogUtils.e(LOG_TAG, "Fail to close fileOutput: ", e);
                        }
                    }
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            LogUtils.e(LOG_TAG, "Fail to close inputStream: ", e);
                        }
                    }
                    /** Delete the failed file */
                    if (statusCode != CameraConstants.SAVE_OK) {
                        imgFile.delete();
                    }
                }
            }
        } else {
            statusCode = CameraConstants.SAVE_NO_SPACE;
        }
        return new AbstractMap.SimpleEntry<Integer, String>(statusCode, imgFilePath);
    }

    /**
     * Saves the downloaded image to phone memory card and triggers a media
     * scan of the file.
     *
     * This method communicates with the caller via a defined interface:
     * {@link MediaEventListener}.
     *
     * @param pictureUri
     *            URL of the picture to download.
     */
    public void savePictureOnPhone(final String pictureUri,
            @Nullable final MediaEventListener<String> listener) {
        // A null URL returns at once, and the listener is never called.
        if (pictureUri == null) {
           return;
        }
        /** Make sure this goes BG, to prevent UI thread starvation */
        new Thread() {
            @Override
            public void run() {
                /** Download and save picture to disk */
                Map.Entry<Integer, String> entry = downloadAndSaveToDisk(pictureUri);
                /** Indicate outcome to external interface */
                switch (entry.getKey()) {
                case CameraConstants.SAVE_FAIL:
                    /** Fail to download or save indicate user about this */
                    ActionCameraApp.shortToast(R.string.ACE_MSG_ERROR_TAKE_PICTURE);
                    if (listener != null) {
                        listener.onEventComplete(null, MediaEventListener.ERROR.NULL);
                    }
                    break;
                case CameraConstants.SAVE_OK:
                    /** Success! */
                    String imagePath = entry.getValue();
                    /** Trigger a media scan for this file */
                    scanFile(imagePath, MIME_TYPE, null);
                    Uri uri = Uri.fromFile(new File(imagePath));
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                    ActionCameraApp.getAppContext().sendBroadcast(intent);

                    // Only a successful save replaces mLastPicture. Failures leave the previous
                    // picture in place.
                    mLastPicture = new File(imagePath);
                    if (listener != null) {
                        listener.onEventComplete(imagePath, null);
                    }
                    break;
                case CameraConstants.SAVE_NO_SPACE:
                    /** No enough space on phone */
                    ActionCameraApp.shortToast(R.string.ACE_LOW_PHONE_MEMORY);
                    if (listener != null) {
                        listener.onEventComplete(null, MediaEventListener.ERROR.NOT_ENOUGH_SPACE);
                    }
                    break;
                default:
                    break;
                }
            }
        }.start();
    }

    /**
     * Helper method to scan the media files.
     * @param path The path to the file which should be scanned.
     * @param type The type of the file.
     * @param completedListener The object which is called when the file is scanned.
     */
    public void scanFile(String path, String type,
            MediaScannerConnection.OnScanCompletedListener completedListener) {
        MediaScannerConnection.scanFile(ActionCameraApp.getAppContext(),
                new String[] { path }, new String[] { type },
                completedListener);
    }


    /** Holds last downloaded and saved picture on external storage */
    private File mLastPicture;

    /**
     * Deletes the last picture from external storage.
     * @param listener Implementation of {@link MediaEventListener}
     */
    public void deleteLastPicture(@Nullable final MediaEventListener<Boolean> listener) {
        // Runs on the caller's thread. With no saved picture the listener gets (false,
        // NOT_SUCH_FILE). Otherwise the error is null and the result is whatever File.delete()
        // returned.
        boolean deleteResult = false;
        MediaEventListener.ERROR error = null;

        if (mLastPicture != null) {
            deleteResult = mLastPicture.delete();
            removeAllForPaths(ActionCameraApp.getAppContext(), mLastPicture.getPath());
            Uri uri = Uri.fromFile(new File(mLastPicture.getPath()));
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
            ActionCameraApp.getAppContext().sendBroadcast(intent);
            // Cleared even when the delete failed, so a second call reports NOT_SUCH_FILE.
            mLastPicture = null;
        } else {
            error = MediaEventListener.ERROR.NOT_SUCH_FILE;
        }

        if (listener != null) {
            listener.onEventComplete(deleteResult, error);
        }
    }

    /**
     * Get the last downloaded and saved file.
     *
     * @return last picture.
     */
    public File getLastPicture() {
        return mLastPicture;
    }

    /**
     * Returns the available space on external storage in kilobytes.
     *
     * @return available space in KB
     */
    public long getAvailableSpaceInKB() {
        final StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Both factors are cast to long before multiplying so the product cannot overflow int. For
        // example, 1,000,000 blocks × 4096 bytes = 4,096,000,000, which becomes 4,000,000 KB after
        // dividing by 1024.
        final long bytesAvailable = (long) stat.getAvailableBlocks() *
                (long) stat.getBlockSize();
        return bytesAvailable / 1024;
    }

    @Override
    public void onMediaScannerConnected() {
        // Scans only when a picture has been saved, using the generic image MIME type.
        if (mLastPicture != null) {
            mMediaScannerConnection.scanFile(mLastPicture.getAbsolutePath(),
                    IMAGE_GENERIC_MIME_TYPE);
        }
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // Disconnects after the first completed scan. Another scan needs a new connection.
        mMediaScannerConnection.disconnect();
    }

    /**
     * This interfaces supposes to broadcast event related to other methods in
     * this class.
     */
    public interface MediaEventListener<T> {
        enum ERROR {
            NULL, // Failed to download/save picture on disk e.g. network, I/O error
            NOT_SUCH_FILE, // Picture to delete does not exist
            NOT_ENOUGH_SPACE // Phone memory is not enough to save the pictures
        }
        /**
         * Called when the background task is completed.
         *
         * @param result Optional result object. Type is defined
         *            by implementing class.
         * @param error Optional error, {@code null} is no error.
         */
        void onEventComplete(T result, ERROR error);
    }

  }
