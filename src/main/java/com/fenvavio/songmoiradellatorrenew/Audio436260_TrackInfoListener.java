/*
 * When metadata arrives, resets Audio436260's track-info fields, fills them from the item and the
 * optional TrackInfo, stops the blinking and opens dialog 2.
 */
package com.fenvavio.songmoiradellatorrenew;

final class Audio436260_TrackInfoListener implements MediaMetadataListener
{
  /**
   * The activity whose fields are written.
   */
  final Audio436260 parent;
  final AudioItem item;

  Audio436260_TrackInfoListener(Audio436260 parent, AudioItem audioItem)
  {
    this.parent = parent;
    this.item = audioItem;
  }

  @Override
  public final void onReceivedMetadata(TrackInfo trackInfo)
  {
    // Dialog 3 is removed first and dialog 2 is shown last, after every field has been set.
    this.parent.removeDialog(3);
    Audio436260.clearTrackInfo(this.parent);
    // The title always comes from the item, never from the TrackInfo.
    this.parent.trackInfoTitle = this.item.title;
    // With no track info, artist, album and year are set to empty strings.
    if (null != trackInfo)
    {
      this.parent.trackInfoArtist = trackInfo.artist;
      this.parent.trackInfoAlbum = trackInfo.album;
      this.parent.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.parent.trackInfoArtist = "";
      this.parent.trackInfoAlbum = "";
      this.parent.trackInfoYear = "";
    }
    // The Shoutcast field is always blank on this path.
    this.parent.trackInfoShoutcast = "";
    this.parent.trackInfoDescription = this.item.description;
    Audio436260.resetTrackInfoScroll(this.parent);
    this.parent.showingTrackInfo = true;
    // Unlike the plain path, blinking stops only after every field is set and the flag is true.
    Audio436260.stopBlinking(this.parent);
    this.parent.showDialog(2);
  }
}
