package com.bramelia.android.profile;

/**
 * Loaded by name by Room.databaseBuilder, in place of the class Room's processor would generate.
 * The schema is the one PictureDaoImpl's and ProfileDaoImpl's SQL uses.
 */
public final class ProfileDatabase_Impl extends ProfileDatabase {

  @Override
  protected String[] tableNames() {
    return new String[]{"profile_picture_table", "profile_table"};
  }

  @Override
  protected String[] createStatements() {
    return new String[]{
        "CREATE TABLE IF NOT EXISTS `profile_picture_table` (`photo` TEXT, `status` TEXT, `error` TEXT, `id` INTEGER NOT NULL, PRIMARY KEY(`id`))",
        "CREATE TABLE IF NOT EXISTS `profile_table` (`id` INTEGER NOT NULL, `lastRefresh` INTEGER, `profile` TEXT, PRIMARY KEY(`id`))"};
  }
}
