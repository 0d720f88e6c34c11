package com.bellenex.songs.zahrahits;

/**
 * A track of the list: its title and the address of its file.
 */
final class AudioItem {
    final String title;
    final String fileName;

    AudioItem(String title, String fileName) {
        this.title = title;
        this.fileName = fileName;
    }
}
