/*
 * Value for one edition's access by a user: the edition id, whether a key is needed, and the
 * accessibility string. AccessStore gives edition id 0, no key and an empty string when it has no
 * entry.
 */
package com.zalvitro.androidreader.downloads;

public class Access {
  private long editionId;
  private boolean needsKey;
  private String accessibilityString;

  public Access(long editionId, boolean needsKey, String accessibilityString) {
    this.editionId = editionId;
    this.needsKey = needsKey;
    this.accessibilityString = accessibilityString;
  }

  public long getEditionId() {
    return editionId;
  }

  public boolean getNeedsKey() {
    return needsKey;
  }

  public String getAccessibilityString() {
    return accessibilityString;
  }
}
