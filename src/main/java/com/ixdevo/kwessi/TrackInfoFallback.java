/*
 * Shows the track-info dialog for an item with only its title and uri, and leaves artist, title,
 * album and comment empty; the steps match FileInfoCallback's null-metadata path.
 */
package com.ixdevo.kwessi;

final class TrackInfoFallback implements Runnable {
     final Audio536944 outer;
     final AudioItem item;

    TrackInfoFallback(Audio536944 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before dialog 2 is shown, in the same order as in FileInfoCallback.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.infoStationName = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoTitle = "";
        outer.trackInfoAlbum = "";
        outer.infoComment = "";
        outer.infoStreamUrl = item.uri;
        outer.prepareTrackInfo();
        outer.showingTrackInfo = true;
        outer.refreshTrackInfoView();
        outer.showDialog(2);
    }
}
