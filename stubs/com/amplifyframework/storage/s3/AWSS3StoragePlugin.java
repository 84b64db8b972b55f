// Stand-in for Amplify's S3 storage plugin (aws-storage-s3 is not served, and S3 can't be had
// here): a StoragePlugin that uploads to and downloads from the folder s3/ in the app's files
// folder, by access level and key: public/<key>, or protected|private/<identity>/<key>, where the
// identity is the signed-in user of the auth plugin. Members the app calls; the others report
// that this stand-in has no such service.
package com.amplifyframework.storage.s3;

import android.content.Context;

import com.amplifyframework.auth.AuthUser;
import com.amplifyframework.core.Amplify;
import com.amplifyframework.core.Consumer;
import com.amplifyframework.storage.StorageAccessLevel;
import com.amplifyframework.storage.StorageException;
import com.amplifyframework.storage.StoragePlugin;
import com.amplifyframework.storage.operation.*;
import com.amplifyframework.storage.options.*;
import com.amplifyframework.storage.result.*;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

public final class AWSS3StoragePlugin extends StoragePlugin<Void> {
    private File bucket;

    @Override
    public String getPluginKey() {
        return "awsS3StoragePlugin";
    }

    @Override
    public void configure(JSONObject pluginConfiguration, Context context) {
        // Ignores pluginConfiguration, unlike the real plugin, which reads the bucket name and
        // region from it; objects are kept under the app's files folder instead.
        bucket = new File(context.getFilesDir(), "s3");
    }

    @Override
    public Void getEscapeHatch() {
        // Gives null, unlike the real plugin, whose escape hatch is its S3 client.
        return null;
    }

    @Override
    public String getVersion() {
        // A fixed version, where the real plugin reports the version of its library.
        return "1.0";
    }

    private File objectFile(String key, StorageAccessLevel level, String targetIdentityId) throws StorageException {
        if (level == null || level == StorageAccessLevel.PUBLIC) return new File(bucket, "public/" + key);
        String identity = targetIdentityId;
        if (identity == null) {
            AuthUser user = Amplify.Auth.getCurrentUser();
            if (user == null) throw new StorageException("No signed-in user", "Sign in before using private or protected files.");
            identity = user.getUserId();
        }
        return new File(bucket, level.name().toLowerCase(Locale.US) + "/" + identity + "/" + key);
    }

    // Callers keep no operation object, so none is returned.
    @Override
    public StorageUploadFileOperation<?> uploadFile(String key, File local, StorageUploadFileOptions options,
                                                    Consumer<StorageUploadFileResult> onSuccess, Consumer<StorageException> onError) {
        // Copies at once and calls onSuccess or onError on the caller's thread before returning,
        // whereas the real plugin transfers in the background and reports later.
        try {
            File object = objectFile(key, options.getAccessLevel(), options.getTargetIdentityId());
            object.getParentFile().mkdirs();
            Files.copy(local.toPath(), object.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (StorageException e) {
            onError.accept(e);
            return null;
        } catch (IOException e) {
            onError.accept(new StorageException("Upload failed: " + key, e, "Check the local file."));
            return null;
        }
        onSuccess.accept(StorageUploadFileResult.fromKey(key));
        return null;
    }

    @Override
    public StorageDownloadFileOperation<?> downloadFile(String key, File local, StorageDownloadFileOptions options,
                                                        Consumer<StorageDownloadFileResult> onSuccess, Consumer<StorageException> onError) {
        try {
            File object = objectFile(key, options.getAccessLevel(), options.getTargetIdentityId());
            if (!object.exists()) throw new StorageException("The specified key does not exist: " + key, "Upload it first.");
            Files.copy(object.toPath(), local.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (StorageException e) {
            onError.accept(e);
            return null;
        } catch (IOException e) {
            onError.accept(new StorageException("Download failed: " + key, e, "Check the local folder."));
            return null;
        }
        onSuccess.accept(StorageDownloadFileResult.fromFile(local));
        return null;
    }

    // What the app does not call: this stand-in has no such service.
    private static <T> T unsupported(Consumer<StorageException> onError) {
        onError.accept(new StorageException("Not available in this storage stand-in", "Use uploadFile or downloadFile."));
        return null;
    }

    /**
     * The real plugin serves these calls; here each one only passes a StorageException to onError
     * and never calls the success consumer.
     */
    @Override public StorageGetUrlOperation<?> getUrl(String k, Consumer<StorageGetUrlResult> s, Consumer<StorageException> e) { return unsupported(e); }
    @Override public StorageGetUrlOperation<?> getUrl(String k, StorageGetUrlOptions o, Consumer<StorageGetUrlResult> s, Consumer<StorageException> e) { return unsupported(e); }
    @Override public StorageDownloadFileOperation<?> downloadFile(String k, File f, Consumer<StorageDownloadFileResult> s, Consumer<StorageException> e) { return unsupported(e); }
    @Override public StorageDownloadFileOperation<?> downloadFile(String k, File f, StorageDownloadFileOptions o, Consumer<StorageTransferProgress> p, Consumer<StorageDownloadFileResult> s, Consumer<StorageException> e) { return unsupported(e); }
    @Override public StorageUploadFileOperation<?> uploadFile(String k, File f, Consumer<StorageUploadFileResult> s, Consumer<StorageException> e) { return unsupported(e); }
    @Override public StorageUploadFileOperation<?> uploadFile(String k, File f, StorageUploadFileOptions o, Consumer<StorageTransferProgress> p, Consumer<StorageUploadFileResult> s, Consumer<StorageException> e) { return unsupported(e); }
    @Override public StorageUploadInputStreamOperation<?> uploadInputStream(String k, InputStream i, Consumer<StorageUploadInputStreamResult> s, Consumer<StorageException> e) { return unsupported(e); }
    @Override public StorageUploadInputStreamOperation<?> uploadInputStream(String k, InputStream i, StorageUploadInputStreamOptions o, Consumer<StorageUploadInputStreamResult> s, Consumer<StorageException> e) { return unsupported(e); }
    @Override public StorageUploadInputStreamOperation<?> uploadInputStream(String k, InputStream i, StorageUploadInputStreamOptions o, Consumer<StorageTransferProgress> p, Consumer<StorageUploadInputStreamResult> s, Consumer<StorageException> e) { return unsupported(e); }
    @Override public StorageRemoveOperation<?> remove(String k, Consumer<StorageRemoveResult> s, Consumer<StorageException> e) { return unsupported(e); }
    @Override public StorageRemoveOperation<?> remove(String k, StorageRemoveOptions o, Consumer<StorageRemoveResult> s, Consumer<StorageException> e) { return unsupported(e); }
    @Override public StorageListOperation<?> list(String k, Consumer<StorageListResult> s, Consumer<StorageException> e) { return unsupported(e); }
    @Override public StorageListOperation<?> list(String k, StorageListOptions o, Consumer<StorageListResult> s, Consumer<StorageException> e) { return unsupported(e); }
}
