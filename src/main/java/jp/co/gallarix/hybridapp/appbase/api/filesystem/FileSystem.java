/*
 * Exposes file operations to the page bridge and converts between the page's path objects and
 * Files. The constructor registers seven object-argument methods, all FileSystemMethod instances
 * built with this executor and an index from 0 to 6. resolveFile turns a JSON object with an
 * optional root name and a required relative path into a File through the ContentsManager
 * singleton. buildFileInfo turns a File back into a map holding a file URI, the name and, for
 * existing entries, the kind and size.
 */
package jp.co.gallarix.hybridapp.appbase.api.filesystem;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.HashMap;
import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.ContentsManager;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONException;
import org.json.JSONObject;

import filesystemmethods.FileSystemMethod;

/**
 * FS
 */
public final class FileSystem extends ApiExecutor {
    public FileSystem(@NonNull Context context) {
        super(context);

        // The index passed with this instance is the only thing that differs between the seven
        // registrations, which all use the FileSystemMethod class.
        registerObjectMethod("getFiles", new FileSystemMethod(this, 0));
        registerObjectMethod("createDirectory", new FileSystemMethod(this, 1));
        registerObjectMethod("copyFile", new FileSystemMethod(this, 2));
        registerObjectMethod("removeFile", new FileSystemMethod(this, 3));
        registerObjectMethod("readFile", new FileSystemMethod(this, 4));
        registerObjectMethod("writeFile", new FileSystemMethod(this, 5));
        registerObjectMethod("getStatistics", new FileSystemMethod(this, 6));
    }

    /**
     * ファイルオブジェクトを解決する。
     * @param path パス
     * @return ファイルオブジェクト
     */
    public final @Nullable File resolveFile(@NonNull JSONObject path) {
        ContentsManager.LocalDirectoryRoot root = null;
        final String name;
        final String relativePath;
        // "root" is read with orNull, so it may be absent, while "path" uses get, so a missing
        // path throws NoSuchElementException and the method returns null.
        try {
            name = JSONUtilities.getString("root", path).orNull();
            relativePath = JSONUtilities.getString("path", path).get();
        }
        catch (JSONException | NoSuchElementException e) {
            return null;
        }
        // An unknown root name falls through the default case and leaves root null, exactly as
        // when "root" is absent; getFile then decides what a null root means.
        if (null != name) {
            switch (name) {
                case "cache":
                    root = ContentsManager.LocalDirectoryRoot.CACHE;
                    break;
                case "files":
                    root = ContentsManager.LocalDirectoryRoot.FILES;
                    break;
                case "contents":
                    root = ContentsManager.LocalDirectoryRoot.CONTENTS;
                    break;
                case "external-cache":
                    root = ContentsManager.LocalDirectoryRoot.EXTERNAL_CACHE;
                    break;
                default:
                    break;
            }
        }
        final ContentsManager manager = ContentsManager.getInstance();
        return manager.getFile(context, relativePath, root);
    }

    /**
     * ファイル情報を生成する。
     * @param file ファイル
     * @return ファイルの情報
     */
    public final @NonNull HashMap<String, Object> buildFileInfo(@NonNull File file) {
        final HashMap<String, Object> info = new HashMap<>();

        final ContentsManager manager = ContentsManager.getInstance();
        // When ContentsManager returns no relative file, none of the keys below are added and an
        // empty map is returned.
        final File actualPath = manager.getRelativeFile(context, file);
        if (null != actualPath) {
            // The "path" entry is a file URI built from the relative file, while "name" comes from
            // the File that was passed in.
            final Uri uri = Uri.fromFile(actualPath);
            info.put("path", uri.toString());
            final String filename = file.getName();
            info.put("name", filename);

            final boolean exists = file.exists();
            info.put("exists", exists);
            // The kind keys appear only for existing entries, and "size" only for regular files;
            // for example, an existing directory yields exists true, isFile false and isDirectory
            // true, with no size.
            if (exists) {
                final boolean isFile = file.isFile();
                info.put("isFile", isFile);
                if (isFile) {
                    final long size = file.length();
                    info.put("size", size);
                }
                final boolean isDirectory = file.isDirectory();
                info.put("isDirectory", isDirectory);
            }
        }

        return info;
    }
}
