/*
 * Tracks edition downloads in memory and on disk, and runs their fetches on a cached thread pool.
 * init reloads each saved download.json into the map; requestDownload records and saves a
 * download, starts its fetch and reports. The fetch streams the file and posts status changes to
 * the main thread, where they are saved and refresh is called. refresh sends the full list, with
 * the current user's access strings, to the side view through the host, so setHost must be called
 * before any change is reported.
 */
package com.zalvitro.androidreader.downloads;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.zalvitro.androidreader.WebViewHost;
import com.zalvitro.androidreader.utils.JsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;

// The editions' downloads, each in files/editions/<id>/ with its download.json. The map is touched on the
// main thread only; the background fetches post their progress to it.
public enum DownloadsManager {
  INSTANCE;

  private static final String TAG = "DownloadsManager";
  /**
   * Insertion order fixes the order of the reports, and re-requesting an edition keeps its place.
   */
  private final Map<Long, Download> downloads = new LinkedHashMap<>();
  /**
   * Fetch futures by edition id; only cancelDownload removes entries.
   */
  private final Map<Long, Future<?>> fetches = new LinkedHashMap<>();
  private final ExecutorService executor = Executors.newCachedThreadPool();
  private Handler mainHandler;
  private File editionsDir;
  private WebViewHost host;
  /**
   * Set by updateAccesses; each report looks up access strings for this user.
   */
  private String userId = "";

  public void init(Context context) {
    mainHandler = new Handler(context.getMainLooper());
    editionsDir = new File(context.getFilesDir(), "editions");
    // Clearing first means a second init reloads from disk instead of adding to the map.
    downloads.clear();
    File[] dirs = editionsDir.listFiles();
    // listFiles gives null when the directory does not exist yet, which counts as no downloads.
    for (File dir : dirs == null ? new File[0] : dirs) {
      try (Scanner scanner = new Scanner(new File(dir, "download.json"), "UTF-8")) {
        // The \A delimiter makes next() return the whole file; a missing or empty file throws, and
        // that directory is logged and skipped.
        Download download = Download.fromJson(scanner.useDelimiter("\\A").next());
        downloads.put(download.editionId, download);
      } catch (IOException | JSONException | RuntimeException e) {
        Log.e(TAG, "No download in " + dir, e);
      }
    }
  }

  public void setHost(WebViewHost host) {
    this.host = host;
  }

  public File getEditionDir(long editionId) {
    return new File(editionsDir, Long.toString(editionId));
  }

  public void requestDownload(Download download) {
    // Resets to downloading at 0%, even for an object that is already in the map, as with
    // updateDownloadedEdition.
    download.status = Download.DOWNLOADING;
    download.progress = 0;
    // The object is mapped before its fetch starts, because post applies only updates for the
    // mapped object; a newer request or a delete therefore silences the older fetch.
    downloads.put(download.editionId, download);
    save(download);
    fetches.put(download.editionId, executor.submit(() -> fetch(download)));
    refresh();
  }

  public void cancelDownload(long editionId) {
    Future<?> fetch = fetches.remove(editionId);
    if (fetch != null) {
      // cancel(true) interrupts the fetch thread, and its read loop checks that flag and stops.
      // Its final post is then dropped because deleteDownload has already removed the download
      // from the map.
      fetch.cancel(true);
    }
    deleteDownload(editionId);
  }

  public void deleteDownload(long editionId) {
    downloads.remove(editionId);
    // Removes the whole edition directory, including download.json and any thumbnail.
    delete(getEditionDir(editionId));
    refresh();
  }

  public void updateDownloadedEdition(long editionId) {
    Download download = downloads.get(editionId);
    // Unknown ids are ignored; a known download is fetched again from its saved url.
    if (download != null) {
      requestDownload(download);
    }
  }

  public void updateAccesses(String userId) {
    this.userId = userId;
    refresh();
  }

  // Reports every download, with the user's access to it, to the side web view
  public void refresh() {
    // Each entry is the download's JSON plus an "access" field, for example
    // {"editionId":17,...,"status":"downloaded","progress":100,"access":"x"}, and the array is
    // sent as one quoted string.
    JSONArray report = new JSONArray();
    try {
      for (Download download : downloads.values()) {
        report.put(download.toJson()
            .put("access", AccessStore.INSTANCE.getAccess(userId, download.editionId).getAccessibilityString()));
      }
    } catch (JSONException e) {
      // On a JSON error the entries built so far are still sent.
      Log.e(TAG, "Could not report the downloads", e);
    }
    // host must have been set through setHost before this runs.
    host.callSideJs("AppApi.downloads.update", JsUtils.toJsString(report.toString()));
  }

  public String getFilePath(long editionId) {
    Download download = downloads.get(editionId);
    // Only a finished download has a path; downloading or failed ones give "", as unknown ids do.
    if (download == null || !download.status.equals(Download.DOWNLOADED)) {
      return "";
    }
    return getFile(download).getPath();
  }

  public String getLiveUrl(long editionId) {
    Download download = downloads.get(editionId);
    return download == null ? "" : download.liveUrl;
  }

  public boolean openArticleView(long editionId, boolean needsKey, String extraArgs) {
    return openDownloadedEdition(editionId, "article_view", needsKey, extraArgs);
  }

  public boolean openFixedLayout(long editionId, boolean needsKey, boolean hasExpired, String extraArgs) {
    // An expired edition is refused before its file is looked up.
    return !hasExpired && openDownloadedEdition(editionId, "fixed_layout_view", needsKey, extraArgs);
  }

  private boolean openDownloadedEdition(long editionId, String view, boolean needsKey, String extraArgs) {
    String filePath = getFilePath(editionId);
    // false tells the caller that nothing was opened.
    if (filePath.isEmpty()) {
      return false;
    }
    host.callMainJs("AppApi.openDownloadedEdition", Long.toString(editionId), JsUtils.toJsString(view),
        JsUtils.toJsString(Uri.fromFile(new File(filePath)).toString()), Boolean.toString(needsKey),
        JsUtils.toJsString(extraArgs));
    return true;
  }

  private File getFile(Download download) {
    // Named after the URL's last path segment, so a URL ending in /issue/book.zip is saved as
    // editions/<id>/book.zip.
    return new File(getEditionDir(download.editionId), Uri.parse(download.url).getLastPathSegment());
  }

  // Runs on a background thread
  private void fetch(Download download) {
    try {
      URLConnection connection = new URL(download.url).openConnection();
      // When the server gives no length this is -1, and the progress stays at 0 until the end.
      long length = connection.getContentLengthLong();
      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(getFile(download))) {
        byte[] buffer = new byte[8192];
        long done = 0;
        int lastProgress = 0;
        // Stops at the end of the stream or when cancelDownload interrupts the thread.
        for (int read; (read = in.read(buffer)) != -1 && !Thread.currentThread().isInterrupted(); ) {
          out.write(buffer, 0, read);
          done += read;
          // Multiplying before dividing keeps whole percents in long arithmetic: 5,000 of 20,000
          // bytes gives 25.
          int progress = length > 0 ? (int) (done * 100 / length) : 0;
          // Posts only when the whole percent rises and stays below 100, so at most 99 progress
          // posts go out and 100 is left to the final post.
          if (progress > lastProgress && progress < 100) {
            lastProgress = progress;
            post(download, Download.DOWNLOADING, progress);
          }
        }
      }
      post(download, Download.DOWNLOADED, 100);
    } catch (IOException e) {
      Log.e(TAG, "Download of " + download.editionId + " failed", e);
      // Keeps the progress last recorded on the main thread.
      post(download, Download.FAILED, download.progress);
    }
  }

  private void post(Download download, String status, int progress) {
    mainHandler.post(() -> {
      // Identity check: updates for a download that was deleted or replaced by a newer request are
      // dropped.
      if (downloads.get(download.editionId) == download) {
        download.status = status;
        download.progress = progress;
        save(download);
        refresh();
      }
    });
  }

  private void save(Download download) {
    File dir = getEditionDir(download.editionId);
    // mkdirs creates the edition directory on the first save; each save replaces the whole file,
    // and failures are only logged.
    dir.mkdirs();
    try (OutputStream out = new FileOutputStream(new File(dir, "download.json"))) {
      out.write(download.toJson().toString().getBytes(StandardCharsets.UTF_8));
    } catch (IOException | JSONException e) {
      Log.e(TAG, "Could not save the download of " + download.editionId, e);
    }
  }

  private void delete(File file) {
    File[] children = file.listFiles();
    // Children go first because a directory must be empty before it can be deleted; for a plain
    // file listFiles gives null, so only the file itself is deleted.
    for (File child : children == null ? new File[0] : children) {
      delete(child);
    }
    file.delete();
  }
}
