package com.elvalio.itelmobiledialer.profile.api;

import java.util.ArrayList;
import java.util.List;

/**
 * A package group shown as one expandable category of the purchase lists. The id is the group id
 * that packages carry in PackageInfo.bonus ("-1111" is Global Calling Credit), code the name shown
 * on the category row. An inactive category is shown but holds nothing to pick yet.
 */
public final class PackageCategory {
   public String id;
   public String code;
   public String thumbnail;
   public String subtitle;
   public boolean active;
   public List<PackageInfo> packages = new ArrayList<>();

   public PackageCategory(String id, String code, String thumbnail, String subtitle, boolean active) {
      this.id = id;
      this.code = code;
      this.thumbnail = thumbnail;
      this.subtitle = subtitle;
      this.active = active;
   }

   public void addPackage(PackageInfo packageInfo) {
      packages.add(packageInfo);
   }
}
