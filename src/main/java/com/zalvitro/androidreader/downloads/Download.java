/*
 * Holds one edition download with its id, source URL, live URL, status and percent progress, and
 * converts it to and from JSON for download.json and the reports to the side view. The status is
 * one of the three constants, and status and progress are the only fields DownloadsManager
 * changes.
 */
package com.zalvitro.androidreader.downloads;

import com.zalvitro.androidreader.utils.DecodeUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Download {
  static final String DOWNLOADING = "downloading";
  static final String DOWNLOADED = "downloaded";
  static final String FAILED = "failed";

  final long editionId;
  final String url;
  final String liveUrl;
  String status;
  int progress;

  /**
   * editionId and url are required, but a missing liveUrl reads as "", a missing status as
   * downloading and a missing progress as 0, so a token with only those three fields makes a fresh
   * download.
   */
  private Download(JSONObject json) throws JSONException {
    editionId = json.getLong("editionId");
    url = json.getString("url");
    liveUrl = json.optString("liveUrl");
    status = json.optString("status", DOWNLOADING);
    progress = json.optInt("progress");
  }

  // The token is the URL-encoded JSON {"editionId", "url", "liveUrl"}
  public static Download createFromEncodedString(String token) {
    try {
      return fromJson(DecodeUtils.decode(token));
    } catch (JSONException e) {
      // Bad JSON becomes an unchecked IllegalArgumentException.
      throw new IllegalArgumentException("Bad download token", e);
    }
  }

  static Download fromJson(String json) throws JSONException {
    return new Download(new JSONObject(json));
  }

  JSONObject toJson() throws JSONException {
    return new JSONObject().put("editionId", editionId).put("url", url).put("liveUrl", liveUrl)
        .put("status", status).put("progress", progress);
  }
}
