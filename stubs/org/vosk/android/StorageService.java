// Stand-in for Vosk's Android StorageService (org.vosk.android is served by no registry): copies a
// model folder from the assets into the app's storage and loads org.vosk.Model from there.
package org.vosk.android;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.vosk.Model;

public class StorageService {

  public interface Callback<R> {
    void onComplete(R result);
  }

  /** Unpacks and loads off the main thread; the callbacks run on the main thread. */
  public static void unpack(Context context, String sourcePath, String targetPath,
      Callback<Model> completeCallback, Callback<IOException> errorCallback) {
    Handler main = new Handler(Looper.getMainLooper());
    AssetManager assets = context.getAssets();
    // Unlike Vosk's, this stub copies into getFilesDir, not the external files folder, always
    // recopies with no uuid check, and loads the model from targetPath itself.
    File target = new File(context.getFilesDir(), targetPath);
    new Thread(() -> {
      try {
        if (assets.list(sourcePath).length == 0) {
          throw new IOException("no asset folder " + sourcePath);
        }
        copy(assets, sourcePath, target);
        Model model = new Model(target.getAbsolutePath());
        main.post(() -> completeCallback.onComplete(model));
      } catch (IOException e) {
        main.post(() -> errorCallback.onComplete(e));
      }
    }).start();
  }

  private static void copy(AssetManager assets, String path, File to) throws IOException {
    String[] names = assets.list(path);
    if (names.length == 0) {
      try (InputStream in = assets.open(path)) {
        Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      return;
    }
    to.mkdirs();
    for (String name : names) copy(assets, path + "/" + name, new File(to, name));
  }
}
