package com.bramelia.android.audio.Repository;

/**
 * Loaded by name by Room.databaseBuilder, in place of the class Room's processor would generate.
 * The schema is the one AudioBookDaoImpl's SQL uses.
 */
public final class AudioBookDatabase_Impl extends AudioBookDatabase {

    @Override
    protected String[] tableNames() {
        return new String[]{"tAudioBooks"};
    }

    @Override
    protected String[] createStatements() {
        return new String[]{"CREATE TABLE IF NOT EXISTS `tAudioBooks` (`audiobookPrimaryKey` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `audiobookID` TEXT, `s_chaptitle` TEXT, `s_remotepath` TEXT, `s_audiopath` TEXT, `s_currentposition` INTEGER NOT NULL, `s_totalduration` INTEGER NOT NULL, `s_bookmarkposition` TEXT, `s_totalSubscription` INTEGER NOT NULL, `s_chapid` TEXT)"};
    }
}
