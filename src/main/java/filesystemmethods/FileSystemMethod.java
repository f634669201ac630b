package filesystemmethods;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.ContentsManager;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiError;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.filesystem.FileSystem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One filesystem method, chosen by the index FileSystem's constructor binds it with: 0 getFiles,
 * 1 createDirectory, 2 copyFile, 3 removeFile, 4 readFile, 5 writeFile, 6 getStatistics.
 * A file is named by {root, path} (see FileSystem.resolveFile); arguments that name no file in
 * the four folders report code 1, a file operation that fails reports code 1000.
 */
public final class FileSystemMethod implements ApiExecutor.ObjectArgsMethod {

    /**
     * Code of a failed file operation: missing file, not a directory, IO error.
     */
    public static final int FILE_ERROR = 1000;

    public final FileSystem fileSystem;

    public final int index;

    public FileSystemMethod(FileSystem fileSystem, int index) {
        this.fileSystem = fileSystem;
        this.index = index;
    }

    @Override
    public final void invoke(String callbackId, JSONObject args) {
        File file;
        File destination = null;
        String text = null;
        try {
            if (this.index == 2) {
                // copyFile: {source: {root, path}, destination: {root, path}}.
                file = this.fileSystem.resolveFile(JSONUtilities.getObject("source", args).get());
                destination = this.fileSystem.resolveFile(JSONUtilities.getObject("destination", args).get());
            } else {
                file = this.fileSystem.resolveFile(args);
            }
            if (this.index == 5) {
                text = JSONUtilities.getString("text", args).get();
            }
        } catch (JSONException | NoSuchElementException e) {
            file = null;
        }
        if (file == null || (this.index == 2 && destination == null)) {
            this.fileSystem.reportErrorCode(callbackId, 1);
            return;
        }

        try {
            switch (this.index) {
                case 0: {
                    // The entries of a directory, in the order the system lists them.
                    final File[] children = file.listFiles();
                    if (children == null) {
                        throw new IOException("Not a directory: " + file);
                    }
                    final List<HashMap<String, Object>> infos = new ArrayList<>();
                    for (File child : children) {
                        infos.add(this.fileSystem.buildFileInfo(child));
                    }
                    this.fileSystem.invokeSuccess(callbackId, infos);
                    return;
                }
                case 1:
                    // Makes missing parents too; a directory already there counts as made.
                    file.mkdirs();
                    if (!file.isDirectory()) {
                        throw new IOException("Cannot make " + file);
                    }
                    this.fileSystem.invokeSuccess(callbackId, this.fileSystem.buildFileInfo(file));
                    return;
                case 2:
                    // A file only; an existing destination file is replaced.
                    try (InputStream in = new FileInputStream(file);
                         OutputStream out = new FileOutputStream(destination)) {
                        ContentsManager.copy(in, out);
                    }
                    this.fileSystem.invokeSuccess(callbackId, this.fileSystem.buildFileInfo(destination));
                    return;
                case 3:
                    // A directory goes with all it holds.
                    if (!file.exists()) {
                        throw new IOException("No file " + file);
                    }
                    ContentsManager.deleteRecursively(file);
                    if (file.exists()) {
                        throw new IOException("Cannot remove " + file);
                    }
                    this.fileSystem.invokeSuccess(callbackId);
                    return;
                case 4:
                    this.fileSystem.invokeSuccess(callbackId,
                            new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                    return;
                case 5:
                    // Replaces the file's contents; the folder must exist.
                    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
                    this.fileSystem.invokeSuccess(callbackId, this.fileSystem.buildFileInfo(file));
                    return;
                default:
                    // getStatistics: a missing file answers exists false.
                    this.fileSystem.invokeSuccess(callbackId, this.fileSystem.buildFileInfo(file));
                    return;
            }
        } catch (IOException e) {
            this.fileSystem.reportError(callbackId, new ApiError(e.toString(), FILE_ERROR));
        }
    }
}
