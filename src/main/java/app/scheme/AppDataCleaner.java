/*
 * Wipes the app's local state. Every entry under the app data directory is deleted depth-first,
 * then eight named SharedPreferences files are cleared with commit, and finally AppSettings is
 * reset to its defaults.
 */
package app.scheme;

import android.content.Context;
import android.util.Log;

import app.pref.AppSettings;

import java.io.File;

public abstract class AppDataCleaner {

  /**
   * Children are deleted before their parent because File.delete only removes a directory once it
   * is empty.
   */
  private static void deleteRecursively(File file) {
    if (file.isDirectory()) {
      if (file.listFiles().length == 0)
        file.delete();
      else {
        File files[] = file.listFiles();
        for (File childFile : files) {
          deleteRecursively(childFile);
        }
        file.delete();
      }
    } else {
      file.delete();
    }
  }

  public static void clearAppData(Context context) {
    String dir = context.getDataDir().getPath();
    File file = new File(dir);
    File[] children = file.listFiles();
    if (children != null) {
      for (File childFile : children) {
        Log.d("File", childFile.getName());
        deleteRecursively(childFile);
      }
    }

    // commit writes synchronously, so each clear is complete before resetDefaults runs at the end.
    context.getSharedPreferences("comic_viwer_settings", 0)
        .edit().clear().commit();
    context.getSharedPreferences("scheduler_settings", 0)
        .edit().clear().commit();
    context.getSharedPreferences("MyINI", 0)
        .edit().clear().commit();
    context.getSharedPreferences("VerifyApi", 0)
        .edit().clear().commit();
    context.getSharedPreferences("permissions", 0)
        .edit().clear().commit();
    context.getSharedPreferences("first", 0)
        .edit().clear().commit();
    context.getSharedPreferences("uuid", 0)
        .edit().clear().commit();
    context.getSharedPreferences("alarmSetteingDelete", 0)
        .edit().clear().commit();
    new AppSettings(context).resetDefaults();
  }
}
