package st.jibe.sdk.util;

import android.os.Bundle;
import android.text.TextUtils;

import com.brasavik.rcs.core.ims.service.sharing.transfer.ContentSharingTransferSession;
import com.brasavik.rcs.platform.file.FileStorage;

import java.io.File;
import java.io.IOException;

import st.jibe.sdk.client.filetransfer.FileTransferOption;
import st.jibe.sdk.client.filetransfer.FileTransferServiceResult;
import st.jibe.sdk.client.locationsharing.LocationSharingResult;
import st.jibe.sdk.filetransfer.http.message.FileInfo;
import st.jibe.sdk.filetransfer.http.message.HttpFileTransferPushMessage;

/**
 * File transfer utilities
 */
public final class FileTransferUtils {

    /**
     * Utility constructor to create FileTransferServiceResult.
     *
     * @param error the error code
     * @param info the additional information
     * @return FileTransferServiceResult
     */
    public static FileTransferServiceResult[] createFileTransferResults(int error, String info) {
        return new FileTransferServiceResult[] {
                new FileTransferServiceResult(0L, null, error, info)
        };
    }

    /**
     * Utility constructor to create LocationSharingResult.
     *
     * @param error the error code
     * @param info the additional information
     * @return LocationSharingResult
     */
    public static LocationSharingResult[] createLocationSharingResults(int error, String info) {
        return new LocationSharingResult[] {
                new LocationSharingResult(0L, null, error, info)
        };
    }

    /**
     * Gets target directory according to the file transfer option.
     *
     * @param option The file transfer setting
     * @return Directory path. Image and video directories may be not accessible!
     */
    public static String getTargetDirectory(FileTransferOption option) {
        String targetDirectory;

        switch(option) {
            case TARGET_IMAGE_DIRECTORY:
                targetDirectory = FileStorage.getInstance().getImageDirectory();
                break;
            case TARGET_VIDEO_DIRECTORY:
                targetDirectory = FileStorage.getInstance().getVideoDirectory();
                break;
            default:
                // Any option other than the image or video ones, including TARGET_DIRECTORY, falls
                // back to the generic directory.
                targetDirectory = FileStorage.getInstance().getFileDirectory();
        }

        return targetDirectory;
    }

    /**
     * Gets corresponding target directory for the MIME type. The target directory
     * is suitable for saving files with the given mime type.
     * @param mimeType a MIME type string
     * @return a directory path (or null)
     */
    private static String getTargetDirectoryForMime(String mimeType) {
        FileTransferOption option = getOptionForMimeType(mimeType);
        return getTargetDirectory(option);
    }

    /**
     * Gets the file transfer option for MIME type.
     * @param mimeType the MIME type string
     * @return TARGET_IMAGE_DIRECTORY or TARGET_VIDEO_DIRECTORY (or the most generic option)
     */
    public static FileTransferOption getOptionForMimeType(String mimeType) {
        FileTransferOption option;

        // Matching is by prefix and case-sensitive, so "IMAGE/png" goes to the generic directory.
        if (mimeType == null) {
            option = FileTransferOption.TARGET_DIRECTORY;
        } else if (mimeType.startsWith("image/")) {
            option = FileTransferOption.TARGET_IMAGE_DIRECTORY;
        } else if (mimeType.startsWith("video/")) {
            option = FileTransferOption.TARGET_VIDEO_DIRECTORY;
        } else {
            option = FileTransferOption.TARGET_DIRECTORY;
        }

        return option;
    }

    /**
     * Ensures directory path argument actually exists on device storage or attempts to create it otherwise.
     * @param targetDirectory a path to the target storage directory
     * @return true the directory exists or has been successfully created, false otherwise
     */
    public static boolean ensureDirectoryExists(String targetDirectory) {

        boolean isDirectoryExists = false;

        if (targetDirectory != null) {
            File dirfile = new File(targetDirectory);
            // exists() is also true for a regular file at that path, so it is reported as an
            // existing directory.
            if (dirfile.exists()) {
                isDirectoryExists = true;

            } else {
                // Try to create directory
                isDirectoryExists = dirfile.mkdirs();
            }
        }

        return isDirectoryExists;
    }

    /**
     * Gets a proper file that corresponds to the file's suggested name and MIME type.
     * @param fileInfo File exchange info holding the file name and MIME type
     * @return the target file, which is an absent placeholder on device storage, or null
     */
    public static File getTargetFile(FileInfo fileInfo) {
        File targetFile = null;

        // try to resolve the target directory by MIME type
        String targetDirectory = getTargetDirectoryForMime(fileInfo.getContentType());

        if (!TextUtils.isEmpty(targetDirectory) && ensureDirectoryExists(targetDirectory)) {

            int n = 0;
            String fileName = fileInfo.getFileName();

            File dir = new File(targetDirectory);
            targetFile = new File(dir, fileName);

            try {
                // Rejects names such as "../x" whose canonical path leaves the target directory;
                // null is returned instead of a file.
                if (!isInsideDirectory(dir, targetFile)) {
                    return null;
                }

                while (targetFile.exists()) {
                    // Collisions become "(1)name", "(2)name" and so on until a free name is found.
                    // The file is not created, so another caller may pick the same name.
                    targetFile = new File(dir, "(" + (++n) + ")" + fileName);
                }

                // The prefixed name is checked again because it changes the path that gets
                // canonicalized.
                if (!isInsideDirectory(dir, targetFile)) {
                    targetFile = null;
                }
            } catch (IOException e) {
                targetFile = null;
            }
        }

        return targetFile;
    }

    /**
     * Checks whether the file path resolves to a location inside the given directory.
     *
     * @param dir  the base directory
     * @param file the file to check
     * @return true if the file lies within the directory, false otherwise
     * @throws IOException if the canonical paths cannot be resolved
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        if (!dirPath.endsWith(File.separator)) {
            // The trailing separator stops a sibling such as "/a/dirX" from passing as inside
            // "/a/dir".
            dirPath = dirPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(dirPath);
    }

    /**
     * Provides a curated way to write file in SDK's default storage directory designated for received files.
     * The directory path is obtained based on the given MIME type of exchange.
     *
     * @param fileInfo the resource exchange DTO holding Content-Type header value
     * @param fileName the leaf name of the file path for the actual write operation
     * @return the file at the end of the provided path
     * @throws IOException in case of failure
     */
    public static File getFileInDefaultDirectory(FileInfo fileInfo, String fileName) throws IOException {

        String targetDirectory = getTargetDirectoryForMime(fileInfo.getContentType());

        if (TextUtils.isEmpty(targetDirectory)) {
            // Invalid path
            throw new IOException("Unable to obtain default target directory for " + fileInfo.getContentType());
        }

        if (!ensureDirectoryExists(targetDirectory)) {
            // Lack of access to the path
            throw new IOException("Unable to create default target directory " + targetDirectory);
        }

        File file = new File(new File(targetDirectory), fileName);
        // Unlike getTargetFile, this does not avoid existing files; the returned path may
        // overwrite one.
        if (!isInsideDirectory(new File(targetDirectory), file)) {
            throw new IOException("Invalid file name " + fileName);
        }

        return file;
    }

    private static String getTargetFileUri(FileInfo fileInfo) {
        File targetFile = getTargetFile(fileInfo);
        return targetFile == null ? null : targetFile.toURI().toString();
    }

    /**
     * Gets a bundle containing file transfer info that corresponds to the payload received over HTTP transport.
     *
     * @param transferSessionId   The transfer session ID
     * @param chatSessionId       The chat session ID
     * @param preview             The preview data, or null
     * @param fileTransferMessage The file transfer push message
     * @return Bundle
     */
    public static Bundle createHttpTransferBundle(
            long transferSessionId, long chatSessionId, byte[] preview, HttpFileTransferPushMessage fileTransferMessage) {

        FileInfo fileInfo = fileTransferMessage.getFileInfo();
        String fileUriString = FileTransferUtils.getTargetFileUri(fileInfo);
        String remoteContact = fileTransferMessage.getContact();

        // The thumbnail info is read only when a preview is present.
        String previewMimeType = preview != null ? fileTransferMessage.getThumbnailInfo().getContentType() : null;

        Bundle data = buildTransferBundle(remoteContact, transferSessionId, chatSessionId, fileInfo.getFileName(), fileInfo.getSize(), fileUriString, fileInfo.getContentType(), previewMimeType, preview);
        data.putString("jibe.intent.extra.messageid", fileTransferMessage.getMessageId());
        data.putString("jibe.intent.extra.remoteInstance", fileTransferMessage.getRemoteInstance());

        return data;
    }

    /**
     * Gets a bundle containing file transfer info that corresponds to a content sharing transfer session.
     *
     * @param transferSession The sharing session
     * @param transferSessionId Transfer session ID
     * @param chatSessionId The chat session ID
     * @return Bundle
     */
    public static Bundle createSharingTransferBundle(ContentSharingTransferSession transferSession, long transferSessionId, long chatSessionId) {

        String remoteContact = transferSession.U();
        com.brasavik.rcs.core.b.d content = transferSession.c();
        Bundle data = buildTransferBundle(remoteContact, transferSessionId, chatSessionId,
                content.d(), content.b(), transferSession.c().a(),
                transferSession.c().c(), transferSession.g(), transferSession.h());

        data.putString("jibe.intent.extra.userUri", transferSession.T());
        return data;
    }

    private static Bundle buildTransferBundle(String remoteContact, long transferSessionId, long chatSessionId, String filename, long size, String tempFileUri, String contentType, String thumbnailType, byte[] thumbnail) {
        // Capacity 11 covers the seven fixed keys, the two contact keys, and up to two optional
        // pairs.
        final Bundle extras = new Bundle(11);
        extras.putString("jibe.intent.extra.userId", remoteContact);
        extras.putLong("jibe.intent.extra.sessionid", transferSessionId);
        extras.putString("jibe.intent.extra.filename", filename);
        extras.putString("jibe.intent.extra.url", tempFileUri);
        extras.putLong("jibe.intent.extra.size", size);
        extras.putLong("jibe.intent.extra.progress", 0L);
        extras.putString("jibe.intent.extra.contentType", contentType);
        ContactUtils.putContactExtrasByNumber(remoteContact, extras);

        if (thumbnail != null) {
            extras.putString("jibe.intent.extra.previewContentType", thumbnailType);
            extras.putByteArray("jibe.intent.extra.previewData", thumbnail);
        }

        // A positive chat session ID marks the transfer as belonging to a conference; 0 or a
        // negative value adds neither key.
        if (chatSessionId > 0L) {
            extras.putLong("jibe.intent.extra.associatedSessionId", chatSessionId);
            extras.putBoolean("jibe.intent.extra.isConference", true);
        }

        return extras;
    }
}
