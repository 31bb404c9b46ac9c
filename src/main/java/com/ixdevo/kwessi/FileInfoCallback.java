/*
 * Fills the activity's track-info fields from an item and the metadata it received, using empty
 * artist, title and album when the metadata is null. It then prepares and refreshes the track-info
 * view and replaces dialog 3 with dialog 2.
 */
package com.ixdevo.kwessi;

final class FileInfoCallback implements TrackInfoCallback {
      final Audio536944 outer;
      final AudioItem item;

    FileInfoCallback(Audio536944 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata)
    {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.infoStationName = item.title;
        // Null metadata gives empty strings, the same result that TrackInfoFallback produces.
        if (metadata != null)
        {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoTitle = metadata.title;
            outer.trackInfoAlbum = metadata.album;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoTitle = "";
            outer.trackInfoAlbum = "";
        }
        outer.infoComment = "";
        outer.infoStreamUrl = item.uri;
        outer.prepareTrackInfo();
        outer.showingTrackInfo = true;
        outer.refreshTrackInfoView();
        outer.showDialog(2);
    }
}
