/*
 * Reports whether categories are on, from the "categoriesEnabled" config value, false when absent.
 */
package com.zalvitro.androidreader.utils;

public enum CategoriesState {
  INSTANCE;

  public boolean isEnabled() {
    return ConfigValues.getBoolean("categoriesEnabled");
  }
}
