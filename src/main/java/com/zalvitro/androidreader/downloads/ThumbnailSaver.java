/*
 * Writes an edition's thumbnail, received as an image data URL, into that edition's directory as
 * thumbnail.<image type>.
 */
package com.zalvitro.androidreader.downloads;

import android.util.Log;

import com.zalvitro.androidreader.utils.DecodeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum ThumbnailSaver {
  INSTANCE;

  private static final Pattern DATA_URL = Pattern.compile("data:image/(\\w+);base64,(.*)", Pattern.DOTALL);

  // args[0] is the edition id, the rest the URL-encoded data URL of the image, split at its colons
  public void save(String[] args) {
    // Needs the id and at least one data part.
    if (args.length < 2) {
      throw new IllegalArgumentException("No thumbnail data");
    }
    // A non-numeric id throws NumberFormatException.
    long editionId = Long.parseLong(args[0]);
    // Rejoining with ":" restores the colon the split removed: ["17", "data",
    // "image/png;base64,<data>"] becomes "data:image/png;base64,<data>" and is saved as
    // thumbnail.png.
    Matcher matcher = DATA_URL.matcher(DecodeUtils.decodeJoined(Arrays.copyOfRange(args, 1, args.length)));
    if (!matcher.matches()) {
      throw new IllegalArgumentException("Not an image data URL");
    }
    // Text that is not valid base64 throws IllegalArgumentException, and nothing is written.
    byte[] image = Base64.getDecoder().decode(matcher.group(2));
    File dir = DownloadsManager.INSTANCE.getEditionDir(editionId);
    dir.mkdirs();
    try (FileOutputStream out = new FileOutputStream(new File(dir, "thumbnail." + matcher.group(1)))) {
      out.write(image);
    } catch (IOException e) {
      Log.e("ThumbnailSaver", "Could not save the thumbnail of " + editionId, e);
    }
  }
}
